/*
 * Stand-in for Google Play services' OnFailureListener (com.google.android.gms.tasks), which is
 * not served here: the failure callback of a Task.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
