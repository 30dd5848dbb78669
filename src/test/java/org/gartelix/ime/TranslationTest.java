/*
 * Tests cloud translation of a typed paragraph against the local HTTPS translation server. The
 * tests cover replacing the text on 回车, keeping the original on cancel, on an edited editor or on
 * a refused request, and recording the returned terms.
 */
package org.gartelix.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
  /** Types 我们学习 and // with cloud translation set to the stand-in and the key given. */
  private static Launcher translating(String key) throws Exception {
    var app = Launcher.typing("");
    // The preferences are committed before any key is pressed, so the translation request reads
    // this url, model and key.
    app.service.getSharedPreferences("cloud", 0).edit().putBoolean("enabled", true)
        .putString("url", Launcher.startStub()).putString("model", "m").putString("key", key).commit();
    // 空格 commits 我们, i p n u becomes 学习, and the two slashes start translating the paragraph.
    // Launcher waits while the status begins with 翻译中.
    app.keys("t r w u 空格 i p n u / /");
    return app;
  }

  @Test public void acceptedTranslationReplacesTheParagraphAndRecordsTerms() throws Exception {
    var app = translating("k");
    assertEquals("we study\n回车使用 · 取消保留原文", app.status());
    app.keys("回车");
    assertEquals("we study", app.editor.getText().toString());
    var today = new NativeBridge(app.service).call(new JSONObject().put("op", "today"));
    // 我们 and 学习 were typed and then also came back as translation terms, so both origins are
    // listed.
    assertTrue(today, today.contains("\"origins\":[\"输入\",\"翻译\"]") && today.contains("\"translation\":\"we study\""));
  }

  @Test public void cancelOrAChangedEditorKeepsTheOriginal() throws Exception {
    var app = translating("k");
    // Cancelling leaves the paragraph as it stood, with one slash still in it.
    app.keys("取消");
    assertEquals("我们学习/", app.editor.getText().toString());
    app = translating("k");
    // The text changed after the request, so 回车 no longer replaces anything and the appended 了
    // stays.
    app.editor.append("了");
    app.keys("回车");
    assertEquals("输入位置已变化，原文已保留", app.status());
    assertEquals("我们学习/了", app.editor.getText().toString());
  }

  @Test public void refusedRequestKeepsTheOriginal() throws Exception {
    // An empty key makes the server answer 401, and the status reports that code.
    var app = translating("");
    assertEquals("翻译失败，原文已保留：接口返回 401", app.status());
    assertEquals("我们学习/", app.editor.getText().toString());
  }
}
