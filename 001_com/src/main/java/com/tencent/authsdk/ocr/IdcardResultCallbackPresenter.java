/*
 * Finishes the ID-card result screen by handing the edited details back to the host through a
 * callback, instead of opening the detection step. confirmIdInfo either rejects changed details
 * when duplicate checking is on, or notifies the registered IdentityCallback and then sends the
 * exit broadcast.
 */
package com.tencent.authsdk.ocr;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.authsdk.IDCardInfo;
import com.tencent.authsdk.activity.IdcardOcrResultActivity;
import com.tencent.authsdk.callback.IdentityCallback;
import com.tencent.authsdk.config.SdkState;

public class IdcardResultCallbackPresenter extends IdcardResultPresenter{

    public IdcardResultCallbackPresenter(IdcardOcrResultActivity activity) {
        super(activity);
    }

    @Override
    protected void confirmIdInfo() {
        // Unlike the base version, the name and number are not validated before this check.
        if(SdkState.getAuthClient().checkDuplicate&&isIdInfoChanged(nameInput.getText().toString(), idcardInput.getText().toString())){
            Toast.makeText(activity, SdkState.getAuthClient().mismatchTip, Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }
        notifyIdentityResult();
        activity.sendExitBroadcast();
    }

    /**
     * Rebuilds the card info from the typed name and number, plus the authority, address and valid
     * date from the card in the launching intent. The token and a status of 0 are sent alongside.
     */
    private void notifyIdentityResult(){
        IdentityCallback callback = SdkState.getIdentityCallback();
        // With no callback registered nothing is sent, but confirmIdInfo still sends the exit
        // broadcast.
        if(callback!=null){
            Intent intent = new Intent();
            intent.putExtra("extra_token", SdkState.getBizToken());
            intent.putExtra("extra_identity_status", 0);
            Bundle bundle = activity.getIntent().getExtras();
            if(bundle!=null) {
                IDCardInfo info = (IDCardInfo)bundle.getParcelable("idcard_info");
                intent.putExtra("extra_idcard_info", new IDCardInfo.Builder().authority(info.getAuthority())
                        .IDcard(idcardInput.getText().toString())
                        .IDcard_address(info.getIDcard_address())
                        .name(nameInput.getText().toString())
                        .valid_date(info.getValid_date()).build());
            }
            callback.onIdentityResult(intent);
        }
    }
}
