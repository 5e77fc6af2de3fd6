// Stand-in for the uni-app host's WeChat payment callback page: a plain activity that never reports
// a payment as made.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXPayCallbackActivity extends Activity {
}
