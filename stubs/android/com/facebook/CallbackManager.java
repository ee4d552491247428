/*
 * Stand-in for the Facebook SDK's CallbackManager: it keeps the callback registered for each
 * request code and turns the share screen's activity result into onSuccess (RESULT_OK), onError
 * (RESULT_OK with an "error" extra) or onCancel (any other result code).
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.facebook.share.Sharer;

public class CallbackManager {
    private final SparseArray<FacebookCallback<Sharer.Result>> callbacks = new SparseArray<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void register(int requestCode, FacebookCallback<Sharer.Result> callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Sharer.Result> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra("error");
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else if (error != null) {
            callback.onError(new FacebookException(error));
        } else {
            callback.onSuccess(new Sharer.Result());
        }
        return true;
    }
}
