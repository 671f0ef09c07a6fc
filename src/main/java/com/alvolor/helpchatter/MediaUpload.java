/*
 * Describes one image or video to upload and hands its bytes out in chunks. ofImage or ofVideo
 * only set the media kind. readMetadata then fills the extension and totalSize, which checkLimits
 * tests. For images, loadUri wraps the content as a CompressedImage, using the extension already
 * set. For videos, openStream keeps a raw InputStream. fromBitmap and fromDataUri build a loaded
 * image directly. readChunk is then called over and over, advancing chunkOffset, bytesSent,
 * progress and state, until it returns null. close releases whatever is still held.
 */
package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

public class MediaUpload {

    public static MediaUpload ofImage() {
        MediaUpload upload = new MediaUpload();
        upload.isImage = true;
        return upload;
    }

    public static MediaUpload ofVideo() {
        MediaUpload upload = new MediaUpload();
        upload.isVideo = true;
        return upload;
    }

    public static MediaUpload fromBitmap(Bitmap bitmap) {
        MediaUpload upload = new MediaUpload();
        upload.isImage = true;
        upload.extension = "png";
        upload.source = new CompressedImage(bitmap, Bitmap.CompressFormat.PNG);
        upload.totalSize = upload.source.getLength();
        // An offset of -1 tells readChunk that no chunk has been read yet, so its next call is
        // treated as the first.
        upload.chunkOffset = -1;
        upload.bytesSent = 0;
        upload.progress = 0f;
        return upload;
    }

