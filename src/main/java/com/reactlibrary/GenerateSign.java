/*
 * Builds the app sign that HttpRequestManager sends with each FaceID request.
 */
package com.reactlibrary;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The FaceID app sign: base64 of the HMAC-SHA1 of "a=apiKey&b=expiry&c=now&d=random" under the
 * secret, followed by that text. Times are in seconds.
 */
public class GenerateSign {

  /**
   * The arguments come in as current then expiry, but the text puts expiry under b and current
   * under c; for apiKey k, expiry 100, now 40 and random 7 it is a=k&b=100&c=40&d=7.
   */
  public static String appSign(String apiKey, String secret, long currentTime, long expireTime) {
    int random = Math.abs(new Random().nextInt());
    String plainText = "a=" + apiKey + "&b=" + expireTime + "&c=" + currentTime + "&d=" + random;
    byte[] text = plainText.getBytes(StandardCharsets.UTF_8);
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      byte[] hmac = mac.doFinal(text);
      // The raw 20-byte HMAC comes first, then the plain text bytes, and the whole is base64 on
      // one line.
      byte[] signature = new byte[hmac.length + text.length];
      System.arraycopy(hmac, 0, signature, 0, hmac.length);
      System.arraycopy(text, 0, signature, hmac.length, text.length);
      return Base64.encodeToString(signature, Base64.NO_WRAP);
    } catch (GeneralSecurityException e) {
      // Checked crypto errors are rethrown unchecked, so callers need no catch.
      throw new IllegalStateException(e);
    }
  }
}
