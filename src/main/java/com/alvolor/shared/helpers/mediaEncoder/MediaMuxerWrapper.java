package com.alvolor.shared.helpers.mediaEncoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import dev.norvanex.app.AppActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the screen and audio tracks into one MP4 in the cache folder, which becomes
 * AppActivity.sCacheRecordFile for sharing and saving. The muxer starts once every prepared
 * encoder has added its track; samples made while paused are dropped and the paused time is cut
 * out of the timeline.
 */
public class MediaMuxerWrapper {
    private static final String TAG = "MediaMuxerWrapper";

    private final MediaMuxer mediaMuxer;
    private MediaEncoder screenEncoder;
    private MediaEncoder audioEncoder;
    private int encoderCount;
    private int trackCount;
    private int runningEncoders;
    private boolean started;

    private long startNs;
    private long stopNs;
    private long pauseStartNs;
    private long pausedTotalNs;
    private volatile boolean paused;
    private final long[] lastTimeUs = new long[2];

    public MediaMuxerWrapper(Context context, String ext) throws IOException {
        File file = new File(context.getCacheDir(), "recording" + ext);
        mediaMuxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        AppActivity.sCacheRecordFile = file;
    }

    void addEncoder(MediaEncoder encoder) {
        if (encoder instanceof MediaScreenEncoder) {
            screenEncoder = encoder;
        } else {
            audioEncoder = encoder;
        }
    }

    /** The screen is required; without a usable audio source the video is recorded silent. */
    public void prepare() throws IOException {
        if (screenEncoder == null) throw new IOException("no screen encoder");
        screenEncoder.prepare();
        encoderCount = 1;
        if (audioEncoder != null) {
            try {
                audioEncoder.prepare();
                encoderCount++;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "recording without audio: " + e);
                audioEncoder = null;
            }
        }
    }

    public synchronized void startRecording() {
        startNs = System.nanoTime();
        runningEncoders = encoderCount;
        screenEncoder.startRecording();
        if (audioEncoder != null) audioEncoder.startRecording();
    }

    public synchronized void stopRecording() {
        if (stopNs == 0 && startNs != 0) stopNs = paused ? pauseStartNs : System.nanoTime();
        screenEncoder.stopRecording();
        if (audioEncoder != null) audioEncoder.stopRecording();
    }

    public synchronized void pauseRecording() {
        if (paused) return;
        paused = true;
        pauseStartNs = System.nanoTime();
    }

    public synchronized void resumeRecording() {
        if (!paused) return;
        paused = false;
        pausedTotalNs += System.nanoTime() - pauseStartNs;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Recorded time without the pauses, frozen once recording stops. */
    public synchronized int getRecordDurationInSec() {
        if (startNs == 0) return 0;
        long end = stopNs != 0 ? stopNs : paused ? pauseStartNs : System.nanoTime();
        return (int) ((end - startNs - pausedTotalNs) / 1000000000L);
    }

    synchronized int addTrack(MediaFormat format) {
        int track = mediaMuxer.addTrack(format);
        if (++trackCount == encoderCount) {
            mediaMuxer.start();
            started = true;
        }
        return track;
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!started || paused) return;
        long timeUs = info.presentationTimeUs - pausedTotalNs / 1000;
        // The muxer needs each track's times to grow.
        if (timeUs <= lastTimeUs[track]) timeUs = lastTimeUs[track] + 1;
        lastTimeUs[track] = timeUs;
        info.presentationTimeUs = timeUs;
        mediaMuxer.writeSampleData(track, data, info);
    }

    /** The file is finished when the last encoder has drained. */
    synchronized void encoderStopped() {
        if (--runningEncoders > 0) return;
        try {
            if (started) mediaMuxer.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "muxer stop: " + e);
        }
        mediaMuxer.release();
        started = false;
    }
}
