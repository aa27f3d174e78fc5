package com.reactlibrary.ocr.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import magick.MagickException;

/**
 * Picture files of the OCR screens: folders, decoding, saving, conversion to WebP and copying.
 * Folder arguments end with a separator, and names are appended to them as they are.
 */
public class ImageUtil {

  public static void initDir(String dir) {
    new File(dir).mkdirs();
  }

  public static String getTempPicPath(Context context) {
    return PathUtil.getPath(PathUtil.path.TEMPPICPATH, context);
  }

  public static String getTempPicName() {
    return "temp_" + System.currentTimeMillis() + ".jpg";
  }

  /** Decodes a picture, sampled down so that its longer side is at most about maxSide pixels. */
  public static Bitmap getimage(String path, int maxSide) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    int longest = Math.max(options.outWidth, options.outHeight);
    int sampleSize = 1;
    while (longest / (sampleSize * 2) >= maxSide) {
      sampleSize *= 2;
    }
    options.inJustDecodeBounds = false;
    options.inSampleSize = sampleSize;
    return BitmapFactory.decodeFile(path, options);
  }

  /** Saves in the format the name's extension gives: PNG, WebP, or JPEG for any other. */
  public static Boolean saveFile(Bitmap bitmap, String name, String dir) {
    return saveFile(bitmap, name, dir, name.substring(name.lastIndexOf('.') + 1));
  }

  public static Boolean saveFile(Bitmap bitmap, String name, String dir, String format) {
    if (bitmap == null) {
      return false;
    }
    initDir(dir);
    try (OutputStream out = new FileOutputStream(dir + name)) {
      return bitmap.compress(compressFormat(format), 100, out);
    } catch (IOException e) {
      return false;
    }
  }

  private static Bitmap.CompressFormat compressFormat(String format) {
    switch (format.toLowerCase()) {
      case "png":
        return Bitmap.CompressFormat.PNG;
      case "webp":
        return Bitmap.CompressFormat.WEBP;
      default:
        return Bitmap.CompressFormat.JPEG;
    }
  }

  /** Writes src, a picture in srcFormat, to dst in dstFormat; throws when either side fails. */
  public static void convert(String src, String dst, String srcFormat, String dstFormat) throws MagickException {
    Bitmap bitmap = BitmapFactory.decodeFile(src);
    if (bitmap == null) {
      throw new MagickException("cannot read " + srcFormat + " picture " + src);
    }
    try (OutputStream out = new FileOutputStream(dst)) {
      if (!bitmap.compress(compressFormat(dstFormat), 90, out)) {
        throw new MagickException("cannot write " + dstFormat + " picture " + dst);
      }
    } catch (IOException e) {
      throw new MagickException(e.getMessage());
    }
  }

  public static void copyFile(String src, String dst) throws IOException {
    copyFile(new FileInputStream(src), dst);
  }

  /** Writes everything in, then closes it. */
  public static void copyFile(InputStream in, String dst) throws IOException {
    try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = input.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    }
  }

  /** Moves file into newDir under name. */
  public static boolean changeImagePath(String file, String newDir, String name) {
    initDir(newDir);
    return new File(file).renameTo(new File(newDir + name));
  }
}
