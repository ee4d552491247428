package io.lorrerel.ad;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelLog;

import java.util.ArrayList;

/**
 * 게임팟 광고 추적 라이브러리에 대한 Wrapper 클래스.
 */
public class LorreRelAd {

    /**
     * Created eagerly when the class loads, so LorreRel's application context must already be
     * available, because the constructor reads a resource from it.
     */
    private static final LorreRelAd ourInstance = new LorreRelAd();
    private ArrayList<LorreRelAdInterface> ads;
    private boolean sandbox = false;
    private Activity activity;

    /**
     * LorreRel Ad를 사용하기 위해 인스턴스를 반환한다.
     *
     * @return LorreRel Ad 인스턴스
     */
    public static LorreRelAd getInstance() {
        return ourInstance;
    }

    private LorreRelAd() {
        Log.i("version", "LorreRelAd : " +
                LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_adbase_version));
        ads = new ArrayList<>();
    }

    /**
     * 광고 플랫폼을 등록 한다.
     *
     * @param gpai 광고 플랫폼
     */
    public void addAd(@NonNull LorreRelAdInterface gpai) {
        LorreRelLog.d("addAd - " + gpai.getClass().toString());
        // Duplicates are not checked, so a platform added twice receives every event twice.
        ads.add(gpai);

        LorreRelLog.d("ads count - " + ads.size());
    }

    public void onDestroy() {
        LorreRelLog.d("onDestroy");
        // The platforms, the sandbox flag and the stored activity are reset.
        ads.clear();
        sandbox = false;
        activity = null;
    }

    /**
     * 트래킹 이벤트를 전송한다. 추가 데이터가 연계되지 않는 이벤트는 이 함수를 사용한다.
     *
     * @param action 트래킹 이벤트
     */
    public void tracking(LorreRelAdActions action) {
        LorreRelLog.d("tracking - " + action.name());
        // The try wraps the whole loop, so if one platform throws, the platforms after it miss
        // this event. Null entries are skipped.
        try {
            for (LorreRelAdInterface gpai : ads)
                if (gpai != null) gpai.update(action);
        } catch (Exception e) {
            LorreRelLog.e("tracking", e);
        }
    }

    /**
     * 트래킹 이벤트를 전송한다. 추가 데이터가 연계되는 이벤트는 이 함수를 이용한다.
     *
     * @param action 트래킹 이벤트
     * @param data   파라미터로 전달하고자 하는 데이터
     */
    public void tracking(LorreRelAdActions action, Object data) {
        LorreRelLog.d("tracking with object - " + action.name());
        try {
            for (LorreRelAdInterface gpai : ads)
                if (gpai != null) gpai.update(action, data);
        } catch (Exception e) {
            LorreRelLog.e("tracking with object", e);
        }
    }

    /**
     * Sandbox 여부 반환한다.
     *
     * @return Sandbox 여부
     */
    public boolean isSandbox() {
        return sandbox;
    }

    /**
     * 테스트 상태로 설정한다.
     *
     * @param enabled Sandbox 여부
     */
    public void setSandbox(boolean enabled) {
        sandbox = enabled;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The IGAW platform requires this to be set before it is constructed, and uses it on RESUME
     * and on purchases.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
