/*
 * Immutable set of display and behaviour options for the verification pages, covering texts,
 * visibility switches, retry and verify limits, an auto-submit delay, style, location, video and
 * action settings. Values come only from the Builder's field initializers, which the private
 * constructor copies one to one. The Builder has no setter methods, only build(), so each instance
 * carries those initial values. maxRetry and flowMode are fixed at 15 and 0 by their own
 * initializers rather than taken from the Builder.
 */
package com.tencent.authsdk;

/**
 * 实名认证Ui配置
 */
public class IdentityUiConfig {

    /**
     * 页面标题
     */
    public final String title;
    /**
     * 全局显示头文部展示信息
     */
    public final boolean showHeader;
    /**
     * 顶部刷脸提示
     */
    public final boolean showTips;
    /**
     * 显示结果页面
     */
    public final boolean showResultPage;
    /**
     * 显示返回按钮
     */
    public final boolean showBackButton;

    /**
     * Filled from Builder.tipText; unlike its neighbours, this field has no doc comment.
     */
    public final String tipText;
    /**
     * 是否显示导航栏
     */
    public final boolean showNavBar;
    /**
     * 是否进行自动提交
     */
    public final boolean autoSubmit;
    /**
     * 是否显示Loading
     */
    public final boolean showLoading;

    /**
     * 自动提交的延迟时间
     */
    public final long delayMillis;

    /**
     * 实名看结果提醒
     */
    public final String resultTip;

    /**
     * 返回按钮文案
     */
    public final String backText;
    /**
     * 是否显示下一步
     */
    public final boolean showNext;

    //下一步文案
    public final String nextText;

    /**
     * 流程名称
     */
    public final String flowTitle;

    /**
     * Filled from Builder.showDemo, which starts false.
     */
    public final boolean showDemo;
    /**
     * 匹配不成功
     */
    public final String mismatchTip;
    /**
     * 最大照片重传次数
     */
    public final int maxPhotoRetry;
    /**
     * 最大验证次数
     */
    public final int maxVerifyCount;
    /**
     * 最大重试次数
     */
    public final int maxRetry = 15;
    /**
     * 场景类型
     */
    public final int sceneType;

    /**
     * 流程类型
     */
    public final int flowMode = 0;

    /**
     * 用户协议
     */
    public final boolean showAgreement;

    /**
     * 用户取消
     */
    public final boolean showCancel;

    /**
     * 重试次数
     */
    public final int retryCount;

    /**
     * 页面样式
     */
    public final int pageStyle;

    /**
     * 进度条
     */
    public final boolean showProgress;

    /**
     * 额外文案
     */
    public final String extraText;

    /**
     * 定位方式，1 为授权后立即定位
     */
    public final int locationFlag;

    /**
     * 超过重试次数后显示人工审核按钮
     */
    public final boolean manualCheckEnabled;

    /**
     * 上传后删除视频
     */
    public final boolean deleteVideo;

    /**
     * 动作活体的动作数（6、4 或 3）
     */
    public final int actionCount;

    /**
     * 校验身份证信息与订单信息是否一致
     */
    public final boolean checkDuplicate;


