/*
 * Receives upload progress as display text together with its UploadStage.
 */
package com.alvolor.helpchatter;

public interface UploadProgressCallback {
    boolean isEnabled();
    void onResult(String progressText, UploadStage stage);
}
