/*
 * Drives the faceTool module's startDistinguish through a TestHost against a local FaceIdServer
 * and checks what reaches the JavaScript callback. setUp publishes the server's start() value as
 * the faceid.host system property before building the host. tearDown stops the server and clears
 * the property so no test sees another test's address. Each test reads the reply from the first
 * argument of a recorded callback call.
 */
package com.reactlibrary;

import static com.reactlibrary.TestHost.map;
import static com.reactlibrary.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import faceid.FaceIdServer;

@RunWith(RobolectricTestRunner.class)
public class FaceToolTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own server and its own
   * request count.
   */
  private final FaceIdServer server = new FaceIdServer();
  private TestHost host;

  @Before
  public void setUp() throws Exception {
    System.setProperty("faceid.host", server.start());
    host = new TestHost();
  }

  @After
  public void tearDown() {
    server.stop();
    System.clearProperty("faceid.host");
  }

  @Test
  public void startDistinguishRunsTokenLivenessAndVerifyToTheCallback() throws Exception {
    host.call("faceTool", "startDistinguish", map("idcardName", "张三", "idcardNum", "11010519491231002X"));
    // The reply arrives asynchronously, so waitFor idles the main looper until the host has
    // recorded a callback.
    waitFor(() -> !host.calls.isEmpty());

    JSONObject reply = new JSONObject((String) host.calls.get(0)[0]);
    assertEquals(1000, reply.getInt("result_code"));
    assertEquals("张三", reply.getString("idcard_name"));
    assertEquals("11010519491231002X", reply.getString("idcard_number"));
    assertEquals(2, server.getRequestCount());
  }

  @Test
  public void anErrorReplyReachesTheCallbackAsItsBody() throws Exception {
    host.call("faceTool", "startDistinguish", map("idcardName", "张三", "idcardNum", "123"));
    waitFor(() -> !host.calls.isEmpty());

    assertEquals("BAD_ARGUMENTS: idcard_number",
        new JSONObject((String) host.calls.get(0)[0]).getString("error_message"));
  }

  @Test
  public void aFailedConnectionReachesTheCallbackAsItsError() throws Exception {
    // Starting a second server and stopping it at once leaves the property pointing at an address
    // nobody listens on, so the connection fails.
    FaceIdServer closed = new FaceIdServer();
    System.setProperty("faceid.host", closed.start());
    closed.stop();
    host.call("faceTool", "startDistinguish", map("idcardName", "张三", "idcardNum", "11010519491231002X"));
    waitFor(() -> !host.calls.isEmpty());

    assertTrue((String) host.calls.get(0)[0], ((String) host.calls.get(0)[0]).contains("ConnectException"));
  }

  @Test
  public void aFailedOrCancelledLivenessCheckReachesTheCallbackAsItsMessage() {
    host.call("faceTool", "startDistinguish", map("idcardName", "", "idcardNum", ""));
    RNReactNativeFaceRecognitionModule module = (RNReactNativeFaceRecognitionModule) host.modules.get("faceTool");
    // Calls the two finish hooks directly instead of running a liveness check, and each message
    // becomes the first argument of its own callback call.
    module.onPreFinish("token", 1001, "ILLEGAL_PARAMETER");
    module.onDetectFinish("token", 6000, "USER_CANCEL", null);

    assertEquals("ILLEGAL_PARAMETER", host.calls.get(0)[0]);
    assertEquals("USER_CANCEL", host.calls.get(1)[0]);
  }

  @Test
  public void anEmptyNameSendsNothing() throws Exception {
    host.call("faceTool", "startDistinguish", map("idcardName", "", "idcardNum", "11010519491231002X"));
    // There is nothing to wait for here, so the sleep gives any background request time to start,
    // and waitFor with a true condition idles the main looper once.
    Thread.sleep(300);
    waitFor(() -> true);

    assertEquals(0, server.getRequestCount());
    assertTrue(host.calls.isEmpty());
  }
}
