/*
 * Static helpers with no shared state: null checks, Base64 text encoding and decoding with the ID
 * parsing built on it, probes for connectivity, permissions, classes and packages, language-code
 * normalisation, resource lookups, a main-thread assertion and a hash of the app's signing
 * certificate. Many of them catch failures and return a fallback value ("", -1 or false) instead
 * of throwing, so callers must check for those values.
 */
package io.lorrerel.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LorreRelUtils {
    /**
     * Returns obj itself so the check can wrap an expression inline; only a null obj throws, and
     * the message becomes the exception text.
     */
    @Nonnull
    public static <T> T checkNotNull(T obj, @Nullable Object errorMessage) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(errorMessage));  // deal with "null"
        } else {
            return obj;
        }
    }

    /**
     * Same check with no message, for call sites with nothing to add.
     */
    @Nonnull
    public static <T> T checkNotNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        } else {
            return obj;
        }
    }

    /**
     * Base64-decodes id and returns the text between the first and second colon, so a decoded
     * "Node:42" gives "42" and "A:B:C" gives "B". With no colon, index 1 is out of range, the
     * error is logged and the whole decoded string is returned. Undecodable input reaches here as
     * "" and comes back as "".
     */
    public static String getGraphQLId(String id){
        String strDecode = LorreRelUtils.decode(id);
        try{
            String[] result = strDecode.split(":");

            return result[1];
        }catch(Exception e){
            e.printStackTrace();
            LorreRelLog.e("id is wrong!");
        }
        return strDecode;
    }

    /**
     * Wraps Base64.encodeToString with caller-chosen flags; any exception yields "" rather than
     * propagating.
     */
    public static String encode(byte[] data, int flags){
        String base64 = "";
        try{
            base64 = Base64.encodeToString(data, flags);
        }catch(Exception e){
            e.printStackTrace();
        }
        return base64;
    }

    /**
     * Encodes the UTF-8 bytes of strData with Base64.DEFAULT, which wraps lines and appends a
     * newline; a null strData fails inside the try and returns "".
     */
    public static String encode(String strData){
        String base64 = "";
        try{
            byte[] data = strData.getBytes("UTF-8");
            base64 = Base64.encodeToString(data, Base64.DEFAULT);
        }catch(Exception e){
            e.printStackTrace();
        }
        return base64;
    }

    /**
     * Inverse of encode(String), from Base64 text to a UTF-8 string. Malformed Base64 makes
     * Base64.decode throw IllegalArgumentException, which is caught, so callers get "" for both
     * empty and bad input.
     */
    public static String decode(String strData){
        String result = "";
        try{
            byte[] data = Base64.decode(strData, Base64.DEFAULT);
            result = new String(data, "UTF-8");
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True when an active network exists and is connected or still connecting;
     * getActiveNetworkInfo returns null when there is no network, which gives false.
     */
    public static boolean isConnectivity(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();

    }

    /**
     * checkCallingOrSelfPermission also answers for a process calling in over IPC, so during a
     * binder call the result reflects that caller as well as this app.
     */
    public static boolean hasPermission(Context context, String permission) {
        int res = context.checkCallingOrSelfPermission(permission);
        if (res == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Splits the tag on "-". Two parts: "zh-CN" becomes "zh-Hans", any other Chinese region such
     * as "zh-TW" becomes "zh-Hant", and other pairs keep both parts, so "pt-BR" stays "pt-BR". One
     * part passes through, except that "iw" becomes "he" and "id" becomes "in". Three or more
     * parts, such as "zh-Hant-TW", fall back to "en" from Locale.ENGLISH. An empty string splits
     * into one empty part and returns "".
     */
    public static String getLanguageCode(String language){

        LorreRelLog.v("getLanguageCode - " + language);

        String code ="";
        Locale en = Locale.ENGLISH;
        String defaultLang = en.getLanguage();
        code = defaultLang;
        String[] codes = language.split("-");
        if( codes != null) {
            if (codes.length == 2) {
                String lang = codes[0];
                if(lang.equalsIgnoreCase("zh")){
                    if(codes[1].equalsIgnoreCase("CN")){
                        lang = lang+"-"+"Hans";
                    }else{
                        lang = lang+"-"+"Hant";
                    }
                }else {
                    lang = lang+"-"+codes[1];
                }
                code = lang;
            } else if (codes.length == 1) {
                code = codes[0];
               if(code.equalsIgnoreCase("iw"))
                   code = "he";
               else if (code.equalsIgnoreCase("id"))
                   code = "in";
            } else {
                LorreRelLog.d("set to default");
            }
        }else {
            LorreRelLog.d("set to default");
        }
        LorreRelLog.d("result language code = "+code);
        return code;
    }

    /**
     * Class.forName also initialises the class when it is found, so its static initialisers run as
     * a side effect of this check.
     */
    public static boolean hasClass(String className){
        try{
            Class.forName(className);
            return true;
        }catch (ClassNotFoundException e){
            return false;
        }
    }

    /**
     * Flags 0 asks only for basic package info; NameNotFoundException is the only failure turned
     * into false.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Resolves the string through the Context that LorreRelLocale.getResource returns rather than
     * through context itself; a null context gives "" instead of throwing.
     */
    public static String getStringByRes(Context context, int resId){
        String result = "";
        if(context != null){
            result = LorreRelLocale.getResource(context).getResources().getString(resId);
        }
        LorreRelLog.d("result - " + result);
        return result;
    }

    /**
     * getIdentifier itself returns 0 when nothing matches, and -1 only comes back when the lookup
     * throws, so callers may see either value for a missing resource.
     */
    public static int getResourceId(Context context, String pVariableName, String pResourceType, String pPackageName)
    {
        try {
            return context.getResources().getIdentifier(pVariableName, pResourceType, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Throws unless called on the main thread; on a thread without a Looper, myLooper() is null
     * and the comparison fails, so it throws there too.
     */
    public static void runningOnUiThread() {
        if(!Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new IllegalThreadStateException("This method should be called from the UI thread");
        }
    }

    /**
     * Returns the Base64 of the SHA-1 digest of the app's first signing certificate, ending with
     * the newline that Base64.DEFAULT adds. A null context or package manager, an unknown package,
     * no signatures, a missing algorithm or any other exception each return "", a value a real
     * digest never produces.
     */
    public static String getApplicationSignature(Context context) {
        if(context==null)
            return "";

        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null)
                return "";

            String packageName = context.getPackageName();

            PackageInfo packageInfo = null;
            try {
                 packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {

                return "";
            }

            if (packageInfo == null
                    || packageInfo.signatures == null
                    || packageInfo.signatures.length == 0)
                return "";

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {

                return "";
            }

            // Only signatures[0] is hashed, so any further certificates do not affect the result.
            md.update(packageInfo.signatures[0].toByteArray());

            return Base64.encodeToString(md.digest(), Base64.DEFAULT);

        }catch(Exception e){
            return "";
        }
    }
}
