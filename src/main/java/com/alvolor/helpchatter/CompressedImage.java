package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The compressed bytes are written straight into this stream's inherited buffer, so buf can be
 * longer than the bytes actually written; only the first count bytes are used.
 */
public class CompressedImage extends ByteArrayOutputStream {

    public Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
    public int quality = 100;
    public String sourcePath = null;

    /**
     * Only "jpg" or "jpeg", matched exactly and case-sensitively, selects JPEG at quality 90. Any
     * other extension keeps PNG at 100. A null extension throws.
     */
    public CompressedImage(Bitmap bmp, String outputExtension) {
        if (outputExtension.equals("jpg") || outputExtension.equals("jpeg")) {
            format = Bitmap.CompressFormat.JPEG;
            quality = 90;
        }
        bmp.compress(format, quality, this);
    }

    public CompressedImage(Bitmap bmp, Bitmap.CompressFormat outputFormat) {
        format = outputFormat;
        if (outputFormat.equals(Bitmap.CompressFormat.JPEG)) {
            format = Bitmap.CompressFormat.JPEG;
            quality = 90;
        }
        bmp.compress(outputFormat, quality, this);
    }

    /**
     * Creates a compressed image from a URI.
     *
     * @param uri URI of the image
     * @param resolver content resolver to use to load data
     * @param outputExtension extension of the target file
     */
    public static CompressedImage fromUri(Uri uri, ContentResolver resolver, String outputExtension) {
        // A null uri gives null instead of throwing.
        if (uri == null) {
            return null;
        }

        Bitmap bmp = BitmapLoader.getInstance().loadUri(uri, resolver);
        if (bmp != null) {
            try {
                CompressedImage compressedImage = new CompressedImage(bmp, outputExtension);
                // The compressed bytes are already held in the stream, so the decoded bitmap is no
                // longer needed.
                bmp.recycle();
                return compressedImage;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Creates a compressed image from an existing file.
     * The result will hold a reference to the file, which is used instead
     * of encoding the bitmap.
     *
     * @param path file system path of the image
     * @param outputExtension extension to compress with
     */
    public static CompressedImage fromPath(String path, String outputExtension) {
        Bitmap bmp = BitmapLoader.getInstance().loadFromPath(path);
        if (bmp != null) {
            try {
                CompressedImage compressedImage = new CompressedImage(bmp, outputExtension);
                bmp.recycle();
                // With sourcePath set, toDataUri returns this path instead of the encoded bytes,
                // though the bytes are still produced.
                compressedImage.sourcePath = path;
                return compressedImage;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /** Clears the source path and closes the stream. */
    public void release() throws IOException {
        sourcePath = null;
        close();
    }

    /**
     * Returns null when the start is at or past the written end. An end past it is clamped: with
     * 100 bytes written, copyRange(90, 120) gives 10 bytes. A start above the end makes
     * Arrays.copyOfRange throw.
     */
    public byte[] copyRange(int startRange, int endRange) {
        if (startRange >= count) {
            return null;
        }

        if (endRange <= count) {
            return Arrays.copyOfRange(buf, startRange, endRange);
        } else {
            return Arrays.copyOfRange(buf, startRange, count);
        }
    }

    public byte[] getBytes() {
        return toByteArray();
    }

    /**
     * Gets the number of bytes written.
     */
    public int getLength() {
        return count;
    }

    /**
     * A non-empty sourcePath is returned as it is, with no data: prefix.
     */
    public String toDataUri() {
        // use the original image file if path exists
        if (sourcePath != null && !sourcePath.isEmpty()) {
            return sourcePath;
        }

        String dataUri = format.equals(Bitmap.CompressFormat.JPEG) ?
            "data:image/jpeg;base64," :
            format.equals(Bitmap.CompressFormat.PNG) ?
            "data:image/png;base64," :
            "data:image/webp;base64,";

        // Base64.DEFAULT wraps the output with line breaks.
        dataUri += Base64.encodeToString(buf, 0, count, Base64.DEFAULT);
        return dataUri;
    }

}
