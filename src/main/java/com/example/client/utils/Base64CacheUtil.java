package com.example.client.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class Base64CacheUtil {

    private static final String TAG = "BASE64_CACHE";

    /**
     * Decodes a Base64 data URI, extracts file type from MIME type, checks cache,
     * saves binary blob to disk if not cached, and returns the cached file absolute path.
     */
    public static String resolveBase64(final Context context, final String url) {
        // Anything that is not a data URI, null included, is returned unchanged. Every failure
        // path also returns the input, so callers always get a usable string.
        if (url == null || !url.startsWith("data:")) {
            return url;
        }
        try {
            AppLogger.i(TAG, "Resolving Base64 data URI...");
            // The cache key is a name-based UUID (MD5) of the whole URI, so identical URIs map to
            // the same file and different ones do not share it. The MIME check only picks the
            // extension.
            String hash = UUID.nameUUIDFromBytes(url.getBytes("UTF-8")).toString();
            File cacheDir = new File(context.getCacheDir(), "blobs");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // Determine extension from data URI MIME type safely
            String extension = ".bin";
            // contains() scans the whole URI, and the first branch that matches wins.
            if (url.contains("image/png")) {
                extension = ".png";
            } else if (url.contains("image/jpeg") || url.contains("image/jpg")) {
                extension = ".jpg";
            } else if (url.contains("video/mp4")) {
                extension = ".mp4";
            } else if (url.contains("application/pdf")) {
                extension = ".pdf";
            } else if (url.contains("image/gif")) {
                extension = ".gif";
            } else if (url.contains("text/html")) {
                extension = ".html";
            }

            File cachedFile = new File(cacheDir, hash + extension);

            // Cache hit
            if (cachedFile.exists() && cachedFile.length() > 0) {
                AppLogger.i(TAG, "Using cached Base64 file: " + cachedFile.getAbsolutePath());
                return cachedFile.getAbsolutePath();
            }

            // Strip metadata prefix "data:image/png;base64,"
            int commaIndex = url.indexOf(",");
            if (commaIndex == -1) {
                return url;
            }

            String base64String = url.substring(commaIndex + 1);
            byte[] base64Bytes = base64String.getBytes("UTF-8");

            // Decoded bytes go to disk in 4 KB chunks, into a ".part" file that takes the cache
            // name only once the whole payload has decoded.
            File partFile = new File(cacheDir, hash + extension + ".part");
            try (ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
                 Base64InputStream bis = new Base64InputStream(bais, Base64.DEFAULT);
                 FileOutputStream fos = new FileOutputStream(partFile)) {

                byte[] buffer = new byte[4096];
                int read;
                while ((read = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
                fos.flush();
            }
            partFile.renameTo(cachedFile);

            AppLogger.i(TAG, "Decoded and cached Base64 to: " + cachedFile.getAbsolutePath());
            return cachedFile.getAbsolutePath();
        } catch (Exception e) {
            AppLogger.e(TAG, "Failed to resolve Base64: " + e.getMessage());
            return url;
        }
    }

    /**
     * Deletes Base64 cached blob files older than 7 days or above 200 MB cap.
     */
    public static void cleanExpiredCache(final Context context) {
        // Files older than seven days are deleted first. The rest count toward a 200 MB cap, and
        // the oldest go until the total is under it.
        try {
            File cacheDir = new File(context.getCacheDir(), "blobs");
            if (!cacheDir.exists()) return;

            File[] files = cacheDir.listFiles();
            if (files == null) return;

            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. The L keeps the product in long
            // arithmetic.
            long sevenDaysAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
            long totalSize = 0;
            for (File f : files) {
                if (f.isFile()) {
                    if (f.lastModified() < sevenDaysAgo) {
                        f.delete();
                    } else {
                        totalSize += f.length();
                    }
                }
            }

            long maxCacheSize = 200 * 1024 * 1024; // 200 MB limit
            if (totalSize > maxCacheSize) {
                // The array still lists files deleted in the first pass. The exists() check skips
                // them.
                Arrays.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
                for (File f : files) {
                    if (f.exists() && f.isFile()) {
                        long fileLen = f.length();
                        if (f.delete()) {
                            totalSize -= fileLen;
                            if (totalSize <= maxCacheSize) {
                                break;
                            }
                        }
                    }
                }
            }
            AppLogger.i(TAG, "Base64 cache directory cleaned up successfully.");
        } catch (Exception e) {
            AppLogger.e(TAG, "Failed to clean expired cache: " + e.getMessage());
        }
    }
}
