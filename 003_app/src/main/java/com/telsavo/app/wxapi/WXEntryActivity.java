/*
 * Adds no members, so all callback handling comes unchanged from AbsWXCallbackActivity.
 */
package com.telsavo.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
