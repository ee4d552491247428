/*
 * Stand-in for the Naver Cafe SDK's Glink (com.naver.glink.android.sdk), which is not served
 * here. There is no cafe to show, so it keeps the state the calls set and logs, under the tag
 * "Glink", one line per call that shows a screen or syncs the user (for example "startHome",
 * "syncGameUserId <uid>"), so a run or a test reads what the cafe was asked. A screen only opens
 * after init or initGlobal; the started listener then hears of it. isShowGlink answers whether a
 * screen is showing.
 */
package com.naver.glink.android.sdk;

import android.content.Context;
import android.util.Log;

public final class Glink {
    public static final String TAG = "Glink";

    private static boolean initialized;
    private static String screen;
    private static String gameUserId;
    private static String channelCode;
    private static boolean widget;
    private static boolean widgetPortrait;
    private static int widgetPosition;
    private static boolean useVideoRecord;
    private static boolean useScreenshot;
    private static boolean widgetWhenUnloaded;
    private static boolean transparentable;
    private static OnSdkStartedListener sdkStartedListener;
    private static OnSdkStoppedListener sdkStoppedListener;
    private static OnClickAppSchemeBannerListener appSchemeBannerListener;
    private static OnJoinedListener joinedListener;
    private static OnPostedArticleListener postedArticleListener;
    private static OnPostedCommentListener postedCommentListener;
    private static OnVotedListener votedListener;
    private static OnWidgetScreenshotClickListener widgetScreenshotClickListener;
    private static OnRecordFinishListener recordFinishListener;

    private Glink() {
    }

    public interface OnSdkStartedListener {
        void onSdkStarted();
    }

    public interface OnSdkStoppedListener {
        void onSdkStopped();
    }

    public interface OnClickAppSchemeBannerListener {
        void onClickAppSchemeBanner(String appScheme);
    }

    public interface OnJoinedListener {
        void onJoined();
    }

    public interface OnPostedArticleListener {
        void onPostedArticle(int menuId, int imageCount, int videoCount);
    }

    public interface OnPostedCommentListener {
        void onPostedComment(int articleId);
    }

    public interface OnVotedListener {
        void onVoted(int articleId);
    }

    public interface OnWidgetScreenshotClickListener {
        void onScreenshotClick();
    }

    public interface OnRecordFinishListener {
        void onRecordFinished(String uri);
    }

    /**
     * This is always true in this stub, while the SDK's answer depends on the device's Android
     * version.
     */
    public static boolean isSupportAndroidVersion() {
        return true;
    }

    /**
     * The context is ignored, and nothing here resets screen, so this stays true once any screen
     * has opened; the SDK turns false again when the cafe closes.
     */
    public static boolean isShowGlink(Context context) {
        return screen != null;
    }

    public static void init(Context context, String clientId, String clientSecret, int cafeId) {
        initialized = true;
        Log.i(TAG, "init " + cafeId);
    }

    public static void initGlobal(Context context, String consumerKey, int cafeId) {
        initialized = true;
        Log.i(TAG, "initGlobal " + cafeId);
    }

    public static void setChannelCode(String code) {
        channelCode = code;
    }

    public static void setWidgetStartPosition(Context context, boolean isPortrait, int position) {
        widgetPortrait = isPortrait;
        widgetPosition = position;
    }

    public static void syncGameUserId(Context context, String uid) {
        gameUserId = uid;
        Log.i(TAG, "syncGameUserId " + uid);
    }

    public static void startWidget(Context context) {
        widget = true;
        Log.i(TAG, "startWidget");
    }

    public static void stopWidget(Context context) {
        widget = false;
        Log.i(TAG, "stopWidget");
    }

    public static void setUseVideoRecord(Context context, boolean use) {
        useVideoRecord = use;
    }

    public static void setUseScreenshot(Context context, boolean use) {
        useScreenshot = use;
    }

    public static void showWidgetWhenUnloadSdk(Context context, boolean waiting) {
        widgetWhenUnloaded = waiting;
    }

    public static void setTransparentable(Context context, boolean transparent) {
        transparentable = transparent;
    }

    public static void setOnSdkStartedListener(OnSdkStartedListener listener) {
        sdkStartedListener = listener;
    }

    /**
     * This stub only stores listeners: it never calls the stopped one, nor the joined, posted,
     * comment, voted, screenshot, record or banner ones, which the SDK calls on those events.
     */
    public static void setOnSdkStoppedListener(OnSdkStoppedListener listener) {
        sdkStoppedListener = listener;
    }

    public static void setOnClickAppSchemeBannerListener(OnClickAppSchemeBannerListener listener) {
        appSchemeBannerListener = listener;
    }

    public static void setOnJoinedListener(OnJoinedListener listener) {
        joinedListener = listener;
    }

    public static void setOnPostedArticleListener(OnPostedArticleListener listener) {
        postedArticleListener = listener;
    }

    public static void setOnPostedCommentListener(OnPostedCommentListener listener) {
        postedCommentListener = listener;
    }

    public static void setOnVotedListener(OnVotedListener listener) {
        votedListener = listener;
    }

    public static void setOnWidgetScreenshotClickListener(OnWidgetScreenshotClickListener listener) {
        widgetScreenshotClickListener = listener;
    }

    public static void setOnRecordFinishListener(OnRecordFinishListener listener) {
        recordFinishListener = listener;
    }

    public static void startHome(Context context) {
        show("startHome");
    }

    public static void startWrite(Context context) {
        show("startWrite");
    }

    public static void startImageWrite(Context context, String filePath) {
        show("startImageWrite " + filePath);
    }

    public static void startVideoWrite(Context context, String filePath) {
        show("startVideoWrite " + filePath);
    }

    public static void startAllImages(Context context) {
        show("startAllImages");
    }

    public static void startAllVideos(Context context) {
        show("startAllVideos");
    }

    public static void startMenu(Context context, int menuId) {
        show("startMenu " + menuId);
    }

    private static void show(String what) {
        if (!initialized) {
            Log.w(TAG, what + " ignored: not initialized");
            return;
        }
        // Since screen is never reset, only the first screen shown fires onSdkStarted. For
        // example, startHome then startMenu 3 fires it once, while the SDK fires it on each
        // opening.
        boolean started = screen == null;
        screen = what;
        Log.i(TAG, what);
        if (started && sdkStartedListener != null) {
            sdkStartedListener.onSdkStarted();
        }
    }
}
