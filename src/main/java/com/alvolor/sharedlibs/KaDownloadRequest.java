/*
 * Downloads one URL with an HTTP GET, writes the body to a temporary file on a shared background
 * thread, and can unzip it into the destination file's parent folder. start() issues the request;
 * a transport failure goes to the listener's onFail, while a successful response goes to
 * writeDownloadedBytes, whose outcome reaches onWriteFinished through setState. Set the listener
 * and the unzip flag before start(), because both are read only when the response arrives or the
 * write finishes.
 */
package com.alvolor.sharedlibs;

import com.alvolor.sharedlibs.oldNetworking.KaHttpRequestLoopJ;
import com.alvolor.sharedlibs.utils.KaHandlerThread;

import java.io.File;

public class KaDownloadRequest {

    /**
     * Shared by every instance and created lazily by the first constructor call; file writes and
     * unzips are posted to it rather than run in the response callback.
     */
    private static KaHandlerThread handlerThread;
    /**
     * Stays null until setState records a write outcome; Idle and Running are never assigned in
     * this class.
     */
    private KaDownloadRequestState state;
    private String url;
    private File destinationFile;
    private File downloadFile;
    private boolean willUnzip;
    private KaFileManager fileManager = new KaFileManager();
    private KaDownloadRequestResultListener resultListener;

    public enum KaDownloadRequestState {
        Idle,
        Running,
        DownloadOK,
        DownloadFailed,
        WriteFailed,
        ZipFailed
    }

    public interface KaDownloadRequestResultListener {
        void onFail(int statusCode, KaDownloadRequestState state);
        void onWriteFinished(KaDownloadRequestState state);
    }

    public KaDownloadRequest(String aUrl,
                             File aDestFileName,
                             File aTempFileName){

        if (handlerThread == null){
            handlerThread = new KaHandlerThread("KaDownloadRequestThread");
        }

        url = aUrl;
        destinationFile = aDestFileName;
        downloadFile = aTempFileName;
    }

    /**
     * Every write outcome, success or failure, is reported through onWriteFinished; onFail is used
     * only for unsuccessful HTTP responses in start().
     */
    private void setState(KaDownloadRequestState aState){
        state = aState;
        if (resultListener != null){
            resultListener.onWriteFinished(aState);
        }

    }

    private void writeDownloadedBytes(final byte[] bytes){
        handlerThread.doRunnable(new Runnable() {
            @Override
            public void run() {

                // A successful response with a null or empty body counts as DownloadFailed and is
                // reported through onWriteFinished, not onFail.
                if (bytes != null && bytes.length > 0){

                    boolean isWritten = fileManager.write(bytes,
                            downloadFile);

                    if (isWritten){
                        if (willUnzip){
                            // Unzipping
                            String zipPath = downloadFile.getAbsolutePath();
                            String destPath = destinationFile.getParentFile().getAbsolutePath();

                            // The archive unpacks next to the destination file, into its parent
                            // directory; passing true deletes the downloaded archive once
                            // decompression has finished.
                            boolean isUnzipped = ZipArchiveDecompressManager.getSharedInstance().decompress(zipPath,
                                    destPath,
                                    true);

                            if (isUnzipped){
                                // UNZIP OK
                                setState(KaDownloadRequestState.DownloadOK);
                            } else {
                                // UNZIP FAILED
                                setState(KaDownloadRequestState.ZipFailed);
                            }

                        } else {
                            // DOWNLOAD OK
                            setState(KaDownloadRequestState.DownloadOK);
                        }

                    } else {
                        // ERROR
                        setState(KaDownloadRequestState.WriteFailed);
                    }
                } else {

                    // Nothing was downloaded
                    setState(KaDownloadRequestState.DownloadFailed);
                }
            }
        });
    }

    // Getters

    public KaDownloadRequestState getState(){
        return this.state;
    }

    public boolean isWillUnzip(){
        return this.willUnzip;
    }

    // Setters

    public void setDownloadRequestListener(KaDownloadRequestResultListener aDownloadRequestResultListener){
        resultListener = aDownloadRequestResultListener;
    }

    public void setWillUnzip(boolean aWillUnzip){
        willUnzip = aWillUnzip;
    }

    public void start() {

        KaHttpRequestLoopJ.get(url, false, null, new KaHttpRequestLoopJ.KaHttpRequestByteResponseHandler() {
            @Override
            public void onHttpRequestComplete(boolean success, int statusCode, byte[] body, Object responseObject) {

                if (success) {

                    // Write file
                    writeDownloadedBytes(body);
                } else if (resultListener != null) {

                    // statusCode comes straight from the HTTP layer, and the state passed here is
                    // always DownloadFailed.
                    resultListener.onFail(statusCode, KaDownloadRequestState.DownloadFailed);
                }
            }
        });

    }
}
