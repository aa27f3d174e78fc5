package com.reactlibrary;

/**
 * Answer of one HttpRequestManager request, delivered on the main thread: the body of a 2xx reply,
 * or the status (0 when no connection was made) and body of anything else.
 */
public interface HttpRequestCallBack {
  void onSuccess(String response);

  void onFailure(int statusCode, byte[] responseBody);
}
