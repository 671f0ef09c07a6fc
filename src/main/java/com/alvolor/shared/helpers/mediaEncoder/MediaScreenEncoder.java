/*
 * Encodes the screen to H.264. prepare configures an AVC encoder that takes its frames from a
 * Surface, starts it, and then has the MediaProjection mirror the display into a virtual display
 * that draws onto that surface, before telling the listener it is prepared. Because input comes
 * through the surface, the end of input is signalled on the codec itself. release tears down the
 * virtual display and surface before the base class runs its own release. The codec and listener
 * fields come from MediaEncoder.
 */
package com.alvolor.shared.helpers.mediaEncoder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.view.Surface;

import java.io.IOException;

/** H.264 encoder fed by a virtual display that mirrors the screen onto the codec's input surface. */
public class MediaScreenEncoder extends MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    private final MediaProjection mediaProjection;
    private final int width;
    private final int height;
    private final int dpi;
    private final int bitrate;
    private final int fps;
    private Surface surface;
    private VirtualDisplay virtualDisplay;

    public MediaScreenEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener,
                              MediaProjection mediaProjection, int width, int height, int dpi,
                              int bitrate, int fps) {
        super(muxer, listener);
        this.mediaProjection = mediaProjection;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.bitrate = bitrate;
        this.fps = fps;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Surface color format is what allows createInputSurface below; with a buffer color format
        // the codec would expect queued input buffers instead.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // A bitrate of 0 means one chosen from the frame size: a quarter bit per pixel and frame.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate > 0 ? bitrate : width * height * fps / 4);
        // With bitrate 0, a 1280x720 frame at 30 fps gives 1280*720*30/4 = 6,912,000 bits per
        // second.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // The I-frame interval is in seconds, so a key frame is requested every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec only allows createInputSurface after configure and before start, so these
        // three calls must keep this order.
        surface = codec.createInputSurface();
        codec.start();
        // The virtual display is created only once the encoder runs, so every frame mirrored onto
        // the surface reaches a started codec.
        virtualDisplay = mediaProjection.createVirtualDisplay("Recording", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        listener.onPrepared(this);
    }

    @Override
    protected void signalEndOfInput() {
        // A surface-fed codec has no input buffer that could carry an end-of-stream flag, so the
        // end is signalled through this call.
        codec.signalEndOfInputStream();
    }

    @Override
    protected void release() {
        // The virtual display goes first so it stops drawing into the surface before the surface
        // is released; the null checks cover a release before prepare got this far.
        if (virtualDisplay != null) virtualDisplay.release();
        if (surface != null) surface.release();
        super.release();
    }
}
