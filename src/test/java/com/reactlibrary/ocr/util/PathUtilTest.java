/*
 * Checks that PathUtil.getPath maps each of three service keys, read with the application context,
 * to its own backend address on a single shared host.
 */
package com.reactlibrary.ocr.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage paths and service addresses the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PathUtilTest {

  @Test
  public void serviceAddressesStartWithTheOnlineService() {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals("https://api.example/mobile-backend/", PathUtil.getPath(PathUtil.path.REQUESTSTRINGBACKEND, context));
    assertEquals("https://api.example/mobile-auth/", PathUtil.getPath(PathUtil.path.AUTHSTRING, context));
    assertEquals("https://api.example/mobile-disclose/", PathUtil.getPath(PathUtil.path.REQUESTSTRINGDISCLOSE, context));
  }
}
