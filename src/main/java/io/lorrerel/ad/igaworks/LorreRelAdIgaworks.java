/*
 * Passes the tracking actions sent by LorreRelAd on to IGAW Adbrix and commerce calls. The
 * constructor checks the resource keys and the shared activity. update(action) handles app start
 * and the start and end of a session. update(action, data) casts the payload to the builder or
 * purchase type that matches the action and builds an event name from it. Actions or payloads that
 * match no case are ignored without any log. Both overloads read the activity LorreRelAd holds at
 * call time, so it must stay set while tracking runs.
 */
package io.lorrerel.ad.igaworks;

import android.text.TextUtils;
import android.util.Log;

import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductCategoryModel;
import com.igaworks.commerce.IgawCommerceProductModel;

import io.lorrerel.ad.LorreRelAd;
import io.lorrerel.ad.LorreRelAdActions;
import io.lorrerel.ad.LorreRelAdInterface;
import io.lorrerel.ad.builders.LorreRelAdEventBuilder;
import io.lorrerel.ad.builders.LorreRelAdLevelBuilder;
import io.lorrerel.ad.builders.LorreRelAdTutorialBuilder;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelLog;
import io.lorrerel.common.LorreRelPurchaseInfo;

import java.util.regex.Pattern;

/**
 * LorreRel Ad - IGAW 연동을 위한 구현체.
 */
public class LorreRelAdIgaworks implements LorreRelAdInterface {

    /**
     * The constructor throws unless both IGAW keys are non-empty and LorreRelAd already holds an
     * activity, so call setActivity before creating and adding this platform.
     */
    public LorreRelAdIgaworks() {
        // Like LorreRelAd, this reads resources from LorreRel's application context, so that
        // context must exist before construction.
        Log.i("version", "LorreRelAdIgaworks : " +
                LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_adigaworks_version));

        String appKey = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_igaworks_app_key);
        String hashKey = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_igaworks_hash_key);

        // The keys are only checked for presence here; this class never passes them to the IGAW
        // SDK itself.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(hashKey))
            throw new IllegalArgumentException("If use IGAW that you must input both 'lorrerel_igaworks_app_key' and 'lorrerel_igaworks_hash_key' in build.gradle!");

        if (LorreRelAd.getInstance().getActivity() == null)
            throw new IllegalStateException("If use IGAW that you must call 'LorreRelAd.getInstance().setActivity(this)' on onCreate in each Activities.");
    }

    @Override
    public void update(LorreRelAdActions action) {
        LorreRelLog.d("update - " + action.toString());

        // Only RESUME and PAUSE open and close an IGAW session; any other action reaches no case
        // and does nothing.
        switch (action) {
            case APPLICATION_START:
                IgawAdbrix.firstTimeExperience("application_start");
                IgawAdbrix.retention("application_start");
                break;
            case RESUME:
                // The session uses the activity held by LorreRelAd at the time of the call.
                IgawCommon.startSession(LorreRelAd.getInstance().getActivity());
                break;
            case PAUSE:
                IgawCommon.endSession();
                break;
        }
    }

    @Override
    public void update(LorreRelAdActions action, Object data) {
        LorreRelLog.d("update - " + action.toString());

        // APPLICATION_START ignores its data. RESUME and PAUSE have no case in this overload, so
        // sending them through tracking(action, data) starts or ends no session.
        switch (action) {
            case APPLICATION_START:
                IgawAdbrix.firstTimeExperience("application_start");
                IgawAdbrix.retention("application_start");
                break;
            case TUTORIAL_COMPLETE:
                if (null != data && data instanceof LorreRelAdTutorialBuilder) {
                    LorreRelAdTutorialBuilder tutorialBuilder = (LorreRelAdTutorialBuilder) data;
                    LorreRelLog.i("tutorialBuilder - " + tutorialBuilder.toString());
                    // The event name is built by joining strings, so content id 3 gives
                    // "tutorial_complete_3", which is sent as both first-time experience and
                    // retention.
                    IgawAdbrix.firstTimeExperience("tutorial_complete_" + tutorialBuilder.getContentId());
                    IgawAdbrix.retention("tutorial_complete_" + tutorialBuilder.getContentId());
                }
                break;
            case LEVEL:
                if (null != data && data instanceof LorreRelAdLevelBuilder) {
                    LorreRelAdLevelBuilder levelBuilder = (LorreRelAdLevelBuilder) data;
                    LorreRelLog.i("levelBuilder - " + levelBuilder.toString());
                    // Level 10 becomes "level_10".
                    IgawAdbrix.firstTimeExperience("level_" + levelBuilder.getLevel());
                    IgawAdbrix.retention("level_" + levelBuilder.getLevel());
                }
                break;
            case EVENT:
                if (null != data && data instanceof LorreRelAdEventBuilder) {
                    LorreRelAdEventBuilder eventBuilder = (LorreRelAdEventBuilder) data;
                    LorreRelLog.i("eventBuilder - " + eventBuilder.toString());
                    // validateEvent returns either the original string or "", so a non-empty
                    // result means the raw getEvent() value passed, which is why that raw value is
                    // sent below. A null event throws inside validateEvent; when called through
                    // LorreRelAd.tracking, that exception is caught and logged there.
                    String event = validateEvent(eventBuilder.getEvent());
                    if (!TextUtils.isEmpty(event)) {
                        IgawAdbrix.firstTimeExperience(eventBuilder.getEvent());
                        IgawAdbrix.retention(eventBuilder.getEvent());
                    }
                }
                break;
            case BILLING:
                if (null != data && data instanceof LorreRelPurchaseInfo) {
                    LorreRelPurchaseInfo purchaseInfo = (LorreRelPurchaseInfo) data;
                    LorreRelLog.i("chargeInfo - " + purchaseInfo.toString());
                    try {
                        // A non-numeric or null price makes Double.parseDouble throw, so the
                        // purchase is logged below and not sent. For example, "1.99" becomes 1.99.
                        // The other product arguments are fixed: 0.0, 1, an empty category and
                        // null.
                        IgawAdbrix.purchase(LorreRelAd.getInstance().getActivity(),
                                purchaseInfo.getOrderId(),
                                IgawCommerceProductModel.create(purchaseInfo.getProductId(),
                                        purchaseInfo.getProductName(),
                                        Double.parseDouble(purchaseInfo.getPrice()),
                                        0.0d, 1, purchaseInfo.getCurrency(),
                                        IgawCommerceProductCategoryModel.create(""), null),
                                IgawCommerce.IgawPaymentMethod.MobilePayment);
                    } catch (Exception e) {
                        LorreRelLog.e("IGAW purchase exception", e);
                    }
                }
                break;
        }
    }

    private String validateEvent(String event) {
        // The prefix check ignores case, so "Event_x" or "EVENTS" is rejected even though it would
        // match the pattern.
        if (event.toLowerCase().startsWith("event")) {
            LorreRelLog.w("event was wrong because of invalid format. It will ignored! - " + event);
            event = "";
        } else if (!Pattern.compile("^[a-zA-Z0-9\\-\\_]{2,40}$").matcher(event).matches()) {
            LorreRelLog.w("event was wrong because of invalid format. It will ignored! - " + event);
            event = "";
        }

        return event;
    }
}
