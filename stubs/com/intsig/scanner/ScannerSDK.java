/*
 * Stand-in for the Intsig scanner SDK (not served by any registry). initSDK asks a licence server
 * in the real SDK: this one always refuses, with the SDK's "key wrong" code (101). The image work
 * is done for real with Android's Bitmap: decode a file to a handle, the picture's corners as its
 * border, trim to a border with the longest side limited, save as JPEG.
 */
package com.intsig.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ScannerSDK {
    private static final int KEY_WRONG = 101;
    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final Map<Integer, Bitmap> mImages = new ConcurrentHashMap<>();

    public int initSDK(Context context, String appKey) {
        return KEY_WRONG;
    }

    public int initThreadContext() {
        return mNextId.getAndIncrement();
    }

    public void destroyContext(int threadContext) {
    }

    /** A handle to the decoded picture, or 0 when the file can't be decoded. */
    public int decodeImageS(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return 0;
        }
        int handle = mNextId.getAndIncrement();
        mImages.put(handle, bitmap);
        return handle;
    }

    /** The corners of the whole picture, clockwise from top-left. */
    public int[] detectBorder(int threadContext, int handle) {
        Bitmap bitmap = mImages.get(handle);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        return new int[]{0, 0, w, 0, w, h, 0, h};
    }

    /** Keeps the part of the picture inside the border, scaled down so its longest side is at most maxSide. */
    public boolean trimImage(int threadContext, int handle, int[] border, int maxSide) {
        Bitmap bitmap = mImages.get(handle);
        if (bitmap == null || border == null || border.length < 8) {
            return false;
        }
        int left = bitmap.getWidth(), top = bitmap.getHeight(), right = 0, bottom = 0;
        for (int i = 0; i < 4; i++) {
            left = Math.min(left, Math.max(0, border[2 * i]));
            right = Math.max(right, Math.min(bitmap.getWidth(), border[2 * i]));
            top = Math.min(top, Math.max(0, border[2 * i + 1]));
            bottom = Math.max(bottom, Math.min(bitmap.getHeight(), border[2 * i + 1]));
        }
        if (right - left < 1 || bottom - top < 1) {
            return false;
        }
        Bitmap trimmed = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
        int longest = Math.max(trimmed.getWidth(), trimmed.getHeight());
        if (longest > maxSide) {
            float scale = (float) maxSide / longest;
            trimmed = Bitmap.createScaledBitmap(trimmed, Math.max(1, Math.round(trimmed.getWidth() * scale)),
                    Math.max(1, Math.round(trimmed.getHeight() * scale)), true);
        }
        mImages.put(handle, trimmed);
        return true;
    }

    public boolean saveImage(int handle, String path, int quality) {
        Bitmap bitmap = mImages.get(handle);
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    public void releaseImage(int handle) {
        mImages.remove(handle);
    }
}
