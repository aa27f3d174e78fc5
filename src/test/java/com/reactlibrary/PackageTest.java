/*
 * Checks that building a TestHost registers both of the package's native modules under the names
 * they report and collects both view managers by name.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PackageTest {

  @Test
  public void loadingThePackageGivesTheTwoModulesAndTheTwoPickers() {
    TestHost host = new TestHost();
    assertEquals(Set.of("faceTool", "OCRTool"), new TreeSet<>(host.modules.keySet()));
    assertEquals(Set.of("AndroidDialogPickerMP", "AndroidDropdownPickerMP"), new TreeSet<>(host.viewManagers.keySet()));
  }
}
