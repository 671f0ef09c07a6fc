package com.alvolor.shared.helpers.mediaEncoder;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the screen and audio encoders: one MediaCodec whose output a thread of its own hands to
 * the muxer, from startRecording until the end of stream after stopRecording.
 */
public abstract class MediaEncoder implements Runnable {
    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected static final long TIMEOUT_USEC = 10000;
    private static final int END_OF_STREAM_TRIES = 20;

    protected final MediaMuxerWrapper muxer;
    protected final MediaEncoderListener listener;
    protected MediaCodec codec;
    private volatile boolean requestStop;
    private int trackIndex = -1;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        this.muxer = muxer;
        this.listener = listener;
        muxer.addEncoder(this);
    }

    /** Creates and starts the codec and its input. */
    abstract void prepare() throws IOException;

    /** Feeds the codec one round of input; the screen encoder's input comes through its surface. */
    protected void encodeInput() {}

    protected abstract void signalEndOfInput();

    void startRecording() {
        requestStop = false;
        new Thread(this, getClass().getSimpleName()).start();
    }

    void stopRecording() {
        requestStop = true;
    }

    @Override
    public void run() {
        try {
            while (!requestStop) {
                encodeInput();
                drain(false);
            }
            signalEndOfInput();
            drain(true);
        } catch (RuntimeException e) {
            Log.w("MediaEncoder", "encoding ended: " + e);
        } finally {
            release();
            listener.onStopped(this);
            muxer.encoderStopped();
        }
    }

    /**
     * Hands every output buffer ready to the muxer. At the end it waits for the end-of-stream
     * buffer, for a bounded time since a codec may never send one.
     */
    private void drain(boolean endOfStream) {
        int idleTries = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++idleTries > END_OF_STREAM_TRIES) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Codec-specific data already travels in the output format given to addTrack.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                        && bufferInfo.size > 0 && trackIndex >= 0 && data != null) {
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    protected void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                Log.w("MediaEncoder", "codec stop: " + e);
            }
            codec.release();
            codec = null;
        }
    }
}