    /**
     * Returns true even when CompressedImage.fromUri yields null; totalSize is then left as it
     * was. Any exception returns false.
     */
    public boolean loadUri(Uri uri, ContentResolver contentResolver) {
        try {
            source = CompressedImage.fromUri(uri, contentResolver, extension);
            if (source != null) {
                totalSize = source.getLength();
            }
            chunkOffset = -1;
            bytesSent = 0;
            progress = 0f;
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Unlike loadUri, this leaves totalSize alone, so a video's size must come from readMetadata
     * for progress and the last-chunk state to work.
     */
    public boolean openStream(Uri uri, ContentResolver contentResolver) {
        try {
            stream = contentResolver.openInputStream(uri);
            chunkOffset = -1;
            bytesSent = 0;
            progress = 0f;
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    public static MediaUpload fromDataUri(Message message) {
        String dataUri = message.getImageUrl();
        MediaUpload upload = new MediaUpload();
        upload.isImage = true;
        // For "data:image/png;base64,..." the split gives "data", "image", "png", …, so index 2
        // yields the extension "png".
        upload.extension = dataUri.split(":|/|;")[2].toLowerCase(Locale.ROOT);
        upload.source = CompressedImage.fromPath(dataUri, upload.extension);
        if (upload.source != null) {
            upload.totalSize = upload.source.getLength();
        }
        upload.chunkOffset = -1;
        upload.bytesSent = 0;
        upload.progress = 0f;
        return upload;
    }

    public String extension = "";
    /**
     * reservedBytes is only an estimate set by readMetadata; nothing in this class limits reads by
     * it.
     */
    public long totalSize, reservedBytes;
    public boolean isImage, isVideo;
    public CompressedImage source = null;
    public InputStream stream = null;
    /**
     * Raw value; readChunk uses getChunkSize, which clamps it, so this default of 4096 acts as
     * 8192.
     */
    public int chunkSize = 4096;
    public int chunkOffset;
    public int bytesSent;
    public float progress;
    /**
     * Holds the last result of resolveState.
     */
    public int state;

    public void close() {
        try {
            if (source != null) {
                source.release();
                source = null;
            }
            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * Images pass up to 5 × 1024 × 1024 = 5,242,880 bytes, videos up to 52,428,800. An empty
     * extension, a zero size or an unknown type fails with the "wrong type" alert. An upload
     * flagged as neither kind always passes.
     */
    public boolean checkLimits(Context context) {
        if (isImage) {
            if (extension.isEmpty() || totalSize == 0 || !isImageType()) {
                Utilities instance = Utilities.getInstance();
                instance.showSingleButtonAlertForContext(context, R.string.hc_photo_size_alert_title, R.string.hc_photo_type_wrong_message);
                return false;
            } else if (totalSize > 5 * 1024 * 1024) {
                Utilities instance = Utilities.getInstance();
                instance.showSingleButtonAlertForContext(context, R.string.hc_photo_size_alert_title, R.string.hc_photo_size_alert_message);
                return false;
            }
        } else if (isVideo) {
            if (extension.isEmpty() || totalSize == 0 || !isVideoType()) {
                Utilities instance = Utilities.getInstance();
                instance.showSingleButtonAlertForContext(context, R.string.hc_video_size_alert_title, R.string.hc_video_type_wrong_message);
                return false;
            } else if (totalSize > 50 * 1024 * 1024) {
                Utilities instance = Utilities.getInstance();
                instance.showSingleButtonAlertForContext(context, R.string.hc_video_size_alert_title, R.string.hc_video_size_alert_message);
                return false;
            }
        }

        return true;
    }

    public boolean readMetadata(Uri uri, ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                String name = cursor.getString(nameIndex);
                // "Clip.MP4" gives "mp4". A name with no dot keeps the whole name, since
                // lastIndexOf returns -1 and the substring starts at 0.
                extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
                if (!cursor.isNull(sizeIndex)) {
                    totalSize = cursor.getLong(sizeIndex);
                }
            }

            // Reserve 150% of the estimated size
            reservedBytes = 0;
            if (isImage) {
                reservedBytes = BitmapLoader.getInstance().readSize(uri, contentResolver);
            } else if (isVideo) {
                reservedBytes = 4L * totalSize;
            }
            // For a 10,000,000-byte video, the reserve is 4 × 10,000,000 = 40,000,000, then
            // 40,000,000 + 20,000,000 = 60,000,000.
            reservedBytes += reservedBytes / 2;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    public String getFormat() {
        if (isImage && source != null) {
            return source.toDataUri();
        }

        return "";
    }

    // 1 for the first chunk, 3 once all bytes are sent, 2 otherwise
    public final int resolveState(boolean first) {
        if (first) {
            return 1;
        }

        if (bytesSent == totalSize) {
            return 3;
        }

        return 2;
    }

    public byte[] readChunk() {
        byte[] data = null;
        int chunkSize = getChunkSize();
        boolean first = (chunkOffset == -1);
        if (isImage && source != null) {
            // With totalSize 20,000 and chunk 8192, the first call reads 0–8192 (state 1) and the
            // second 8192–16384 (state 2). The third reads 16384–24576, clamped to 20,000, which
            // gives progress 1.0 and state 3 and drops the source.
            chunkOffset = first ? 0 : chunkOffset + chunkSize;
            bytesSent = chunkOffset + chunkSize;
            if (bytesSent >= totalSize) {
                bytesSent = (int) totalSize;
            }
            data = source.copyRange(chunkOffset, bytesSent);
            progress = (bytesSent / (float) totalSize);
            state = resolveState(first);
            if (state == 3) {
                source = null;
            }
        } else if (isVideo && stream != null) {
            try {
                byte[] buffer = new byte[chunkSize];
                // A short read is trimmed with Arrays.copyOf so the returned array holds only the
                // bytes read. At end of stream, read gives -1, nothing changes and null is
                // returned.
                int readSize = stream.read(buffer);
                if (readSize != -1) {
                    chunkOffset = first ? 0 : chunkOffset + readSize;
                    bytesSent += readSize;
                    progress = bytesSent / (float) totalSize;
                    state = resolveState(first);
                    if (state == 3) {
                        stream.close();
                        stream = null;
                    }
                    if (readSize < chunkSize) {
                        buffer = Arrays.copyOf(buffer, readSize);
                    }
                    data = buffer;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // The stream is closed and dropped; further calls return null.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception closeException) {
                        closeException.printStackTrace();
                    }
                }
                stream = null;
            }
        }

        return data;
    }

    // Chunk size clamped to the 8 KB to 128 KB range
    public final int getChunkSize() {
        // For example, 4096 becomes 8192 and 200,000 becomes 131,072.
        return chunkSize < 8 * 1024 ? 8 * 1024 : (chunkSize > 128 * 1024 ? 128 * 1024 : chunkSize);
    }

    public final boolean isImageType() {
        return extension.equals("jpg") ||
                extension.equals("jpeg") ||
                extension.equals("gif") ||
                extension.equals("png") ||
                extension.equals("bmp") ||
                extension.equals("webp");
    }

    public final boolean isVideoType() {
        return extension.equals("mp4") ||
                extension.equals("3gp") ||
                extension.equals("ogg") ||
                extension.equals("webm") ||
                extension.equals("mkv");
    }
}
