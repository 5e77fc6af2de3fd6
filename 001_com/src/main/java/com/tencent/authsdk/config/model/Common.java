/*
 * Mutable holder for general settings: a Title string, an IsShowLogo flag, a list of Flow strings,
 * a RedirectUrl string and a nested NavTitle. After no-argument construction the strings, list and
 * NavTitle are null and the flag is false; setters store values without checks or defaults.
 */
package com.tencent.authsdk.config.model;

import java.util.List;

public class Common {
    private String     Title;
    private boolean    IsShowLogo;
    private List<String> Flow;
    private String     RedirectUrl;
    private NavTitle   NavTitle;

    public Common() {
    }

    /**
     * The NavTitle parameter type is written fully qualified and is this package's NavTitle class.
     * The list is stored by reference, not copied.
     */
    public Common(String title, boolean isShowLogo, List<String> flow, String redirectUrl,
                  com.tencent.authsdk.config.model.NavTitle NavTitle)
    {
        this.Title       = title;
        this.IsShowLogo  = isShowLogo;
        this.Flow        = flow;
        this.RedirectUrl = redirectUrl;
        this.NavTitle    = NavTitle;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public boolean isShowLogo() {
        return IsShowLogo;
    }

    public void setShowLogo(boolean showLogo) {
        IsShowLogo = showLogo;
    }

    /**
     * Returns the stored list itself, so changes a caller makes through it show up here.
     */
    public List<String> getFlow() {
        return Flow;
    }

    public void setFlow(List<String> flow) {
        Flow = flow;
    }

    public String getRedirectUrl() {
        return RedirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        RedirectUrl = redirectUrl;
    }

    public com.tencent.authsdk.config.model.NavTitle getNavTitle() {
        return NavTitle;
    }

    public void setNavTitle(com.tencent.authsdk.config.model.NavTitle navTitle) {
        NavTitle = navTitle;
    }

    /**
     * Null fields print as null; strings are wrapped in single quotes, the flag and list are not.
     */
    @Override
    public String toString() {
        return "Common{" +
                "Title='" + Title + '\'' +
                ", IsShowLogo=" + IsShowLogo +
                ", Flow=" + Flow +
                ", RedirectUrl='" + RedirectUrl + '\'' +
                ", NavTitle=" + NavTitle +
                '}';
    }
}
