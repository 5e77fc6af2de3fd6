/*
 * Runs the SDK's first screen: it shows a loading dialog, fetches config through
 * AuthRequestManager, and fills the views from SdkState in onResult, or finishes if the fetch
 * fails. The agreement checkbox enables the start button. Start checks storage, camera and audio
 * permissions, then the network, before handing off to the auth service's flow. When config asks
 * for location, it requests coarse-location permission and, if GPS is off, sends the user to
 * location settings and checks again on return. Leaving through back reports a -1 status to any
 * registered identity callback, and onDestroy closes every dialog still held in a field.
 */
package com.tencent.authsdk.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.authsdk.IDCardInfo;
import com.tencent.authsdk.camera.request.AuthRequestManager;
import com.tencent.authsdk.camera.request.response.ConfigResponse;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.config.dialog.DialogButtonConfig;
import com.tencent.authsdk.config.model.Common;
import com.tencent.authsdk.config.model.Index;
import com.tencent.authsdk.util.DialogUtils;
import com.tencent.authsdk.util.LocationUtils;
import com.tencent.authsdk.util.LogcatRecorder;
import com.tencent.authsdk.util.NetworkUtils;
import com.tencent.authsdk.util.PermissionUtils;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.widget.LogoLayout;
import com.teldatec.sdk.actionlive.TeldaTecActionLiveManager;

/**
 * Description: SDK的主Activity
 */

