/*
 * Stand-in for the advertising-id module of the EasyDeviceInfo library
 * (github.nisrulz.easydeviceinfo.ads.EasyAdsMod), which asks Google Play services for the
 * advertising id. Here there are no Play services: the id is a random UUID made once and kept in
 * the app's preferences, and limited ad tracking is off. As in the library, the answer comes back
 * later on the main thread.
 */
package github.nisrulz.easydeviceinfo.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class EasyAdsMod {
    private static final String PREF_NAME = "easydeviceinfo_ads";
    private static final String KEY_AD_ID = "ad_id";

    private final Context context;

    public EasyAdsMod(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void getAndroidAdId(final AdIdentifierCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_AD_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_AD_ID, id).apply();
        }
        final String adId = id;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(adId, false);
            }
        });
    }

    public interface AdIdentifierCallback {
        void onSuccess(String adIdentifier, boolean adDonotTrack);
    }
}
