/*
 * Holds four settings: two nullable Integer values, MaxDuration and ForceWatchVideoTime, a
 * DetailType flag and an ImportantTips string. Default construction leaves both Integers and the
 * string null and the flag false.
 */
package com.tencent.authsdk.config.model;

public class LiveFour1V1 {

    /**
     * Boxed, so it can be null; unboxing a null getMaxDuration result into an int throws
     * NullPointerException.
     */
    private Integer MaxDuration;
    private boolean DetailType;
    /**
     * Same rule as MaxDuration: it may be null, so check it before unboxing.
     */
    private Integer ForceWatchVideoTime;
    private String  ImportantTips;

    public LiveFour1V1() {
    }

    public LiveFour1V1(Integer maxDuration, boolean detailType, Integer forceWatchVideoTime, String importantTips) {
        this.MaxDuration          = maxDuration;
        this.DetailType           = detailType;
        this.ForceWatchVideoTime  = forceWatchVideoTime;
        this.ImportantTips        = importantTips;
    }

    public Integer getMaxDuration() {
        return MaxDuration;
    }

    public void setMaxDuration(Integer maxDuration) {
        MaxDuration = maxDuration;
    }

    public boolean isDetailType() {
        return DetailType;
    }

    public void setDetailType(boolean detailType) {
        DetailType = detailType;
    }

    public Integer getForceWatchVideoTime() {
        return ForceWatchVideoTime;
    }

    public void setForceWatchVideoTime(Integer forceWatchVideoTime) {
        ForceWatchVideoTime = forceWatchVideoTime;
    }

    public String getImportantTips() {
        return ImportantTips;
    }

    public void setImportantTips(String importantTips) {
        ImportantTips = importantTips;
    }

    /**
     * Unset Integers print as null; only ImportantTips is quoted.
     */
    @Override
    public String toString() {
        return "LiveFour1V1{" +
                "MaxDuration=" + MaxDuration +
                ", DetailType=" + DetailType +
                ", ForceWatchVideoTime=" + ForceWatchVideoTime +
                ", ImportantTips='" + ImportantTips + '\'' +
                '}';
    }
}