    /**
     * Copies each Builder field in turn. maxRetry and flowMode are absent here because a final
     * field that already has an initializer cannot be assigned again.
     */
    private IdentityUiConfig(Builder builder) {
        title = builder.title;
        showHeader = builder.showHeader;
        showTips = builder.showTips;
        showResultPage = builder.showResultPage;
        showBackButton = builder.showBackButton;
        tipText = builder.tipText;
        showNavBar = builder.showNavBar;
        autoSubmit = builder.autoSubmit;
        showLoading = builder.showLoading;
        // Builder default is 3000, with the unit implied only by the field name.
        delayMillis = builder.delayMillis;
        resultTip = builder.resultTip;
        backText = builder.backText;
        nextText = builder.nextText;
        showNext = builder.showNext;
        flowTitle = builder.flowTitle;
        showDemo = builder.showDemo;
        mismatchTip = builder.mismatchTip;
        // With the Builder defaults, maxPhotoRetry is 3, maxVerifyCount is 5 and retryCount is 0;
        // nothing checks these against each other or against maxRetry.
        maxPhotoRetry = builder.maxPhotoRetry;
        maxVerifyCount = builder.maxVerifyCount;
        showAgreement = builder.showAgreement;
        showCancel = builder.showCancel;
        retryCount = builder.retryCount;
        sceneType = builder.sceneType;
        pageStyle = builder.pageStyle;
        showProgress = builder.showProgress;
        extraText = builder.extraText;
        locationFlag = builder.locationFlag;
        manualCheckEnabled = builder.manualCheckEnabled;
        deleteVideo = builder.deleteVideo;
        // Builder default is 6. The field's own comment lists 6, 4 or 3 as the expected values,
        // but nothing here enforces that set.
        actionCount = builder.actionCount;
        checkDuplicate = builder.checkDuplicate;
    }


    /**
     * Holds the starting value for every configurable field except the two fixed constants.
     * Because no method changes these fields, build() always copies these same values.
     */
    public static class Builder {
        /**
         * 页面标题
         */
        private String title = "实名验证";
        /**
         * 全局显示头文部展示信息
         */
        private boolean showHeader = false;
        /**
         * 顶部刷脸提示
         */
        private boolean showTips = true;
        /**
         * 显示结果页面
         */
        private boolean showResultPage = true;
        /**
         * 显示返回按钮
         */
        private boolean showBackButton = true;

        /**
         * Default prompt text, which asks the user to confirm the shown identity details and edit
         * them if wrong.
         */
        private String tipText = "请确认您的身份信息，若有误请手动修改";
        /**
         * 是否显示导航栏
         */
        private boolean showNavBar = true;
        /**
         * 是否进行自动提交
         */
        private boolean autoSubmit = false;
        /**
         * 是否显示Loading
         */
        private boolean showLoading = true;

        /**
         * 自动提交的延迟时间
         */
        private long delayMillis = 3000;

        /**
         * 实名看结果提醒
         */
        private String resultTip = "最终验证结果将稍后通知您";

        /**
         * 返回按钮文案
         */
        private String backText = "返回首页";
        /**
         * 是否显示下一步
         */
        private boolean showNext = true;

        //下一步文案
        private String nextText = "下一步";

        /**
         * 流程名称
         */
        private String flowTitle = "实名核身验证流程";

        /**
         * Defaults to false and, unlike the fields around it, has no doc comment.
         */
        private boolean showDemo = false;
        /**
         * 匹配不成功
         */
        private String mismatchTip = "身份证信息与订单信息不一致（请重新上传身份证）";
        /**
         * 最大照片重传次数
         */
        private int maxPhotoRetry = 3;

        /**
         * 最大验证次数
         */
        private int maxVerifyCount = 5;

        /**
         * 场景
         */
        private int sceneType = 0;

        /**
         * 用户协议
         */
        private boolean showAgreement = true;

        /**
         * 用户取消
         */
        private boolean showCancel = true;

        /**
         * 重试次数
         */
        private int retryCount = 0;

        /**
         * 页面样式
         */
        private int pageStyle = 0;

        /**
         * 进度条
         */
        private boolean showProgress = true;
        /**
         * 额外文案
         */
        private String extraText = "";

        /**
         * 定位方式
         */
        private int locationFlag = 1;

        /**
         * 人工审核按钮
         */
        private boolean manualCheckEnabled = true;

        /**
         * 删除视频
         */
        private boolean deleteVideo = true;

        /**
         * 动作数
         */
        private int actionCount = 6;

        /**
         * 校验身份证信息一致
         */
        private boolean checkDuplicate = false;


        /**
         * Returns a new IdentityUiConfig on each call; since the Builder's fields never change
         * after construction, every result holds identical values.
         */
        public IdentityUiConfig build() {
            return new IdentityUiConfig(this);
        }

    }

}
