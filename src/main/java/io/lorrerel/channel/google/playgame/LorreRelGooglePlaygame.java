/*
 * Connects the channel interface to Google Sign-In, using the Games sign-in options, and to the
 * Play Games achievements and leaderboards clients. doInit builds the sign-in client that doLogin,
 * doLogout and doUnregister use. doLogin starts the sign-in screen and keeps the listener, and the
 * host activity's result comes back through doActivityResult, which reports to that listener. The
 * local-user, validity, achievement and leaderboard calls read the cached last signed-in account.
 * The achievement and leaderboard calls make no request and notify no one when that account is
 * absent or the activity is null.
 */
package io.lorrerel.channel.google.playgame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.channel.LorreRelChannelGPGInterface;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.channel.LorreRelUserInfo;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LorreRelGooglePlaygame implements LorreRelChannelGPGInterface {
    /**
     * Request code for the achievements and leaderboards screens; doActivityResult acts only on
     * the login request code and does not process their results.
     */
    private static final int REQUEST_CODE_NOTUSE = 9917;

    /**
     * Created by doInit and null until then, so doLogin, doLogout and doUnregister need doInit to
     * have run first.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set by doLogin and read by doActivityResult; it keeps only the latest listener, so a second
     * doLogin before a result arrives replaces the first one.
     */
    private LorreRelChannelListener mLoginListener;
    /**
     * Stored only to launch the sign-in activity; doActivityResult matches against the
     * channel-derived code, not this value.
     */
    private int mRequestCode;

    /**
     * Reads the version string from resources through LorreRel's application context, so that
     * context must be available when this object is constructed.
     */
    public LorreRelGooglePlaygame() {
        String version = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_channelgoogleplaygame_version);
        Log.i("version", "LorreRelGooglePlaygame : " + version);
    }

    /**
     * Asks for the account id and email on top of the Games defaults, so doLocalUser can fill
     * both; calling it again replaces the client.
     */
    @Override
    public void doInit(Activity activity) {
        LorreRelLog.d("doInit");
        // Create the client used to sign in.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestId().requestEmail().build());
    }

    /**
     * The result arrives later through the host activity's onActivityResult, which must forward to
     * doActivityResult for this listener to be called.
     */
    @Override
    public void doLogin(Activity activity, int requestCode, @NonNull LorreRelChannelListener loginListener) {
        LorreRelLog.d("doLogin - " + requestCode);
        mRequestCode = requestCode;
        mLoginListener = loginListener;
        activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), mRequestCode);
    }

    @Override
    public void doLocalUser(Activity activity, @NonNull LorreRelListener listener) {
        LorreRelLog.d("doLocalUser");
        // Returns with no callback at all when listener is null, despite the annotation.
        if (null == listener) return;

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            Uri profileUri = account.getPhotoUrl();
            // A missing photo becomes an empty string rather than null; id, display name and email
            // are passed on exactly as the account returns them.
            LorreRelUserInfo user = new LorreRelUserInfo(account.getId(), account.getDisplayName(), profileUri != null ? profileUri.toString() : "", account.getEmail());
            listener.onSuccess(user);
        } else {
            listener.onFailure(new LorreRelError(2000, "not logined. Did you call login api?"));
        }
    }

    /**
     * signOut returns a Task that is not awaited, so the listener gets success before sign-out
     * finishes, and even if it later fails.
     */
    @Override
    public void doLogout(Activity activity, LorreRelListener listener) {
        LorreRelLog.d("doLogout");
        mGoogleSignInClient.signOut();
        if (null != listener) listener.onSuccess("");
    }

    /**
     * Same sign-out as doLogout, but without any callback.
     */
    @Override
    public void doUnregister(Activity activity) {
        LorreRelLog.d("doUnregister");
        mGoogleSignInClient.signOut();
    }

    /**
     * True whenever a cached account exists; nothing here checks that account's scopes or token.
     */
    @Override
    public boolean doValidLogin(Activity activity) {
        LorreRelLog.d("doValidLogin");
        return (GoogleSignIn.getLastSignedInAccount(activity) != null);
    }

    /**
     * Returns false for any other request code so the caller can route the result elsewhere, and
     * true once a login result is handled. Example: with a base of 100 and an ordinal of 3, only
     * request code 103 is consumed.
     */
    @Override
    public boolean doActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LorreRelLog.d("onActivityResult - requestCode : " + requestCode + ", resultCode : " + resultCode);
        // Login requests use the channel ordinal offset by a fixed base code.
        if (requestCode != LorreRelChannelType.GOOGLEPLAY.ordinal() + LorreRelChannel.REQUEST_CODE_BASE)
            return false;

        // A canceled result goes to onCancel without reading data.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (null != mLoginListener) mLoginListener.onCancel();
        } else {
            // getResult throws ApiException when sign-in failed; the catch below turns its status
            // code into the failure message as text.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (null != mLoginListener) {
                    if (null != account) {
                        LorreRelLog.v("account - " + account.getId());
                        LorreRelLog.v("account - " + account.getEmail());
                        // Success carries only an empty string; callers fetch profile details
                        // afterward through doLocalUser.
                        mLoginListener.onSuccess("");
                    } else {
                        LorreRelLog.d("account is null");
                        mLoginListener.onFailure(new LorreRelError(2003, "account is null"));
                    }
                } else {
                    LorreRelLog.d("login successful but did not set mLoginLister. so event was ignored!");
                }
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                if (null != mLoginListener)
                    mLoginListener.onFailure(new LorreRelError(2003, "" + e.getStatusCode()));
            }
        }
        return true;
    }

    /**
     * The listener hears back only from the async success or failure paths or from a synchronous
     * exception; with a null activity or no signed-in account it is never called. load(false) lets
     * the client answer from cached data instead of forcing a server fetch.
     */
    @Override
    public void doLoadAchievements(Activity activity, final LorreRelChannelListener listener) {
        LorreRelLog.v("loadAchievements");
        if (null != activity) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                if (account != null)
                    Games.getAchievementsClient(activity, account)
                            .load(false)
                            .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                                @Override
                                public void onSuccess(AnnotatedData<AchievementBuffer> data) {
                                    JSONObject json = new JSONObject();
                                    AchievementBuffer buf = data.get();
                                    // A null buffer gives zero iterations and an empty JSON
                                    // object.
                                    int bufSize = null != buf ? buf.getCount() : 0;
                                    LorreRelLog.d("bufSize - " + bufSize);

                                    for (int i = 0; i < bufSize; i++) {
                                        Achievement a = buf.get(i);
                                        LorreRelLog.d("ach - " + a.getAchievementId());
                                        String id = a.getAchievementId();
                                        boolean unlocked = a.getState() == Achievement.STATE_UNLOCKED;
                                        LorreRelLog.d("id = " + id + ", unlocked = " + unlocked + ", status = " + a.getState());
                                        // Only unlocked achievements are put, each mapped to true,
                                        // so locked ones are absent rather than false. Example:
                                        // three achievements with two unlocked give a two-entry
                                        // object, both values true.
                                        if(unlocked) {
                                            try {
                                                json.put(id, unlocked);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Releasing frees the buffer's data, so every entry must be
                                    // read before this line.
                                    if (null != buf) buf.release();
                                    // Success is delivered even when nothing was unlocked, as an
                                    // empty JSON object.
                                    if (null != listener) listener.onSuccess(json);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // The exception message becomes the error text and may be
                                    // null.
                                    if (null != listener)
                                        listener.onFailure(new LorreRelError(2010, e.getMessage()));
                                }
                            });
            } catch (Exception e) {
                LorreRelLog.e("doLoadAchievements exception", e);
                if (null != listener)
                    listener.onFailure(new LorreRelError(2010, "something wrong!"));
            }
        }
    }

    /**
     * Fetches the built-in achievements screen intent and starts it; failures are only logged and
     * never reported to the caller.
     */
    @Override
    public void doAchievement(final Activity activity) {
        LorreRelLog.d("doAcheivementList");
        if (null != activity) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                if (account != null)
                    Games.getAchievementsClient(activity, account)
                            .getAchievementsIntent()
                            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                @Override
                                public void onSuccess(Intent intent) {
                                    activity.startActivityForResult(intent, REQUEST_CODE_NOTUSE);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    LorreRelLog.e("showAchievement onFailure", e);
                                }
                            });
            } catch (Exception e) {
                LorreRelLog.e("doAchievement exception", e);
            }
        }
    }

    /**
     * No result is reported back; null or empty IDs are skipped before any client is created.
     */
    @Override
    public void doAchievementUnlock(Activity activity, String achievementID) {
        LorreRelLog.v("achievementUnlock - "+achievementID);
        if (null != activity) {
            try {
                if (!TextUtils.isEmpty(achievementID)) {
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                    if (account != null)
                        Games.getAchievementsClient(activity, account)
                                .unlock(achievementID);
                }
            } catch (Exception e) {
                LorreRelLog.e("doAchievementUnlock exception", e);
            }
        }
    }

    /**
     * numSteps is passed on unchecked, and no result is reported back to the caller.
     */
    @Override
    public void doAchievementIncrement(Activity activity, String achievementID, int numSteps) {
        LorreRelLog.v("showLeaderBoard - "+achievementID+", "+numSteps);
        if (null != activity) {
            try {
                if (!TextUtils.isEmpty(achievementID)) {
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                    if (account!=null)
                        Games.getAchievementsClient(activity, account)
                                .increment(achievementID, numSteps);
                }
            } catch (Exception e) {
                LorreRelLog.e("doAchievementIncrement exception", e);
            }
        }
    }

    /**
     * Shows the all-leaderboards screen in the same way doAchievement shows achievements, with
     * failures only logged.
     */
    @Override
    public void doLeaderboard(final Activity activity) {
        LorreRelLog.v("showLeaderBoard");
        if (null != activity) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                if (account != null)
                    Games.getLeaderboardsClient(activity, account)
                            .getAllLeaderboardsIntent()
                            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                @Override
                                public void onSuccess(Intent intent) {
                                    activity.startActivityForResult(intent, REQUEST_CODE_NOTUSE);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    LorreRelLog.e("showLeaderBoard onFailure", e);
                                }
                            });
            } catch (Exception e) {
                LorreRelLog.e("doLeaderboard exception", e);
            }
        }
    }

    /**
     * Unlike the achievement calls, leaderboardID is not checked for emptiness; the int score is
     * widened to the long that submitScore takes.
     */
    @Override
    public void doLeaderboardSubmitScore(Activity activity, String leaderboardID, int score) {
        LorreRelLog.v("leaderboardSubmitScore - "+leaderboardID+", "+score);
        if (null != activity) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                if (account!=null)
                    Games.getLeaderboardsClient(activity, account)
                            .submitScore(leaderboardID, score);
            } catch (Exception e) {
                LorreRelLog.e("doLeaderboardSubmitScore exception", e);
            }
        }
    }
}
