package com.tencent.authsdk.camera.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.tencent.authsdk.Configuration;
import com.tencent.authsdk.callback.AuthResultCallback;
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.camera.request.response.ActionSequenceResponse;
import com.tencent.authsdk.camera.request.response.ConfigResponse;
import com.tencent.authsdk.camera.request.response.IdCardResult;
import com.tencent.authsdk.camera.request.response.LiveTokenResponse;
import com.tencent.authsdk.camera.request.response.VerifyCodeResponse;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.config.model.Common;
import com.tencent.authsdk.config.model.Config;
import com.tencent.authsdk.config.model.Fail;
import com.tencent.authsdk.config.model.Index;
import com.tencent.authsdk.config.model.LiveFour1V1;
import com.tencent.authsdk.config.model.NavTitle;
import com.tencent.authsdk.config.model.Ocr;
import com.tencent.authsdk.config.model.Success;
import com.tencent.authsdk.network.HttpClient;
import com.tencent.authsdk.network.RequestTask;
import com.tencent.authsdk.widget.JsonSerializer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every request to the verification server. Requests run one after another, and each listener is
 * called once, on the main thread, with a response that is never null.
 */
public class AuthRequestManager {

    private static AuthRequestManager instance;

    private String longitude;
    private String latitude;

    public interface ConfigListener {
        // isSuccess is true only for ErrorCode 0
        void onResult(boolean isSuccess, ConfigResponse response);
    }

    public static synchronized AuthRequestManager getInstance() {
        if (instance == null) {
            instance = new AuthRequestManager();
        }
        return instance;
    }

    /**
     * Loads the page config and stores it in SdkState before the listener is called.
     */
    public void fetchConfig(ConfigListener listener) {
        send("GetConfig", new HashMap<String, Object>(), listener);
    }

