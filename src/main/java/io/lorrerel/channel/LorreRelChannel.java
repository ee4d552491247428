package io.lorrerel.channel;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelCommonListener;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLog;
import io.lorrerel.common.LorreRelSharedPref;

import java.util.EnumMap;
import java.util.Map;

/**
 * Joins the login channels (sign-in providers) to the LorreRel member: a channel signs the user
 * in, and its account id is linked to a member on the game server. GUEST has no channel; it signs
 * in with the member id kept on the device.
 */
public class LorreRelChannel {

    /**
     * A login's request code is the channel type's ordinal plus this base.
     */
    public static final int REQUEST_CODE_BASE = 39720;

    /**
     * Error code when the type has no channel added, or a linking to remove is not found.
     */
    private static final int ERROR_NO_CHANNEL = 2001;
    private static final int ERROR_NOT_LINKED = 4003;

    private static final LorreRelChannel ourInstance = new LorreRelChannel();
    private final Map<LorreRelChannelType, LorreRelChannelInterface> channels = new EnumMap<>(LorreRelChannelType.class);

    public static LorreRelChannel getInstance() {
        return ourInstance;
    }

    private LorreRelChannel() {
    }

    /**
     * Registers the channel for the type and runs its doInit. A channel added again for the same
     * type replaces the former one.
     */
    public void addChannel(Activity activity, LorreRelChannelType type, @NonNull LorreRelChannelInterface channel) {
        LorreRelLog.d("addChannel - " + type);
        channels.put(type, channel);
        channel.doInit(activity);
    }

