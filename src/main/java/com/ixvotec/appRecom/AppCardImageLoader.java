/*
 * Caches card icons as PNG files named by the MD5 hex digest of their URL, and downloads an icon
 * only when it is not on disk and the network allows. getIconPath maps a URL to its file, and
 * isCacheIcon tests that the file exists. startLoadImage requests a missing icon and writes it
 * with saveBitmap.
 */
package com.ixvotec.appRecom;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ixvotec.webview.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class_Name: AppCardImageLoader
 * Function_Describe:卡片图片加载
 */
public class AppCardImageLoader {


    private static String cacheDir = "/appcard/";
    /**
     * Resolved on first use and reused later; while resolution gives an empty path it is retried
     * on each call.
     */
    private static String cachedDirPath;// 缓存图片路径

    /**
     * Two lowercase hex digits per byte; the mask lifts negative bytes, so -1 gives "ff" and 10
     * gives "0a" after padding.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String str = Integer.toHexString(0xFF & bytes[i]);
            if (str.length() == 1) {
                sb.append('0');
            }
            sb.append(str);
        }
        return sb.toString();
    }


    private static boolean saveBitmap(Bitmap bmp, String imageUrl) {
        if (bmp.isRecycled() || TextUtils.isEmpty(imageUrl)) {
            return false;
        }
        BufferedOutputStream bos = null;
        File file = null;
        try {
            String iconPath = getIconPath(imageUrl);
            if (TextUtils.isEmpty(iconPath))
                return false;
            file = new File(iconPath);
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // PNG is lossless, so the quality argument has no effect. A failed compress or write
            // deletes the file, so isCacheIcon never reports a partial icon as cached.
            boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
            if (!compressed) {
                file.delete();
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (file != null)
                file.delete();
            return false;
        } finally {
            try {
                if (bos != null)
                    bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;

    }

    /**
     * @return 通过url,得到图片路径
     */
    public static String getIconPath(String imageUrl) {
        if (TextUtils.isEmpty(cachedDirPath)) {
            cachedDirPath = FileUtil.openFileInFilesDir(cacheDir, ".nomedia");
        }

        if (!TextUtils.isEmpty(cachedDirPath)) {
            // The 16-byte digest becomes 32 hex characters, giving cachedDirPath plus those
            // characters plus ".png". Returns null when no directory could be resolved.
            return cachedDirPath + getKeyForDisk(imageUrl) + ".png";
        }
        return null;
    }

    public static String getKeyForDisk(String key) {
        String cacheKey = null;

        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = AppCardImageLoader.toHex(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the decimal String hash is used, which may start with a minus sign.
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    /**
     * @param imageUrl 通过url,判断该图片是否已经缓存过
     */
    public static boolean isCacheIcon(String imageUrl) {
        String iconPath = AppCardImageLoader.getIconPath(imageUrl);
        if (TextUtils.isEmpty(iconPath)) {
            return false;
        }

        File file = new File(iconPath);

        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 开始加载图片
     */
    public static void startLoadImage(final AppCard card, String s, boolean isNetWork, boolean isWifi) {
        try {
            if (TextUtils.isEmpty(card.image_url))
                return;

            //不需要下载
            if (isCacheIcon(card.image_url))
                return;

            // The caller passes true when Wi-Fi is neither connected nor connecting, so icons
            // download only over Wi-Fi.
            if (isWifi)//非wifi环境
                return;
            if (!isNetWork)//无网络
                return;
            //开始去加载图片
            ImageRequest.getInstance().requestImage(s, card, new ImageRequest.ICallback() {
                public void onImageResponse(Bitmap bm) {
                    if (bm != null) {
                        saveBitmap(bm, card.image_url);
                        // The bitmap is recycled right after saving and must not be used
                        // afterwards.
                        bm.recycle();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