public class MainSdkActivity extends BaseTitleActivity implements
    ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, AuthRequestManager.ConfigListener {

    /**
     * Each dialog is kept in a field so that dismissAllDialogs can close whichever ones are still
     * showing when the activity is destroyed.
     */
    private Dialog aboutDialog;
    private Dialog agreementDialog;
    private Dialog loadingDialog;
    private Dialog permissionDialog;

    private TextView agreementView;
    private Button startButton;
    private LinearLayout aboutLayout;

    private TextView projectNameView;
    private TextView businessNameView;
    private TextView cooperationNameView;

    private LogoLayout logoLayout;

    /**
     * Holds the uptime of the last six logo taps, oldest first. It starts as all zeros, so fewer
     * than six taps never pass the one-second check in the logo listener.
     */
    private long[] clickTimes = new long[6];
    /**
     * Request code for the location-settings screen opened from requestLocation. onActivityResult
     * matches it to check GPS again when the user comes back.
     */
    private int locationRequestCode = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_activity_main_sdk"));

        initTitleBar();

        // Config is fetched last, so the views that onResult fills and the loading dialog it
        // dismisses already exist.
        loadConfig();

    }

    private void initTitleBar() {
        setBackButtonVisible(true);
        // Placeholder title from the auth client. onResult replaces it with the configured
        // title.
        setTitleText(SdkState.getAuthClient().title);
        initViews();

        // Shown before the config fetch. Only a successful onResult dismisses it; a failed
        // load finishes the activity instead.
        showLoadingDialog();

        // Initialises the liveness manager with two fixed strings. Both a false return and an
        // exception are only logged, so the screen carries on either way.
        try{
            TeldaTecActionLiveManager teldaTec = new TeldaTecActionLiveManager(this);
            boolean isInitLicence = teldaTec.init("eyJrZXlfaWQiOjE0LCJ0aW1lc3RhbXAiOjE1MTYzNTQwNzN9", "6d73283cb5ecc2d80597df03904b013e");
            if(!isInitLicence){
                Log.e("Tencent-tag","teldaTec.init 初始化失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Tencent-tag","teldaTec.init 初始化失败/"+e.getLocalizedMessage());
        }
    }

    private void initViews(){
        projectNameView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_main_projectname"));
        businessNameView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_main_businessname"));
        cooperationNameView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_main_cooperationName"));

        startButton = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_main_start"));
        startButton.setOnClickListener(this);
        CheckBox agreeBox = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_main_checkbox"));
        // The start button follows the checkbox state, so verification cannot begin until the
        // agreement is ticked.
        agreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                startButton.setEnabled(isChecked);
            }
        });
        logoLayout = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_main_logo"));
        agreementView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_main_agreement"));
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        // 设置点击后的颜色为透明，否则会一直出现高亮
        agreementView.setHighlightColor(getResources().getColor(android.R.color.transparent));

        aboutLayout = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_main_about"));
        aboutLayout.setOnClickListener(this);
        findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_logo_image"))
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shifts the six timestamps left and appends the current time. If the oldest
                    // is within 1000 ms of now, six taps have landed inside one second. For
                    // example, taps at 5000, 5150, …, 5750 ms leave clickTimes[0]=5000 ≥
                    // 5750−1000, so the server URL is toasted.
                    System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                    clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
                    if (clickTimes[0] >= (SystemClock.uptimeMillis() - 1000)) {
                        Toast.makeText(MainSdkActivity.this, "" + SdkState.getAuthConfig().serverUrl,
                            Toast.LENGTH_SHORT).show();
                    }
                }
            });
        // The title-bar back button reports the exit before closing, matching what onBackPressed
        // does.
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity, but returnResult still runs afterwards in
        // the same call.
        super.onBackPressed();
        returnResult();
    }

    private void loadConfig() {
        AuthRequestManager.getInstance().fetchConfig(this);
    }

    @Override
    public void onResult(boolean isSuccess, ConfigResponse response) {
        if (isSuccess) {
            // Reads from SdkState's configuration rather than from the response argument, which is
            // only used on failure for its message.
            Common common = SdkState.getConfiguration().getConfig().getCommon();
            Index index = SdkState.getConfiguration().getConfig().getIndex();
            setTitleText(common.getTitle());
            // INVISIBLE rather than GONE keeps the logo's space, so the rest of the layout does
            // not shift.
            if (!common.isShowLogo()) {
                logoLayout.setVisibility(View.INVISIBLE);
            }
            if (TextUtils.isEmpty(index.getBusinessName())) {
                businessNameView.setVisibility(View.GONE);
            } else {
                businessNameView.setVisibility(View.VISIBLE);
                businessNameView.setText(index.getBusinessName());
            }
            projectNameView.setText(index.getProjectName());
            businessNameView.setText(index.getBusinessName());
            cooperationNameView.setText(index.getCooperationName());
            startButton.setText(index.getNextBtn());
            agreementView.setText(buildAgreementText(index.getProtocolEntrance()));
            if (index.isHideAbout()) {
                aboutLayout.setVisibility(View.INVISIBLE);
            }
            dismissLoadingDialog();
            // Location is optional and driven by config. Without the permission, the request uses
            // code 1, the same code as the camera permissions, and onRequestPermissionsResult
            // tells them apart by looking for ACCESS_COARSE_LOCATION.
            if (index.isGetLocation()) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat
                            .requestPermissions(this,
                                    new String[] {
                                            Manifest.permission.ACCESS_COARSE_LOCATION },
                                    1);
                }else {
                    // When the permission is already held, location is requested at once, without
                    // the locationFlag check that the permission-result path applies.
                    requestLocation();
                }
            }
        } else {
            Toast.makeText(MainSdkActivity.this, "获取配置失败:" +
                response.message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private SpannableString buildAgreementText(final String text) {
        // The prefix is ten characters including the trailing space, so the span from index 10 to
        // the end covers only the passed text. For example, a four-character title gives a
        // 14-character string with the link on 10–14.
        String desc = "我已认真阅读并同意 " + text;
        SpannableString spannable = new SpannableString(desc);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Tapping the link opens the protocol dialog and keeps it so onDestroy can dismiss
                // it.
                agreementDialog = DialogUtils.createProtocolDialog(MainSdkActivity.this, true);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // 设置链接文字颜色
                ds.setColor(Color.parseColor("#4287ED"));
                // 去掉下划线
                ds.setUnderlineText(false);
            }
        }, 10, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, because this one listener serves both the start button
        // and the about layout.
        if (v == startButton) {
            startVerification();
        } else if (v == aboutLayout) {
            aboutDialog = DialogUtils.createInfoDialog(this,
                getResources().getString(ResourceLookup.getResourceId(appContext, "string",
                    "sdk_auth_about_title")),
                getResources().getString(ResourceLookup.getResourceId(appContext, "string",
                    "sdk_auth_about_content")),
                true);
        }
    }

    private void startVerification() {
        PermissionUtils permissionUtils = new PermissionUtils(this);
        // 优先检查权限
        String[] deniedPermissions = permissionUtils.getDeniedPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO);
        if (deniedPermissions != null && deniedPermissions.length > 0) {
            permissionUtils.requestPermissions(this, 1, deniedPermissions);
        } else if (NetworkUtils.isNetworkAvailable(appContext)) {
            startAuthFlow();
        } else {
            // Passes a string resource id, so Toast resolves the text itself.
            Toast.makeText(appContext,
                ResourceLookup.getResourceId(appContext, "string", "sdk_network_error_tips"),
                Toast.LENGTH_SHORT).show();
        }
    }

    private void startAuthFlow() {
        SdkState.getAuthService().startFlow(this);
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code 1 is shared by the camera/storage/audio request and the location request. Any other
        // code is ignored.
        if (requestCode == 1) {
            int deniedCount = 0;
            boolean isCheckLocation = false;
            for (String permission : permissions) {
                // Marks that this result came from the location request, so a full grant leads to
                // requestLocation instead of starting the auth flow.
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    isCheckLocation = true;
                }
                if (!PermissionUtils.isPermissionGranted(permissions, grantResults,
                    permission)) {
                    deniedCount++;
                }
            }
            // A single denied permission is enough to show the dialog that offers app settings or
            // exit.
            if (deniedCount > 0) {
                showPermissionDeniedDialog();
            } else {
                if (!isCheckLocation) {
                    startAuthFlow();
                } else {
                    // After a location grant, the fix is only requested when the auth client's
                    // locationFlag is non-zero.
                    if (SdkState.getAuthClient().locationFlag != 0) {
                        requestLocation();
                    }
                }
            }
        }
    }


    private void showLoadingDialog(){
        // A bare AlertDialog is used. Its content is set after show(), because AlertDialog
        // installs its own layout when first shown.
        loadingDialog=new AlertDialog.Builder(this).create();
        loadingDialog.show();
        loadingDialog.setCanceledOnTouchOutside(false);
        // Touching outside does nothing, but cancelling with back finishes the activity, because
        // the screen has nothing to show before config arrives.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MainSdkActivity.this.finish();
            }
        });
        loadingDialog.setContentView(
                ResourceLookup.getResourceId(appContext, "layout", "sdk_view_loading_dialog"));
    }

    private void showPermissionDeniedDialog() {
        permissionDialog = DialogUtils.createButtonDialog(this, new DialogButtonConfig() {

            @Override
            public void onRightClick() {
                // Opens this app's system details page so the user can grant permissions there,
                // then closes this screen. Returning later means launching the SDK again.
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", appContext.getPackageName(), null));
                startActivity(intent);
                finish();
            }

            @Override
            public void onLeftClick() {
                Toast.makeText(MainSdkActivity.this,
                    "拒绝开启权限可能导致有些功能无法使用", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onDismiss() {
                // Clears the field once dismissed, so dismissAllDialogs finds nothing left to
                // close.
                permissionDialog.dismiss();
                permissionDialog = null;
            }
        });
        permissionDialog.show();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any open dialogs so they are not left attached to a destroyed window.
        dismissAllDialogs();
    }

    private void dismissAllDialogs() {
        // Each dialog is checked for null and isShowing, so it is dismissed only if it was created
        // and is still visible.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }

        dismissLoadingDialog();

        if (agreementDialog != null && agreementDialog.isShowing()) {
            agreementDialog.dismiss();
            agreementDialog = null;
        }
        if (aboutDialog != null && aboutDialog.isShowing()) {
            aboutDialog.dismiss();
            aboutDialog = null;
        }
    }

    private void dismissLoadingDialog(){
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // Cleared after dismissing so that repeat calls from onResult and onDestroy do
            // nothing.
            loadingDialog = null;
        }
    }

    private void returnResult() {
        // Does nothing unless an identity callback has been registered. The identity status is -1
        // and index_back is true, marking a user exit from this first screen.
        if (SdkState.getIdentityCallback() != null) {
            // 回调参数
            Intent intent = new Intent();
            intent.putExtra("extra_token", SdkState.getBizToken());
            intent.putExtra("extra_idcard_info", new IDCardInfo.Builder()
                    .IDcard(SdkState.getAuthConfig().idcard)
                    .name(SdkState.getAuthConfig().name).build());
            intent.putExtra("extra_identity_status", -1);
            intent.putExtra("secondary",SdkState.getAuthConfig().secondary);
            intent.putExtra("index_back", true);
            SdkState.getIdentityCallback().onIdentityResult(intent);
            // Log recording stops only when a callback exists. Without one, the recorder keeps
            // running.
            LogcatRecorder.getInstance(SdkState.getAppContext()).stop();
        }
    }

    private boolean isGpsEnabled(){
        LocationManager locationManager
                = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts. A device with network location on but GPS off goes to the
        // settings dialog.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void requestLocation(){
        if(isGpsEnabled()){
            // The callback stores the first fix on AuthRequestManager as longitude and latitude
            // strings, then stops further updates.
            LocationUtils.getInstanceWithCallback(this,new LocationUtils.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    AuthRequestManager.getInstance().setLocation(location.getLongitude()+"",
                            location.getLatitude()+"");
                    LocationUtils.getInstance(MainSdkActivity.this).stop();
                }
            });
        }else {
            // The dialog cannot be cancelled. "Cancel" closes the whole screen, and "Settings"
            // opens location settings for a result, so the user is asked again until GPS is on or
            // they leave.
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("实名认证需要获取您的地理位置信息，请在“设置”中开启位置服务。")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, locationRequestCode);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored. GPS state is read again in requestLocation, which either fetches
        // a fix or shows the dialog again.
        if(requestCode == locationRequestCode){
            requestLocation();
        }
    }
}
