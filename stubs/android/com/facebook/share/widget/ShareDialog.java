/*
 * Stand-in for the Facebook SDK's ShareDialog. The share screen is another app: show() starts it
 * for a result (action ACTION_SHARE, request code REQUEST_CODE), and the CallbackManager turns
 * that result into the registered callback. Content with a photo that holds no image fails at
 * once with onError, as the SDK refuses it.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    public static final int REQUEST_CODE = 0xface;

    public enum Mode {
        NATIVE
    }

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == SharePhotoContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.register(REQUEST_CODE, callback);
    }

    public void show(SharePhotoContent content, Mode mode) {
        for (SharePhoto photo : content.getPhotos()) {
            if (photo.getBitmap() == null) {
                if (callback != null) {
                    callback.onError(new FacebookException("the photo holds no image"));
                }
                return;
            }
        }
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra("photos", content.getPhotos().size());
        intent.putExtra("mode", mode.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
