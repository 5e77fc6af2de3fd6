/*
 * Numbers the liveness actions a user can be asked to perform, each constant carrying the integer
 * code that the native analyser and fromValue use to translate between the two.
 */
package com.teldatec.sdk.actionlive;

public enum LivenessType {
    LivenessTypeNone(0),

    LivenessTypeHeadTurnLeft(1),

    LivenessTypeHeadTurnRight(2),
    LivenessTypeNod(3),

    LivenessTypeBlink(4),

    LivenessTypeMouthOpen(5),
    LivenessTypeEyeClose(6),
    LivenessTypeHeadTurnRightRoll(7),
    LivenessTypeHeadTurnLeftRoll(8),
    LivenessTypeTest(-2);

    private final int value;

    LivenessType(int value) {
        this.value = value;
    }

    /**
     * Maps a native result code back to its constant by explicit cases; any code without a case,
     * including -2, yields LivenessTypeNone, so it never returns null or throws.
     */
    public static LivenessType fromValue(int value) {
        switch (value){
            case 0:
                return LivenessTypeNone;
            case 1:
                return LivenessTypeHeadTurnLeft;
            case 2:
                return LivenessTypeHeadTurnRight;
            case 3:
                return LivenessTypeNod;
            case 4:
                return LivenessTypeBlink;
            case 5:
                return LivenessTypeMouthOpen;
            case 6:
                return LivenessTypeEyeClose;
            case 7:
                return LivenessTypeHeadTurnRightRoll;
            case 8:
                return LivenessTypeHeadTurnLeftRoll;
            default:
                return LivenessTypeNone;
        }
    }

    public int getValue() {
        return value;
    }
}
