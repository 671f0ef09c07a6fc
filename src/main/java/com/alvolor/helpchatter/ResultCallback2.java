package com.alvolor.helpchatter;

/**
 * Callback pairing a result path with its UploadStage, plus an enabled check.
 */
public interface ResultCallback2 {
    boolean isEnabled();
    void onResult(String path, UploadStage stage);
}
