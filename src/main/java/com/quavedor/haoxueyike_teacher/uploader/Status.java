/*
 * Outcome of a single upload or of a whole batch.
 */
package com.quavedor.haoxueyike_teacher.uploader;

public enum Status {
    FAILURE,
    SUCCESS
}
