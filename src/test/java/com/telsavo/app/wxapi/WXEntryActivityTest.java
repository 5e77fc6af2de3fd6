package com.telsavo.app.wxapi;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The WeChat landing pages start under the names the WeChat SDK looks up. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void landingPagesStart() {
        assertFalse(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().isFinishing());
    }
}
