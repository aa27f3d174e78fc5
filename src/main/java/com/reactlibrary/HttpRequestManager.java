/*
 * Sends the two FaceID calls, getBizToken and then verify, as multipart POST forms on a new thread
 * per request, and hands the reply to the caller's HttpRequestCallBack through a Handler on the
 * main looper. Each public call only builds an ordered field map; post opens the connection,
 * writeForm writes the body, and readAll reads the reply. target is consulted on every request, so
 * setting or clearing faceid.host takes effect on the next call.
 */
package com.reactlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Posts the FaceID requests as multipart forms on a background thread and answers on the main
 * thread. When the system property faceid.host is set (e.g. http://127.0.0.1:8080), it replaces the
 * scheme and host of every address given.
 */
public class HttpRequestManager {

  private static final String HOST_PROPERTY = "faceid.host";
  /**
   * Created on the first getInstance call; the synchronized getter keeps it to one instance.
   */
  private static HttpRequestManager instance;
  /**
   * Built when the instance is made, which needs the main looper to exist.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public static synchronized HttpRequestManager getInstance() {
    if (instance == null) {
      instance = new HttpRequestManager();
    }
    return instance;
  }

  public void getBizToken(Context context, String url, String sign, String signVersion, String livenessType,
                          int comparisonType, String idcardName, String idcardNum, String language,
                          byte[] imageRef, HttpRequestCallBack callBack) {
    // LinkedHashMap keeps the parts in the order they are put here.
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put("sign", sign);
    fields.put("sign_version", signVersion);
    fields.put("liveness_type", livenessType);
    fields.put("comparison_type", String.valueOf(comparisonType));
    fields.put("idcard_name", idcardName);
    fields.put("idcard_number", idcardNum);
    fields.put("language", language);
    // A byte array, so it is sent as a file part; a null or empty picture is left out of the form.
    fields.put("image_ref1", imageRef);
    post(url, fields, callBack);
  }

  public void verify(Context context, String url, String sign, String signVersion, String bizToken,
                     byte[] megliveData, HttpRequestCallBack callBack) {
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put("sign", sign);
    fields.put("sign_version", signVersion);
    fields.put("biz_token", bizToken);
    fields.put("meglive_data", megliveData);
    post(url, fields, callBack);
  }

  /**
   * For an address with a scheme, a host and the path /a/b, the result is the property value
   * followed by /a/b; with no slash after the host, the result is the property value alone.
   * Without ://, the search for that slash starts at index 2.
   */
  private static String target(String url) {
    String host = System.getProperty(HOST_PROPERTY);
    if (host == null || host.isEmpty()) {
      return url;
    }
    int pathStart = url.indexOf('/', url.indexOf("://") + 3);
    return host + (pathStart < 0 ? "" : url.substring(pathStart));
  }

  /** Fields with a null or empty value are left out; byte arrays go as files. */
  private void post(final String url, final Map<String, Object> fields, final HttpRequestCallBack callBack) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Stays 0 when the connection fails before a status is read.
        int status = 0;
        byte[] body;
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(target(url)).openConnection();
          String boundary = UUID.randomUUID().toString();
          connection.setDoOutput(true);
          connection.setRequestMethod("POST");
          connection.setConnectTimeout(15000);
          connection.setReadTimeout(30000);
          connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
          try (OutputStream out = connection.getOutputStream()) {
            writeForm(out, boundary, fields);
          }
          status = connection.getResponseCode();
          // Codes below 400 are read from the input stream; a 3xx body is still read but goes to
          // onFailure.
          InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
          // The error stream can be null, which gives an empty body.
          body = in == null ? new byte[0] : readAll(in);
        } catch (IOException e) {
          // The exception text becomes the body; the status is 0, unless the failure came while
          // reading a reply whose status was already known.
          body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        final int statusCode = status;
        final byte[] responseBody = body;
        // Both outcomes are delivered on the main thread, never on the request thread.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (statusCode >= 200 && statusCode < 300) {
              callBack.onSuccess(new String(responseBody, StandardCharsets.UTF_8));
            } else {
              callBack.onFailure(statusCode, responseBody);
            }
          }
        });
      }
    }).start();
  }

  private static void writeForm(OutputStream out, String boundary, Map<String, Object> fields) throws IOException {
    for (Map.Entry<String, Object> field : fields.entrySet()) {
      Object value = field.getValue();
      byte[] content = value instanceof byte[] ? (byte[]) value
              : value == null ? new byte[0] : ((String) value).getBytes(StandardCharsets.UTF_8);
      if (content.length == 0) {
        continue;
      }
      // Byte arrays get a filename equal to the field name and an octet-stream type; strings are
      // sent as plain form values.
      String header = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\""
              + (value instanceof byte[] ? "; filename=\"" + field.getKey() + "\"\r\nContent-Type: application/octet-stream" : "")
              + "\r\n\r\n";
      out.write(header.getBytes(StandardCharsets.UTF_8));
      out.write(content);
      out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    // The closing boundary is written even when every field was skipped.
    out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] readAll(InputStream in) throws IOException {
    try (InputStream input = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = input.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
  }
}
