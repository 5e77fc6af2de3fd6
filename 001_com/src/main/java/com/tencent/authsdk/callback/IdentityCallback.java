/*
 * Hands one Android Intent result back to the implementer.
 */
package com.tencent.authsdk.callback;

import android.content.Intent;

public interface IdentityCallback {

    void onIdentityResult(Intent data);

}
