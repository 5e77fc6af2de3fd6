package com.example.athree_face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.example.athree_rtrc.R;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.telsavo.testing.Host;
import com.tencent.authsdk.activity.MainSdkActivity;
import com.tencent.authsdk.config.SdkState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** startFace from a uni-app page: the SDK starts, and its result reaches the JS callback. */
@RunWith(RobolectricTestRunner.class)
public class FaceWXModuleTest {

    @Rule
    public final Host host = new Host();
    private final List<Object> answers = new ArrayList<>();
    private final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add("once:" + data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add(data.toString());
        }
    };

    @Test
    public void startFaceRunsTheSdkAndAnswersTheCallback() {
        Activity page = Host.hostActivity();
        FaceWXModule module = new FaceWXModule();
        module.mWXSDKInstance = new WXSDKInstance(page);
        JSONObject options = new JSONObject();
        options.put("biztoken", "demo-ocr");
        module.startFace(options, callback);

        assertEquals(Host.R_PACKAGE, SdkState.getAuthConfig().packageName);
        SdkState.setConfigField("serverUrl", host.server.baseUrl() + "/api/");
        MainSdkActivity main = Host.next(page, MainSdkActivity.class);
        Host.waitFor(() -> SdkState.getConfiguration().getConfig() != null);
        main.getActionBar().getCustomView().findViewById(R.id.back_btn_layout).performClick();

        assertEquals(1, answers.size());
        assertEquals(-1, JSONObject.parseObject((String) answers.get(0)).getIntValue("errorcode"));
    }

    @Test
    public void emptyBizTokenStartsNothing() {
        Activity page = Host.hostActivity();
        FaceWXModule module = new FaceWXModule();
        module.mWXSDKInstance = new WXSDKInstance(page);
        module.startFace(new JSONObject(), callback);
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(0, answers.size());
    }
}