    /**
     * Signs in with the channel, then signs in the member linked to that account (a new member is
     * made and linked when there is none). GUEST signs in the device's guest member. The user info
     * carries the member's token.
     */
    public void login(final Activity activity, final LorreRelChannelType type, @NonNull final LorreRelChannelListener<LorreRelUserInfo> listener) {
        LorreRelLog.d("login - " + type);
        final String provider = getProvider(type);

        if (type == LorreRelChannelType.GUEST) {
            LorreRel.getInstance().doGuest(activity, provider, new LorreRelListener<String>() {
                @Override
                public void onSuccess(String memberId) {
                    LorreRelUserInfo user = new LorreRelUserInfo(memberId, "", "", "");
                    user.setToken(LorreRel.getInstance().getToken());
                    listener.onSuccess(user);
                }

                @Override
                public void onFailure(LorreRelError error) {
                    listener.onFailure(error);
                }
            });
            return;
        }

        signInChannel(activity, type, listener, new LorreRelListener<LorreRelUserInfo>() {
            @Override
            public void onSuccess(final LorreRelUserInfo user) {
                LorreRel.getInstance().doLinkingByUser(activity, user.getUserId(), provider, withToken(user, listener));
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Signs the member out on the server, then out of the channel of the last login.
     */
    public void logout(final Activity activity, @NonNull final LorreRelCommonListener listener) {
        // Read before the server logout, which removes the stored last login type.
        final LorreRelChannelType type = getLastLoginType();
        LorreRelLog.d("logout - " + type);

        LorreRel.getInstance().doLogout(getProvider(type), new LorreRelCommonListener() {
            @Override
            public void onSuccess() {
                signOutChannel(activity, type, listener);
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Deletes the member on the server, then unregisters it from the channel of the last login.
     * Deleting a guest also forgets the device's guest member.
     */
    public void deleteMember(final Activity activity, @NonNull final LorreRelCommonListener listener) {
        final LorreRelChannelType type = getLastLoginType();
        LorreRelLog.d("deleteMember - " + type);

        LorreRel.getInstance().doDeleteMember(getProvider(type), new LorreRelCommonListener() {
            @Override
            public void onSuccess() {
                LorreRelChannelInterface channel = null != type ? channels.get(type) : null;
                if (null != channel) channel.doUnregister(activity);
                listener.onSuccess();
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Signs in with the channel and links its account to the signed-in member.
     */
    public void createLinking(final Activity activity, final LorreRelChannelType type, @NonNull final LorreRelChannelListener<LorreRelUserInfo> listener) {
        LorreRelLog.d("createLinking - " + type);
        final String provider = getProvider(type);

        signInChannel(activity, type, listener, new LorreRelListener<LorreRelUserInfo>() {
            @Override
            public void onSuccess(final LorreRelUserInfo user) {
                LorreRel.getInstance().doCreateLinking(user.getUserId(), "", provider, withToken(user, listener));
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Removes the member's linking to the type's provider, then signs out of that channel.
     */
    public void deleteLinking(final Activity activity, final LorreRelChannelType type, @NonNull final LorreRelCommonListener listener) {
        LorreRelLog.d("deleteLinking - " + type);
        String linkingId = LorreRel.getInstance().doGetLinkedId(getProvider(type));
        if (TextUtils.isEmpty(linkingId)) {
            listener.onFailure(new LorreRelError(ERROR_NOT_LINKED, "not linked - " + getProvider(type)));
            return;
        }

        LorreRel.getInstance().doDeleteLinking(linkingId, new LorreRelListener<Object>() {
            @Override
            public void onSuccess(Object linkings) {
                signOutChannel(activity, type, listener);
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Whether the signed-in member is linked to the type's provider.
     */
    public boolean isLinked(LorreRelChannelType type) {
        return LorreRel.getInstance().doLinked(getProvider(type));
    }

    /**
     * The type of the last successful login, kept on the device; null when there is none (never
     * signed in, or signed out since).
     */
    @Nullable
    public LorreRelChannelType getLastLoginType() {
        String provider = LorreRelSharedPref.get(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", "key_lastlogintype", "");
        for (LorreRelChannelType type : LorreRelChannelType.values()) {
            if (getProvider(type).equals(provider)) return type;
        }
        return null;
    }

    /**
     * Opens the achievements screen of the GOOGLEPLAY channel.
     */
    public void showAchievement(Activity activity) {
        LorreRelLog.d("showAchievement");
        LorreRelChannelGPGInterface channel = getGPGChannel();
        if (null != channel) channel.doAchievement(activity);
    }

    /**
     * Unlocks an achievement through the GOOGLEPLAY channel.
     */
    public void unlockAchievement(Activity activity, String achievementId) {
        LorreRelLog.d("unlockAchievement - " + achievementId);
        LorreRelChannelGPGInterface channel = getGPGChannel();
        if (null != channel) channel.doAchievementUnlock(activity, achievementId);
    }

    /**
     * Offers the result to each channel until one takes it.
     *
     * @return true when a channel took it
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (LorreRelChannelInterface channel : channels.values()) {
            if (channel.doActivityResult(activity, requestCode, resultCode, data)) return true;
        }
        return false;
    }

    /**
     * Lets go of the channels; they must be added again before the next login.
     */
    public void onDestroy() {
        LorreRelLog.d("onDestroy");
        channels.clear();
    }

    /**
     * Runs the channel's sign-in, then reads its account. Cancel and failure go to the listener.
     */
    private void signInChannel(final Activity activity, final LorreRelChannelType type, final LorreRelChannelListener<LorreRelUserInfo> listener,
                               final LorreRelListener<LorreRelUserInfo> accountListener) {
        final LorreRelChannelInterface channel = channels.get(type);
        if (null == channel) {
            LorreRelLog.w("channel was not added - " + type);
            listener.onFailure(new LorreRelError(ERROR_NO_CHANNEL, "channel was not added - " + type));
            return;
        }

        channel.doLogin(activity, type.ordinal() + REQUEST_CODE_BASE, new LorreRelChannelListener<String>() {
            @Override
            public void onSuccess(String result) {
                channel.doLocalUser(activity, accountListener);
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    /**
     * Signs out of the type's channel, if one was added, then answers the listener.
     */
    private void signOutChannel(Activity activity, @Nullable LorreRelChannelType type, final LorreRelCommonListener listener) {
        LorreRelChannelInterface channel = null != type ? channels.get(type) : null;
        if (null == channel) {
            listener.onSuccess();
            return;
        }
        channel.doLogout(activity, new LorreRelListener<String>() {
            @Override
            public void onSuccess(String result) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Once the member is signed in, answers the user info with the member's token.
     */
    private static LorreRelListener<String> withToken(final LorreRelUserInfo user, final LorreRelChannelListener<LorreRelUserInfo> listener) {
        return new LorreRelListener<String>() {
            @Override
            public void onSuccess(String result) {
                user.setToken(LorreRel.getInstance().getToken());
                listener.onSuccess(user);
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        };
    }

    private LorreRelChannelGPGInterface getGPGChannel() {
        LorreRelChannelInterface channel = channels.get(LorreRelChannelType.GOOGLEPLAY);
        if (channel instanceof LorreRelChannelGPGInterface) return (LorreRelChannelGPGInterface) channel;
        LorreRelLog.w("GOOGLEPLAY channel was not added");
        return null;
    }

    /**
     * The provider name of a type, as the server and the stored last login type know it; "" for
     * none.
     */
    private static String getProvider(@Nullable LorreRelChannelType type) {
        return null != type ? type.name().toLowerCase() : "";
    }
}
