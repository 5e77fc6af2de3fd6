package com.tencent.authsdk.camera.request.response;

/**
 * Answer of the action sequence request: at least two actions, 1 open mouth, 2 blink.
 */
public class ActionSequenceResponse extends ConfigResponse {

    public int[] actionSequence;
}
