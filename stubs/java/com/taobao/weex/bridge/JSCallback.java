// Stand-in for the Weex bridge callback that hands a module's answer back to the page's JavaScript.
package com.taobao.weex.bridge;

public interface JSCallback {

    /** Answers once; the callback is released after it. */
    void invoke(Object data);

    /** Answers and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
