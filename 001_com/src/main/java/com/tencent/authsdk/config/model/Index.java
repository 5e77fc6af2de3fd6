/*
 * Mutable holder for ten settings: eight strings, namely a protocol title, two protocol strings,
 * ProjectName, BusinessName, CooperationName, a NextBtn label and a ProtocolEntrance, plus the
 * IsHideAbout and IsGetLocation flags. Values go in through the all-fields constructor or the
 * setters and come back out through the getters unchanged, with no validation or defaults. A
 * no-argument instance has every string null and both flags false.
 */
package com.tencent.authsdk.config.model;

public class Index {

    private String ProtocolTitle;
    private String TencentProtocol;
    private String ClientProtocol;
    private String ProjectName;
    private String BusinessName;
    private String CooperationName;
    private boolean IsHideAbout;
    private String NextBtn;
    private String ProtocolEntrance;
    private boolean IsGetLocation;

    public Index() {
    }

    /**
     * Parameters are positional: six strings, a flag, two strings, then a flag, matching the field
     * order. Swapping two string arguments still compiles, so keep this order when calling or
     * editing.
     */
    public Index(String protocolTitle, String tencentProtocol, String clientProtocol,
                 String projectName, String businessName, String cooperationName,
                 boolean isHideAbout, String nextBtn, String protocolEntrance, boolean isGetLocation)
    {
        this.ProtocolTitle     = protocolTitle;
        this.TencentProtocol   = tencentProtocol;
        this.ClientProtocol    = clientProtocol;
        this.ProjectName       = projectName;
        this.BusinessName      = businessName;
        this.CooperationName   = cooperationName;
        this.IsHideAbout       = isHideAbout;
        this.NextBtn           = nextBtn;
        this.ProtocolEntrance  = protocolEntrance;
        this.IsGetLocation     = isGetLocation;
    }

    public String getProtocolTitle() {
        return ProtocolTitle;
    }

    public void setProtocolTitle(String protocolTitle) {
        ProtocolTitle = protocolTitle;
    }

    public String getTencentProtocol() {
        return TencentProtocol;
    }

    public void setTencentProtocol(String tencentProtocol) {
        TencentProtocol = tencentProtocol;
    }

    public String getClientProtocol() {
        return ClientProtocol;
    }

    public void setClientProtocol(String clientProtocol) {
        ClientProtocol = clientProtocol;
    }

    public String getProjectName() {
        return ProjectName;
    }

    public void setProjectName(String projectName) {
        ProjectName = projectName;
    }

    public String getBusinessName() {
        return BusinessName;
    }

    public void setBusinessName(String businessName) {
        BusinessName = businessName;
    }

    public String getCooperationName() {
        return CooperationName;
    }

    public void setCooperationName(String cooperationName) {
        CooperationName = cooperationName;
    }

    /**
     * The boolean accessors drop the Is prefix of their fields: isHideAbout reads IsHideAbout and
     * setHideAbout writes it.
     */
    public boolean isHideAbout() {
        return IsHideAbout;
    }

    public void setHideAbout(boolean hideAbout) {
        IsHideAbout = hideAbout;
    }

    public String getNextBtn() {
        return NextBtn;
    }

    public void setNextBtn(String nextBtn) {
        NextBtn = nextBtn;
    }

    public String getProtocolEntrance() {
        return ProtocolEntrance;
    }

    public void setProtocolEntrance(String protocolEntrance) {
        ProtocolEntrance = protocolEntrance;
    }

    /**
     * Reads the IsGetLocation flag and does nothing else.
     */
    public boolean isGetLocation() {
        return IsGetLocation;
    }

    public void setGetLocation(boolean getLocation) {
        IsGetLocation = getLocation;
    }

    /**
     * Strings are quoted and flags are not; a null string prints inside the quotes, e.g.
     * NextBtn='null'.
     */
    @Override
    public String toString() {
        return "Index{" +
                "ProtocolTitle='" + ProtocolTitle + '\'' +
                ", TencentProtocol='" + TencentProtocol + '\'' +
                ", ClientProtocol='" + ClientProtocol + '\'' +
                ", ProjectName='" + ProjectName + '\'' +
                ", BusinessName='" + BusinessName + '\'' +
                ", CooperationName='" + CooperationName + '\'' +
                ", IsHideAbout=" + IsHideAbout +
                ", NextBtn='" + NextBtn + '\'' +
                ", ProtocolEntrance='" + ProtocolEntrance + '\'' +
                ", IsGetLocation=" + IsGetLocation +
                '}';
    }
}
