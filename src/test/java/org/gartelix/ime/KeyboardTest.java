/*
 * Drives the keyboard through Launcher, which presses labelled buttons and then checks the editor
 * text, the status line and what NativeBridge reports. Each test begins from a freshly created
 * service and editor. Tests that share state, such as the learned-word store or the remembered
 * mode, do so within one test through the same application.
 */
package org.gartelix.ime;

import static org.gartelix.ime.Launcher.typing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.HorizontalScrollView;

import java.io.File;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
  @Test public void wubiCommitsChineseAndAFifthLetterStartsANewCode() throws Exception {
    // 空格 commits the code wqiy. The letters trwu stay pending until a fifth letter, w, commits
    // their first candidate and starts a new code, shown in both the status line and the editor's
    // composing text.
    var app = typing("w q i y 空格 t r w u w");
    assertEquals("你我们w", app.editor.getText().toString());
    assertEquals("w", app.status());
  }

  @Test public void pinyinPartialAcceptLeavesTheRestComposing() throws Exception {
    // Taking the candidate 你 uses only the syllable ni, so hao stays composing until 空格 commits 好.
    var app = typing("拼音 n i h a o 你");
    assertEquals("hao", app.status());
    app.keys("空格");
    assertEquals("你好", app.editor.getText().toString());
  }

  @Test public void englishModeTypesLettersAndModesAreRestored() throws Exception {
    assertEquals("hi", typing("拼音 英文 h i").editor.getText().toString());
    // The a你 result expects this second service to start in the English mode left by the first,
    // and 中/英 to return to pinyin.
    var again = typing("a 中/英 n i 空格");
    assertEquals("a你", again.editor.getText().toString());
  }

  @Test public void deleteEnterAndPunctuation() throws Exception {
    // The first 删除 only drops the pending code t. The second, with nothing composing, deletes the
    // committed 你.
    var app = typing("w q i y 空格 t 删除");
    assertEquals("你", app.editor.getText().toString());
    app.keys("删除");
    assertEquals("", app.editor.getText().toString());
    // 回车 commits the pending letters as typed and then a line break. 。 instead commits the first
    // candidate before the full stop.
    assertEquals("wq\n", typing("w q 回车").editor.getText().toString());
    assertEquals("你。", typing("w q 。").editor.getText().toString());
  }

  @Test public void shownHintsReachTodayExceptFromPasswordFields() throws Exception {
    var app = new Launcher();
    // A password field must record nothing, so today stays an empty array.
    app.open(true);
    app.keys("拼音 h a o");
    var bridge = new NativeBridge(app.service);
    assertEquals("[]", bridge.call(new JSONObject().put("op", "today")));
    app.open(false);
    app.keys("h a o");
    var good = new JSONArray(bridge.call(new JSONObject().put("op", "today"))).getJSONObject(0);
    assertEquals("good", good.getString("word"));
    // The daily count is keyed by ISO date, for example 2 for a word seen twice on the same day.
    assertEquals(1, good.getJSONObject("daily_counts").getInt(LocalDate.now().toString()));
    assertEquals("好", good.getString("source"));
    // Scrolling the strip reports the candidates it brings on screen, and none of the others again.
    app.keys("删除 删除 删除 五笔 w");
    // Child 2 of the keyboard is the scrolling candidate strip, the same view Launcher.candidates
    // reads.
    var strip = (HorizontalScrollView) app.keyboard.getChildAt(2);
    strip.scrollTo(10000, 0);
    strip.scrollTo(0, 0);
    var today = bridge.call(new JSONObject().put("op", "today"));
    // ":2}" would appear if scrolling back had counted an already reported word a second time.
    assertTrue(today, today.contains("\"word\":\"person\"") && today.contains("\"word\":\"today\"") && !today.contains(":2}"));
  }

  @Test public void errorPaths() throws Exception {
    assertEquals("没有这个候选词", typing("z 空格").status());
    // In English mode, / / stays in the text as typed and no translation starts.
    var english = typing("英文 h i / /");
    assertEquals("hi//", english.editor.getText().toString());
    assertEquals("英文 · // 翻译", english.status());
    var truncated = typing("");
    // With 600 characters and no line break before the cursor, // cannot find the paragraph's
    // start, so the status reports that instead of translating.
    truncated.editor.setText("中".repeat(600));
    truncated.editor.setSelection(600);
    truncated.keys("/ /");
    assertEquals("无法读取当前段落：段落过长，找不到段落开头", truncated.status());
    var app = typing("");
    new File(app.service.getFilesDir(), "dict.qj").delete();
    // An empty dictionary file makes NativeBridge's constructor fail with IllegalStateException.
    new File(app.service.getFilesDir(), "dict.qj").createNewFile();
    assertThrows(IllegalStateException.class, () -> new NativeBridge(app.service));
  }
}
