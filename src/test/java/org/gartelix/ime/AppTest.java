/*
 * Checks under Robolectric that the manifest declares exactly one service for the
 * android.view.InputMethod action. It also checks that the service's metadata names
 * ChuhaiInputService and SettingsActivity, and that pressing the 设置 key opens a settings screen.
 */
package org.gartelix.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.inputmethod.InputMethodInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test public void manifestRegistersTheInputMethodWithItsSettings() throws Exception {
    var context = RuntimeEnvironment.getApplication();
    var services = context.getPackageManager().queryIntentServices(new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA);
    assertEquals(1, services.size());
    // InputMethodInfo reads the service's input-method metadata, which the query above only
    // returns because it passed GET_META_DATA.
    var info = new InputMethodInfo(context, services.get(0));
    assertEquals(ChuhaiInputService.class.getName(), info.getServiceName());
    assertEquals(SettingsActivity.class.getName(), info.getSettingsActivity());
  }

  @Test public void settingsKeyOpensSettings() throws Exception {
    // Launcher sets settings only when a key press starts an activity whose component is
    // SettingsActivity, so non-null means 设置 launched that screen.
    assertNotNull(Launcher.typing("设置").settings);
  }
}
