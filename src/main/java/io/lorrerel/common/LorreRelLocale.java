package io.lorrerel.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The SDK's language. The chosen locale is kept in the device preferences, so it outlives
 * logout, and contexts are wrapped so that their resources use it. Until one is chosen the
 * system's locale applies.
 */
public class LorreRelLocale {
    private static final String PREF_NAME = "name_gamepotdevice";
    private static final String KEY_LANGUAGE = "key_locale_language";
    private static final String KEY_COUNTRY = "key_locale_country";

    /**
     * Wraps the base context of an activity in the chosen locale; attachBaseContext calls it
     * before anything else is set up. Without a chosen locale the base context is returned as is.
     */
    public static Context onAttach(Context base) {
        return getResource(base);
    }

    /**
     * Keeps the locale and returns the context in it.
     */
    public static Context setLocale(Context context, Locale locale) {
        LorreRelSharedPref.set(context, PREF_NAME, KEY_LANGUAGE, locale.getLanguage());
        LorreRelSharedPref.set(context, PREF_NAME, KEY_COUNTRY, locale.getCountry());
        return updateResources(context, locale);
    }

    /**
     * The chosen locale, or defaultLocale when none was chosen.
     */
    public static Locale getPersistedData(Context context, Locale defaultLocale) {
        String language = LorreRelSharedPref.get(context, PREF_NAME, KEY_LANGUAGE, "");
        if (TextUtils.isEmpty(language)) {
            return defaultLocale;
        }
        return new Locale(language, LorreRelSharedPref.get(context, PREF_NAME, KEY_COUNTRY, ""));
    }

    /**
     * A context whose resources use the chosen locale.
     */
    public static Context getResource(Context context) {
        Locale locale = getPersistedData(context, null);
        if (locale == null) {
            return context;
        }
        return updateResources(context, locale);
    }

    /**
     * The language sent to the server, for example "ko-KR", "zh-Hans" for zh-CN, or "ko" alone.
     */
    public static String getServerLanguage(Context context) {
        Locale locale = getPersistedData(context, Locale.getDefault());
        String language = locale.getLanguage();
        if (!TextUtils.isEmpty(locale.getCountry())) {
            language += "-" + locale.getCountry();
        }
        return LorreRelUtils.getLanguageCode(language);
    }

    /**
     * Before Android N the context's own resources are switched; from N on a new context is made
     * with the locale in its configuration.
     */
    private static Context updateResources(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.createConfigurationContext(configuration);
        }
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context;
    }
}
