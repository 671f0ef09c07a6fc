/*
 * Names the stage an upload result reports to UploadProgressCallback: uploading, server processing
 * or completed.
 */
package com.alvolor.helpchatter;

public enum UploadStage {
    UPLOADING, SERVER_PROCESSING, COMPLETED
}
