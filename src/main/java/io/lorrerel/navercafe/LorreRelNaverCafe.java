package io.lorrerel.navercafe;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.naver.glink.android.sdk.Glink;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelLog;
import io.lorrerel.common.LorreRelUtils;

/**
 * Singleton wrapper around the Glink SDK. The init and initGlobal methods configure it from app
 * resources, and every other method forwards one call to Glink.
 */
public class LorreRelNaverCafe {
    /**
     * Created eagerly when the class loads. getInstance always returns this object, so the
     * initialized flag is shared by every caller.
     */
    private static final LorreRelNaverCafe ourInstance = new LorreRelNaverCafe();
    /**
     * Set by init or initGlobal, whichever ran last. It is true only when that call reached the
     * Glink init step.
     */
    private boolean initialized = false;

    public static LorreRelNaverCafe getInstance() {
        return ourInstance;
    }

    /**
     * Delegates to Glink's own check of the running Android version. init and initGlobal stop
     * early when it returns false.
     */
    private boolean isAvailable() {
        return Glink.isSupportAndroidVersion();
    }

    /**
     * This is the only call here with no guard, so it reaches Glink even when neither init method
     * has run.
     */
    public boolean isShowGlink(Context context) {
        LorreRelLog.v("isShowGlink");
        return Glink.isShowGlink(context);
    }

    public void init(Context context) {
        LorreRelLog.v("init");
        // The flag is cleared first, so any early return below leaves it false even if an earlier
        // init had succeeded.
        initialized = false;
        // On an unsupported Android version, this returns without logging anything.
        if (!isAvailable()) return;

        // Resources are read from LorreRel's application context, not from the context passed in.
        // That context is used only for Glink.init.
        Log.i("version","LorreRelNaverCafe : " + LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_navercafe_version));

