// Stand-in for the uni-app host's WeChat callback page: a plain activity that does nothing more.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
