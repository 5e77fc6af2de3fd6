/*
 * Builds the custom two-button dialog twice from one DialogButtonConfig, whose callbacks append to
 * calls. It checks the title, msg, left and right texts and clicks each button. The main looper is
 * idled after every click so the work the click posted runs before the dialog is checked.
 */
package com.tencent.authsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.athree_rtrc.R;
import com.telsavo.testing.Host;
import com.tencent.authsdk.AuthConfig;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.config.dialog.DialogButtonConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The two-button dialog the liveness pages show on errors. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    private final List<String> calls = new ArrayList<>();

    @Test
    public void buttonsAndDismissReachTheConfig() {
        // A config with Host.R_PACKAGE as its package name is put in SdkState before any dialog is
        // built.
        SdkState.setAuthConfig(new AuthConfig.Builder("t").packageName(Host.R_PACKAGE).build());
        Activity activity = Host.hostActivity();
        DialogButtonConfig config = new DialogButtonConfig() {
            @Override
            public void onLeftClick() {
                calls.add("left");
            }

            @Override
            public void onRightClick() {
                calls.add("right");
            }

            @Override
            public void onDismiss() {
                calls.add("dismiss");
            }
        };
        config.title = "检测失败";
        config.message = "未检测到人脸";
        config.leftText = "退出";
        config.rightText = "重试";

        Dialog dialog = DialogUtils.createCustomButtonDialog(activity, config);
        // Views are looked up on the window's decor view.
        View root = dialog.getWindow().getDecorView();
        assertEquals("检测失败", ((TextView) root.findViewById(R.id.title)).getText().toString());
        assertEquals("未检测到人脸", ((TextView) root.findViewById(R.id.msg)).getText().toString());
        assertEquals("退出", ((TextView) root.findViewById(R.id.left)).getText().toString());
        root.findViewById(R.id.left).performClick();
        // Idling runs what the left click posted, after which the dialog must no longer be
        // showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // A second dialog is built with the same config object, so calls keeps growing from the
        // first round.
        root = DialogUtils.createCustomButtonDialog(activity, config).getWindow().getDecorView();
        assertEquals("重试", ((TextView) root.findViewById(R.id.right)).getText().toString());
        root.findViewById(R.id.right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each button's callback is recorded before its dismiss, and the first dialog's dismiss
        // comes before the second click.
        assertEquals(List.of("left", "dismiss", "right", "dismiss"), calls);
    }
}
