/*
 * Stand-in for Google Play services' OnSuccessListener (com.google.android.gms.tasks), which is
 * not served here: the success callback of a Task.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
