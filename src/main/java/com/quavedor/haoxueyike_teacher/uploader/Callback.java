/*
 * Receives a batch's overall status once every task in it has reported.
 */
package com.quavedor.haoxueyike_teacher.uploader;

public interface Callback {
    void onComplete(Status status, String result);
}
