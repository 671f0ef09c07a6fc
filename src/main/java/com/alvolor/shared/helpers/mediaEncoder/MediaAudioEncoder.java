/*
 * Records the game's sound to AAC-LC at 64 kbit/s: 16-bit mono PCM at 44.1 kHz from app playback
 * (game, media and unknown usages, Android 10 and up) and, when enabled, from the microphone.
 * prepare builds the sources and the codec, starts them and reports to the listener. The base
 * class thread then calls encodeInput each round: one frame from each source is added together
 * sample by sample and queued. release stops both recorders before the base class frees the codec.
 */
package com.alvolor.shared.helpers.mediaEncoder;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * AAC encoder for the game's sound, captured from playback (Android 10+), with the microphone
 * mixed in when it is enabled.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int SAMPLES_PER_FRAME = 1024;

    private final MediaProjection mediaProjection;
    private final boolean micEnabled;
    private AudioRecord gameAudio;
    private AudioRecord micAudio;
    private final short[] gameSamples = new short[SAMPLES_PER_FRAME];
    private final short[] micSamples = new short[SAMPLES_PER_FRAME];

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener,
                             MediaProjection mediaProjection, boolean micEnabled) {
        super(muxer, listener);
        this.mediaProjection = mediaProjection;
        this.micEnabled = micEnabled;
    }

    @SuppressLint("MissingPermission")
    @Override
    void prepare() throws IOException {
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();
        // At least 1024 samples × 2 bytes × 4 = 8192 bytes, or the platform minimum when that is
        // larger.
        int bufferSize = Math.max(SAMPLES_PER_FRAME * 2 * 4, AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // If playback capture throws, or the device is below Android 10, gameAudio stays null
            // and only the microphone can be recorded.
            try {
                AudioPlaybackCaptureConfiguration config =
                        new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                                .build();
                gameAudio = new AudioRecord.Builder()
                        .setAudioPlaybackCaptureConfig(config)
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(bufferSize)
                        .build();
            } catch (RuntimeException e) {
                Log.w("MediaAudioEncoder", "no game audio: " + e);
            }
        }
        if (micEnabled) {
            micAudio = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
        // With neither source this throws. MediaMuxerWrapper.prepare catches it and records the
        // video without sound.
        if (gameAudio == null && micAudio == null) throw new IOException("no audio source");

        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        // The codec field belongs to the base class, which drains its output and releases it.
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // Recording starts only after the codec is configured and running.
        if (gameAudio != null) gameAudio.startRecording();
        if (micAudio != null) micAudio.startRecording();
        listener.onPrepared(this);
    }

    /** Reads one frame from each source, adds them (clipped to 16 bits) and queues it. */
    @Override
    protected void encodeInput() {
        int index = codec.dequeueInputBuffer(TIMEOUT_USEC);
        // When no input buffer frees up within TIMEOUT_USEC this round is skipped, and the base
        // loop calls again.
        if (index < 0) return;
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        // The frame is limited to what the buffer holds; a 1024-byte buffer takes 512 samples.
        int frame = Math.min(SAMPLES_PER_FRAME, buffer.remaining() / 2);
        // The timestamp is taken in microseconds before the blocking reads.
        long timeUs = System.nanoTime() / 1000;
        // A negative read result, an error code, counts as zero samples.
        int gameCount = gameAudio == null ? 0 : Math.max(0, gameAudio.read(gameSamples, 0, frame));
        int micCount = micAudio == null ? 0 : Math.max(0, micAudio.read(micSamples, 0, frame));
        // The shorter source is padded with silence: 1024 game samples and 800 mic samples give
        // 1024, the last 224 from the game alone.
        int count = Math.max(gameCount, micCount);
        // Samples are written low byte first.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            int sample = (i < gameCount ? gameSamples[i] : 0) + (i < micCount ? micSamples[i] : 0);
            // Sums are clipped to 16 bits: 30000 + 10000 = 40000 is written as 32767.
            buffer.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
        }
        // The length is count × 2 bytes; when both reads give nothing, an empty buffer is still
        // queued.
        codec.queueInputBuffer(index, 0, count * 2, timeUs, 0);
    }

    @Override
    protected void signalEndOfInput() {
        int index = codec.dequeueInputBuffer(TIMEOUT_USEC);
        // If no input buffer frees up in time, no end-of-stream is queued, and the base class's
        // bounded end-of-stream wait ends the drain.
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Override
    protected void release() {
        // Both recorders are stopped and released before super.release frees the codec.
        for (AudioRecord record : new AudioRecord[] {gameAudio, micAudio}) {
            if (record != null) {
                record.stop();
                record.release();
            }
        }
        super.release();
    }
}
