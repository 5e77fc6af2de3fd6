// Stand-in for the Weex engine of the uni-app host: only the module base class FaceWXModule extends.
package com.taobao.weex;

public class WXSDKEngine {

    /**
     * Base of a native module. The host sets the page instance before it calls a JS method, and
     * calls destroy() when the page goes away.
     */
    public static abstract class DestroyableModule {

        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
