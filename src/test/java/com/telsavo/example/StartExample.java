package com.telsavo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.athree_face.FaceWXModule;
import com.example.athree_rtrc.R;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.telsavo.stubs.VerificationServer;
import com.tencent.authsdk.activity.MainSdkActivity;
import com.tencent.authsdk.config.SdkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: plays the uni-app host. Starts the stand-in server with the data file's sessions,
 * calls FaceWXModule.startFace on a host page, prints what the SDK's main page shows, then backs
 * out of it and prints what the page's JS callback gets.
 * Run: mvn -q test -Dtest=StartExample [-Dbiztoken=demo-live-four]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        VerificationServer server = new VerificationServer(0);
        server.loadSessions(new File("stubs/data/sessions.json"));

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        FaceWXModule module = new FaceWXModule();
        module.mWXSDKInstance = new WXSDKInstance(page);
        JSONObject options = new JSONObject();
        options.put("biztoken", System.getProperty("biztoken", "demo-live-four"));
        module.startFace(options, new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("JS callback: " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("JS callback: " + data);
            }
        });
        // FaceWXModule names no server: point the SDK at the stand-in before the main page starts.
        SdkState.setConfigField("serverUrl", server.baseUrl() + "/api/");

        MainSdkActivity main = Robolectric.buildActivity(MainSdkActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 500 && SdkState.getConfiguration().getConfig() == null && !main.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(main.getMainLooper()).idle();
        }
        System.out.println("Main page of " + options.getString("biztoken") + " at " + server.baseUrl());
        print("title", main.getActionBar().getCustomView(), R.id.title);
        View content = main.findViewById(android.R.id.content);
        print("project", content, R.id.sdk_activity_main_projectname);
        print("business", content, R.id.sdk_activity_main_businessname);
        print("cooperation", content, R.id.sdk_activity_main_cooperationName);
        print("agreement", content, R.id.sdk_activity_main_agreement);
        print("start button", content, R.id.sdk_activity_main_start);
        System.out.println("about shown: " + (content.findViewById(R.id.sdk_activity_main_about).getVisibility() == View.VISIBLE));

        main.onBackPressed();
        server.stop();
    }

    private static void print(String label, View root, int id) {
        System.out.println(label + ": " + ((TextView) root.findViewById(id)).getText());
    }
}