        String clientId = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_naver_clientid);
        String secretId = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_naver_secretid);
        int cafeId = LorreRel.getInstance().getApplicationContext().getResources().getInteger(R.integer.lorrerel_naver_cafeid);

        // All three values must be set. An empty id or a cafe id of 0 counts as unset, so the
        // method only logs an error and the flag stays false.
        if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(secretId) && cafeId != 0) {
            // Checked only after the configuration check passes. If the class is missing, the
            // method returns with the flag still false.
            if (!LorreRelUtils.hasClass("com.naver.glink.android.sdk.Glink")) {
                LorreRelLog.e("You must import 'cafeSdk.aar' file. Please check your 'libs' folder");
                return;
            }

            // The flag is set before Glink.init runs, so it records that init was attempted with
            // complete configuration.
            initialized = true;
            // Uses the client id, secret id and cafe id form. initGlobal uses the consumer key
            // form instead.
            com.naver.glink.android.sdk.Glink.init(context, clientId, secretId, cafeId);
        } else {
            LorreRelLog.e("If use NaverCafe that you must set 'lorrerel_naver_clientid' and 'lorrerel_naver_secretid' and 'lorrerel_naver_cafeid' in build.gradle!");
        }
    }

    public void initGlobal(Context context) {
        LorreRelLog.v("initGlobal");
        // Shares the flag with init. Calling initGlobal after a successful init clears it until
        // this call also reaches Glink.
        initialized = false;
        if (!isAvailable()) return;

        // Global mode reads its own resource pair, lorrerel_naver_global_consumerkey and
        // lorrerel_naver_global_cafeid. The client and secret ids are not used here.
        String consumerKey = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_naver_global_consumerkey);
        int cafeId = LorreRel.getInstance().getApplicationContext().getResources().getInteger(R.integer.lorrerel_naver_global_cafeid);

        // Both values must be set. An empty key or a cafe id of 0 only logs an error and leaves
        // the flag false.
        if (!TextUtils.isEmpty(consumerKey) && cafeId != 0) {
            if (!LorreRelUtils.hasClass("com.naver.glink.android.sdk.Glink")) {
                LorreRelLog.e("You must import 'cafeSdk.aar' file. Please check your 'libs' folder");
                return;
            }

            initialized = true;
            // Uses the consumer key form, unlike the client id and secret id form used in init.
            com.naver.glink.android.sdk.Glink.initGlobal(context, consumerKey, cafeId);
        } else {
            LorreRelLog.e("If use NaverCafe that you must set 'lorrerel_naver_global_consumerkey' and 'lorrerel_naver_global_cafeid' in build.gradle!");
        }
    }

    /**
     * 파라미터 channelCode 값을 Glink 에 등록합니다.
     * @param channelCode 등록할 채널 코드 값
     */
    public void setChannelCode(String channelCode) {
        LorreRelLog.v("setChannelCode - " + channelCode);
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setChannelCode(channelCode);
    }

    /** 위젯의 처음 시작 위치를 지정한다. isPortrait이 true이면 Portrait Location을 기준으로 position 값의 위치를 지정하고, false인 경우 Landscape Location을 기준으로 위치를 지정한다. position은 화면 기준 0% - 100% 위치를 지정한다.
     *
     * @param isPortrait		Portrait 모드용 위치 기준.
     * @param position			위젯의 위치를 지정한다. 화면기준 0-100%로 설정해야 한다.
     */
    public void setWidgetPosition(Context context, boolean isPortrait, int position) {
        LorreRelLog.v("setWidgetPosition - " + isPortrait + ", " + position);
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setWidgetStartPosition(context, isPortrait, position);
    }

    /** 게임 유저의 UID 정보를 등록한다.
     *
     * @param context		Context
     * @param uid 			게임 유저의 UID 값.
     */
    public void setUserId(Context context, String uid) {
        LorreRelLog.v("setUserId - " + uid);
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.syncGameUserId(context, uid);
    }

    /** 카페 위젯을 사용할지 여부를 지정한다.
     *
     * @param context		Context
     * @param show		True인 경우에 위젯 사용, false인경우에 사용하지 않음.
     */
    public void setWidgetEnable(Context context, boolean show) {
        LorreRelLog.v("setWidgetEnable - " + show);
        if (!isAvailable() || !initialized) return;

        // A single flag chooses between two different Glink calls: true starts the widget and
        // false stops it.
        if(show)
            com.naver.glink.android.sdk.Glink.startWidget(context);
        else
            com.naver.glink.android.sdk.Glink.stopWidget(context);
    }

    /** 녹화 기능을 사용할지를 설정한다.
     *
     * @param context		Context
     * @param use				True이면 사용, false이면 미사용.
     */
    public void setUseVideoRecord(Context context, boolean use) {
        LorreRelLog.v("setUseVideoRecord - " + use);
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setUseVideoRecord(context, use);
    }

    /** 스크린샷 기능을 사용할지를 설정한다.
     *
     * @param context		Context
     * @param use				True이면 사용, false이면 미사용.
     */
    public void setUseScreenshot(Context context, boolean use) {
        LorreRelLog.v("setUseScreenshot - " + use);
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setUseScreenshot(context, use);
    }

    /** unload()를 하였을때, 대기상태에서 보여줄 위젯을 설정한다.
     *
     * @param context		Context
     * @param waiting 		unload() 된 상태일때 위젯을 보여줄지 여부.
     */
    public void showWidgetWhenUnloadSdk(Context context, boolean waiting) {
        LorreRelLog.v("showWidgetWhenUnloadSdk - " + waiting);
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.showWidgetWhenUnloadSdk(context, waiting);
    }

    /** init() 된 상태일때 카페 위젯의 클릭시에 카페를 보여줄지를 설정한다.
     *
     * @param context
     * @param transparent	False이면 위젯 터치시 카페가 보여지고, True일경우 카페가 보여지지는 않는다.
     */
    public void setTransparentable(Context context, boolean transparent) {
        LorreRelLog.v("setTransparentable - " + transparent);
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setTransparentable(context, transparent);
    }

    /** 카페가 열렸을때 이벤트를 받아올 리스너를 등록한다. 열렸다는 의미는 화면에 보여지기 시작했을때다.
     *
     * @param listener 열렸을때 이벤트 받아오기 위한 리스너.
     */
    public void setOnSdkStartedListener(Glink.OnSdkStartedListener listener) {
        LorreRelLog.v("setOnSdkStartedListener");
        if (!isAvailable() || !initialized) return;

        // Forwards the listener to Glink as is; this wrapper keeps no reference to it.
        com.naver.glink.android.sdk.Glink.setOnSdkStartedListener(listener);
    }

    /** 카페가 닫혔을때 이벤트를 받아올 리스너를 등록한다. 닫혔다는 의미는 화면에서 사라진(닫은)것을 의미한다.
     *
     * @param listener 닫혔을때 이벤트 받아오기 위한 리스너.
     */
    public void setOnSdkStoppedListener(Glink.OnSdkStoppedListener listener) {
        LorreRelLog.v("setOnSdkStoppedListener");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setOnSdkStoppedListener(listener);
    }

    /** 앱스키마로 배너가 클릭되었을때 받아올 리스너를 등록한다.
     *
     * @param listener 앱스키마 배너가 클릭되었을때 이벤트 받아오기 위한 리스너.
     */
    public void setOnClickAppSchemeBannerListener(Glink.OnClickAppSchemeBannerListener listener) {
        LorreRelLog.v("setOnClickAppSchemeBannerListener");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setOnClickAppSchemeBannerListener(listener);
    }

    /** 회원 가입 이벤트를 받아올 리스너를 등록한다. 카페에 가입한 (가입버튼을 눌러서 가입한)회원이 발생하는 이벤트를 받을 수 있다.
     *
     * @param onJoinedListener
     */
    public void setOnJoinedListener(Glink.OnJoinedListener onJoinedListener) {
        LorreRelLog.v("setOnJoinedListener");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setOnJoinedListener(onJoinedListener);
    }

    /** 게시글 작성 이벤트를 받아올 리스너를 등록한다. 게시글이 작성된 (작성버튼을 눌러서 작성한)회원이 발생하는 이벤트를 받을 수 있다.
     *
     * @param onPostedArticleListener
     */
    public void setOnPostedArticleListener(Glink.OnPostedArticleListener onPostedArticleListener) {
        LorreRelLog.v("setOnPostedArticleListener");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setOnPostedArticleListener(onPostedArticleListener);
    }

    /** 댓글 작성 이벤트를 받아올 리스너를 등록한다. 댓글이 작성된 (작성버튼을 눌러서 작성한)회원이 발생하는 이벤트를 받을 수 있다.
     *
     * @param onPostedCommentListener
     */
    public void setOnPostedCommentListener(Glink.OnPostedCommentListener onPostedCommentListener) {
        LorreRelLog.v("setOnPostedCommentListener");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setOnPostedCommentListener(onPostedCommentListener);
    }

    /** 투표하기 이벤트를 받아올 리스너를 등록한다. 투표버튼을 누른 회원이 발생하는 이벤트를 받을 수 있다.
     *
     * @param onVotedListener
     */
    public void setOnVotedListener(Glink.OnVotedListener onVotedListener) {
        LorreRelLog.v("setOnVotedListener");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setOnVotedListener(onVotedListener);
    }

    /** 위젯 스크린샷 이벤트를 받아올 리스너를 등록한다.
     *
     * @param onWidgetScreenshotClickListener
     */
    public void setOnWidgetScreenshotClickListener(Glink.OnWidgetScreenshotClickListener onWidgetScreenshotClickListener) {
        LorreRelLog.v("setOnWidgetScreenshotClickListener");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setOnWidgetScreenshotClickListener(onWidgetScreenshotClickListener);
    }

    /** 녹화 완료시 이벤트를 받을 리스너를 등록한다.
     *
     * @param onRecordFinishListener
     */
    public void setOnRecordFinishListener(Glink.OnRecordFinishListener onRecordFinishListener) {
        LorreRelLog.v("setOnRecordFinishListener");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.setOnRecordFinishListener(onRecordFinishListener);
    }

    // Navigate API

    /** 카페의 홈을 시작한다.
     *
     * @param context Application context.
     */
    public void startHome(Context context) {
        LorreRelLog.v("startHome");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.startHome(context);
    }

    /** 글쓰기 화면을 바로 시작한다.
     *
     * @param context Application context.
     */
    public void startWrite(Context context) {
        LorreRelLog.v("startWrite");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.startWrite(context);
    }

    /** 글쓰기 화면을 이미지와 함께 시작한다.
     *
     * @param context   Application context.
     * @param filePath  작성할 글에 넣을 이미지 파일경로.
     */
    public void startImageWrite(Context context, String filePath) {
        LorreRelLog.v("startImageWrite - " + filePath);
        if (!isAvailable() || !initialized) return;

        // The file path is passed through unchecked, so an empty or missing path is left for Glink
        // to handle.
        com.naver.glink.android.sdk.Glink.startImageWrite(context, filePath);
    }

    /** 글쓰기 화면을 동영상과 함께 시작한다.
     *
     * @param context   Application context.
     * @param filePath  작성할 글에 넣을 동영상 파일 경로.
     */
    public void startVideoWrite(Context context, String filePath) {
        LorreRelLog.v("startVideoWrite - " + filePath);
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.startVideoWrite(context, filePath);
    }

    /** 모든 이미지 보기 화면을 시작한다.
     *
     * @param context   Application context.
     */
    public void startAllImages(Context context) {
        LorreRelLog.v("startAllImages");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.startAllImages(context);
    }

    /** 모든 동영상 보기 화면을 시작한다.
     *
     * @param context   Application context.
     */
    public void startAllVideos(Context context) {
        LorreRelLog.v("startAllVideos");
        if (!isAvailable() || !initialized) return;

        com.naver.glink.android.sdk.Glink.startAllVideos(context);
    }

    /** 카페의 메뉴를 시작한다.
     *
     * @param context Application context.
     * @param menuId  시작할 메뉴의 ID.
     */
    public void startMenu(Context context, int menuId) {
        LorreRelLog.v("startMenu - " + menuId);
        if (!isAvailable() || !initialized) return;

        // menuId is forwarded as is. Which ids are valid depends on the cafe's menus in Glink.
        com.naver.glink.android.sdk.Glink.startMenu(context, menuId);
    }


}