    /**
     * Kept and sent with every later request.
     */
    public void setLocation(String longitude, String latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public void sendCode(String phone, ConfigListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("PhoneNumber", phone);
        send("SendSmsCode", body, listener);
    }

    public void verifyCode(String phone, String code, ConfigListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("PhoneNumber", phone);
        body.put("SmsCode", code);
        send("CheckSmsCode", body, listener);
    }

    /**
     * Answers a LiveTokenResponse on success.
     */
    public void upload(byte[] data, String suffix, ConfigListener listener) {
        uploadVideo(Base64.encodeToString(data, Base64.NO_WRAP), suffix, listener);
    }

    /**
     * data is the file already in Base64; answers a LiveTokenResponse on success.
     */
    public void uploadVideo(String data, String suffix, ConfigListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("FileData", data);
        body.put("FileSuffix", suffix);
        send("UploadFile", body, listener);
    }

    /**
     * side 0 is the front, 1 the back; answers an IdCardResult on success.
     */
    public void recognize(int side, String token, ConfigListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("Token", token);
        body.put("CardSide", side);
        send("RecognizeIdCard", body, listener);
    }

    public void verify(String name, String idCard, String address, ConfigListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("Name", name);
        body.put("IdCard", idCard);
        body.put("Address", address);
        send("SaveIdInfo", body, listener);
    }

    /**
     * Checks the name and number that verify saved.
     */
    public void submit(ConfigListener listener) {
        send("CheckIdInfo", new HashMap<String, Object>(), listener);
    }

    /**
     * Answers a VerifyCodeResponse on success.
     */
    public void fetchVerifyCode(ConfigListener listener) {
        send("GetVerifyCode", new HashMap<String, Object>(), listener);
    }

    /**
     * Answers an ActionSequenceResponse on success.
     */
    public void requestConfig(ConfigListener listener) {
        send("GetActionSequence", new HashMap<String, Object>(), listener);
    }

    public void verifyFour(String token, ConfigListener listener) {
        verifyLive("VerifyLiveFour", token, listener);
    }

    public void verifyAction(String token, ConfigListener listener) {
        verifyLive("VerifyLiveAction", token, listener);
    }

    public void verifySilence(String token, ConfigListener listener) {
        verifyLive("VerifyLiveSilence", token, listener);
    }

    private void verifyLive(String path, String token, ConfigListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("Token", token);
        send(path, body, listener);
    }

    private void send(final String path, final Map<String, Object> body, final ConfigListener listener) {
        body.put("Longitude", longitude);
        body.put("Latitude", latitude);
        // The server address may have changed since the client was made.
        HttpClient.getInstance().refreshProtocol();
        String userAgent = StatsReporter.getInstance(SdkState.getAppContext()).getUserAgent();
        new RequestTask(new JsonSerializer().toJson(body), path, userAgent, new AuthResultCallback() {
            @Override
            public void onError(int errorCode, String errorMessage, JSONObject authResult) {
                deliver(listener, false, failure(errorCode, errorMessage));
            }

            @Override
            public void onSuccess(JSONObject authResult) {
                ConfigResponse response;
                try {
                    response = parse(path, body, authResult);
                } catch (JSONException e) {
                    // A success without the payload the caller needs counts as a bad answer.
                    deliver(listener, false, failure(-840, ""));
                    return;
                }
                response.code = 0;
                response.message = authResult.optString("ErrorMsg");
                deliver(listener, true, response);
            }
        }).execute();
    }

    private static ConfigResponse failure(int code, String message) {
        ConfigResponse response = new ConfigResponse();
        response.code = code;
        response.message = message;
        return response;
    }

    /**
     * The timeout arrives on the request's checker thread, so it is passed on to the main thread.
     */
    private void deliver(final ConfigListener listener, final boolean isSuccess, final ConfigResponse response) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onResult(isSuccess, response);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(isSuccess, response);
                }
            });
        }
    }

    private static ConfigResponse parse(String path, Map<String, Object> body, JSONObject json) throws JSONException {
        switch (path) {
            case "GetConfig":
                Configuration configuration = new Configuration();
                configuration.setConfig(parseConfig(json.getJSONObject("Config")));
                configuration.setRedirectUrl(json.optString("RedirectUrl", null));
                SdkState.setConfiguration(configuration);
                return new ConfigResponse();
            case "UploadFile":
                LiveTokenResponse token = new LiveTokenResponse();
                token.token = json.getString("Token");
                return token;
            case "RecognizeIdCard":
                IdCardResult card = new IdCardResult();
                if (Integer.valueOf(0).equals(body.get("CardSide"))) {
                    card.idCard = json.getString("IdCard");
                    card.name = json.getString("Name");
                    card.address = json.getString("Address");
                } else {
                    card.authority = json.getString("Authority");
                    card.validDate = json.getString("ValidDate");
                }
                return card;
            case "GetVerifyCode":
                VerifyCodeResponse code = new VerifyCodeResponse();
                code.verificationCode = json.getString("VerifyCode");
                return code;
            case "GetActionSequence":
                JSONArray actions = json.getJSONArray("ActionSequence");
                if (actions.length() < 2) {
                    throw new JSONException("ActionSequence needs two actions");
                }
                ActionSequenceResponse sequence = new ActionSequenceResponse();
                sequence.actionSequence = new int[actions.length()];
                for (int i = 0; i < actions.length(); i++) {
                    sequence.actionSequence[i] = actions.getInt(i);
                }
                return sequence;
            default:
                return new ConfigResponse();
        }
    }

    /**
     * The keys are the model's field names. Flow must not be empty; LiveFour1V1 may be missing.
     */
    private static Config parseConfig(JSONObject c) throws JSONException {
        JSONObject common = c.getJSONObject("Common");
        JSONArray flowArray = common.getJSONArray("Flow");
        if (flowArray.length() == 0) {
            throw new JSONException("empty Flow");
        }
        List<String> flow = new ArrayList<>();
        for (int i = 0; i < flowArray.length(); i++) {
            flow.add(flowArray.getString(i));
        }
        JSONObject nav = common.getJSONObject("NavTitle");
        JSONObject index = c.getJSONObject("Index");
        JSONObject ocr = c.getJSONObject("Ocr");
        JSONObject four = c.optJSONObject("LiveFour1V1");
        JSONObject fail = c.getJSONObject("Fail");
        JSONObject success = c.getJSONObject("Success");
        return new Config(
                new Common(common.getString("Title"), common.getBoolean("IsShowLogo"), flow,
                        common.optString("RedirectUrl", null),
                        new NavTitle(nav.getString("SmsTitle"), nav.getString("OcrTitle"),
                                nav.getString("LivingbodyTitle"), nav.getString("ResultTitle"))),
                new Index(index.getString("ProtocolTitle"), index.getString("TencentProtocol"),
                        index.getString("ClientProtocol"), index.getString("ProjectName"),
                        index.getString("BusinessName"), index.getString("CooperationName"),
                        index.getBoolean("IsHideAbout"), index.getString("NextBtn"),
                        index.getString("ProtocolEntrance"), index.getBoolean("IsGetLocation")),
                new Ocr(ocr.getBoolean("IsManualInput"), ocr.getBoolean("Backend"),
                        ocr.getString("AllowModifyType"), ocr.getBoolean("IsAddress"),
                        ocr.getBoolean("IsCheckIdInfo"),
                        ocr.has("SourceType") ? ocr.getInt("SourceType") : null,
                        ocr.getBoolean("IsHideManualInputTakePhotoBtn")),
                four == null ? null : new LiveFour1V1(four.getInt("MaxDuration"), four.getBoolean("DetailType"),
                        four.getInt("ForceWatchVideoTime"), four.getString("ImportantTips")),
                new Fail(fail.getBoolean("IsShowQuitBtn"), fail.getString("ExitBtnText")),
                new Success(success.getString("SubTipsName"), success.getString("SuccessTips"),
                        success.getBoolean("AutoSkip")));
    }
}
