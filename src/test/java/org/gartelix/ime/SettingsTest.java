/*
 * Tests the settings screen, reached by typing keys and then 设置. It covers the buttons that open
 * the system input-method screens, saving the cloud-translation fields, the daily word list and
 * the licence notice.
 */
package org.gartelix.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * Keys typed first are passed to the keyboard, so words learned there show up in the settings
   * lists.
   */
  private static Launcher settings(String keys) throws Exception {
    return Launcher.typing(keys + " 设置");
  }

  @Test public void systemInputMethodScreens() throws Exception {
    var app = settings("");
    app.keys("启用出海舰键盘");
    assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, app.started.getAction());
    app.keys("选择输入法");
    assertTrue(app.picker);
  }

  @Test public void saveRefusesIncompleteCloudSettingsThenStoresTrimmedValues() throws Exception {
    var app = settings("");
    // The http address fails the HTTPS check, so saving shows an error and writes no url at all.
    app.keys("启用云翻译 兼容接口地址=http://localhost/v1 模型名称=m API=k 保存设置");
    var cloud = app.settings.getSharedPreferences("cloud", 0);
    assertTrue(app.screen().endsWith("设置页「请填写 HTTPS 接口、模型和密钥」"));
    assertFalse(cloud.contains("url"));
    // The value contains spaces, so it goes through press as one label; keys would split it at
    // every space.
    app.press("兼容接口地址= https://localhost/v1 ");
    app.keys("保存设置");
    assertEquals("https://localhost/v1", cloud.getString("url", ""));
    assertTrue(cloud.getBoolean("enabled", false));
  }

  @Test public void masteredWordLeavesTheList() throws Exception {
    var app = settings("拼音 h a o 空格 n i");
    // 好 was committed with the hint good, and 你 only appeared as a candidate. After good is marked
    // mastered, the reopened list begins with you.
    app.keys("今日学词 good 已掌握 今日学词");
    var words = Arrays.toString(app.items());
    assertTrue(words, words.startsWith("[you — 你\n今日出现：1 次"));
    assertFalse(words, words.contains("good"));
  }

  @Test public void noticeNamesTheOpenSourceParts() throws Exception {
    var app = settings("");
    app.keys("开源许可与数据来源");
    assertTrue(shadowOf(app.dialog).getMessage().toString().contains("nlohmann/json"));
  }
}
