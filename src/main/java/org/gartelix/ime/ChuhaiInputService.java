/*
 * Runs an Android soft keyboard whose composing logic lives in a native engine that it drives with
 * JSON commands through NativeBridge. Key handlers send a command, and updateFrame applies the
 * engine's reply: it commits text, sets the composing region and rebuilds the candidate buttons.
 * Typing a slash may start a cloud translation, in which trigger asks the engine for a source
 * passage, translate posts it to a chat-completions endpoint on a worker thread, and Enter swaps
 * the passage in only if the editor is unchanged.
 */
package org.gartelix.ime;

import android.content.Intent;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChuhaiInputService extends InputMethodService {
  private NativeBridge nativeEngine;
  private LinearLayout candidates;
  private TextView status;
  /**
   * Mirror of the engine's current composing string, where empty means no pending input. If the
   * engine fails to load, it holds the error message so that the first updateFrame shows it as
   * status.
   */
  private String composition = "";
  /**
   * One worker thread, so translation requests run one after another.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private boolean english;
  /**
   * True for password fields and for editors that ask for no personalized learning. It is sent to
   * the engine as the privacy flag and also blocks the slash trigger and visibility reports.
   */
  private boolean privateField;
  /**
   * modeIndex indexes the wubi, pinyin, english array (0, 1, 2). lastChineseMode is 0 or 1 and is
   * the mode the 中/英 key returns to.
   */
  private int modeIndex = 0, lastChineseMode = 0;

  /**
   * original is non-null while a translation is pending. translated stays null until the reply
   * arrives, and Enter does nothing in between.
   */
  private String original, source, translated;
  private JSONArray terms;
  /**
   * originalCursor is the absolute cursor offset when the translation started. generation is
   * bumped by every trigger and cancel, and a background reply is applied only if the number it
   * captured still matches.
   */
  private int originalCursor, generation;
  private InputConnection translationClient;

  @Override public void onCreate() {
    super.onCreate();
    try {
      nativeEngine = new NativeBridge(this);
      var preferences = getSharedPreferences("keyboard", MODE_PRIVATE);
      // Falls back to the older "mode" key, where 1 meant pinyin and anything else wubi. An
      // out-of-range stored value is reset to wubi below.
      modeIndex = preferences.getInt("input_mode_v2",
          preferences.getInt("mode", 0) == 1 ? 1 : 0);
      if (modeIndex < 0 || modeIndex > 2) modeIndex = 0;
      lastChineseMode = preferences.getInt("chinese_mode", 0);
      if (lastChineseMode != 1) lastChineseMode = 0;
      english = modeIndex == 2;
      nativeEngine.frame(command("mode").put("mode", new String[]{"wubi", "pinyin", "english"}[modeIndex]));
    } catch (Exception error) { composition = "词库加载失败：" + error.getMessage(); }
  }

  @Override public View onCreateInputView() {
    var root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    status = new TextView(this); status.setTextSize(17);
    status.setPadding(12, 8, 12, 8); root.addView(status);
    var modes = new LinearLayout(this);
    addKey(modes, "五笔", () -> selectMode(0));
    addKey(modes, "拼音", () -> selectMode(1));
    addKey(modes, "英文", () -> selectMode(2));
    root.addView(modes);
    var scroller = new HorizontalScrollView(this);
    candidates = new LinearLayout(this);
    scroller.addView(candidates); root.addView(scroller);
    // Scrolling changes which candidates are on screen, so they are reported again.
    scroller.setOnScrollChangeListener((view, x, y, oldX, oldY) -> noteVisibleHints());
    String[] rows = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};
    // Each key's lambda captures the character of its own loop pass.
    for (var letters : rows) { var row = new LinearLayout(this); for (var ch : letters.toCharArray()) addKey(row, String.valueOf(ch), () -> type(String.valueOf(ch))); root.addView(row); }
    var function = new LinearLayout(this);
    addKey(function, "五/拼/英", () -> selectMode((modeIndex + 1) % 3));
    // Toggles between English and whichever Chinese mode was used last.
    addKey(function, "中/英", () -> selectMode(english ? lastChineseMode : 2));
    addKey(function, "删除", this::delete);
    addKey(function, "设置", () -> startActivity(new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    root.addView(function);
    var punctuation = new LinearLayout(this);
    for (var key : new String[]{"，", "。", "/", "空格", "回车", "取消"}) addKey(punctuation, key, () -> {
      // Space picks the first candidate while composing and otherwise inserts a plain space.
      if (key.equals("空格")) { if (!composition.isEmpty()) accept(0); else type(" "); }
      else if (key.equals("回车")) {
        // Without a pending translation, Enter is sent to the editor as a key press.
        if (original != null) acceptTranslation();
        else {
          // Pending composition goes through the engine's raw command and its reply is applied
          // before the Enter key events reach the editor.
          raw();
          var connection = getCurrentInputConnection();
          if (connection != null) {
            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
          }
        }
      }
      else if (key.equals("取消")) cancelTranslation();
      else type(key);
    });
    root.addView(punctuation);
    // An empty object has no compose key, so updateFrame fetches the current frame to fill the new
    // view.
    updateFrame(new JSONObject());
    return root;
  }
  private void addKey(LinearLayout row, String label, Runnable action) {
    var button = new Button(this); button.setText(label); button.setAllCaps(false);
    button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(0, 4, 0, 4);
    // Zero width with weight 1 gives every key in a row an equal share. The height is 48 dp in
    // pixels, e.g. 96 px at density 2.0.
    row.addView(button, new LinearLayout.LayoutParams(0,
        (int)(48 * getResources().getDisplayMetrics().density), 1f));
    button.setOnClickListener(view -> action.run());
  }

  @Override public void onStartInput(EditorInfo info, boolean restarting) {
    super.onStartInput(info, restarting); cancelTranslation(); clear();
    int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
    int klass = info.inputType & InputType.TYPE_MASK_CLASS;
    // Text and number password variations, or the no-personalized-learning option, mark the field
    // private.
    privateField = (klass == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
        || (klass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        || (info.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0;
    try { if (nativeEngine != null) nativeEngine.frame(command("privacy").put("private", privateField)); } catch (Exception error) { showStatus(error.getMessage()); }
  }
  @Override public void onFinishInput() { cancelTranslation(); clear(); super.onFinishInput(); }
  /**
   * shutdownNow interrupts a running request, and closing the bridge makes later engine calls
   * throw.
   */
  @Override public void onDestroy() { network.shutdownNow(); if (nativeEngine != null) nativeEngine.close(); super.onDestroy(); }

  private JSONObject command(String op) throws Exception { return new JSONObject().put("op", op); }
  private void showStatus(String text) { if (status != null) status.setText(text); }
  private void clear() { try { if (nativeEngine != null) nativeEngine.frame(command("clear")); composition = ""; } catch (Exception error) { showStatus(error.getMessage()); } }
  /**
   * A reply without a compose key is replaced by a fresh frame request.
   */
  private void updateFrame(JSONObject result) {
    try {
      if (nativeEngine == null) { showStatus(composition); return; }
      var frame = result.has("compose") ? result : nativeEngine.frame(command("frame"));
      composition = frame.optString("compose");
      var connection = getCurrentInputConnection();
      if (connection != null) {
        // A JSON null commit counts as none. The commit is written before the composing text, so
        // the new composing region starts after the committed text.
        var commit = frame.isNull("commit") ? "" : frame.optString("commit");
        if (!commit.isEmpty()) connection.commitText(commit, 1);
        if (!composition.isEmpty()) connection.setComposingText(composition, 1);
        else { connection.setComposingText("", 1); connection.finishComposingText(); }
      }
      if (candidates != null) {
        candidates.removeAllViews();
        var texts = frame.optJSONArray("candidates");
        var notes = frame.optJSONArray("annotations");
        if (texts != null) for (int i = 0; i < texts.length(); i++) {
          var button = new Button(this);
          // When the annotation at the same index is non-empty, it appears on a second line.
          // Clicking a button accepts that index.
          button.setText(texts.getString(i) + (notes == null || notes.optString(i).isEmpty() ? "" : "\n" + notes.optString(i)));
          candidates.addView(button);
          final int index = i; button.setOnClickListener(view -> accept(index));
        }
      }
      // Posted so that visibility is measured after the rebuilt buttons are laid out.
      if (candidates != null) candidates.post(this::noteVisibleHints);
      // While a translation is pending, the status line belongs to it.
      if (original == null) {
        String[] labels = {"五笔", "拼音", "英文"};
        showStatus(composition.isEmpty() ? labels[modeIndex] + " · // 翻译" : composition);
      }
    } catch (Exception error) { showStatus("输入失败：" + error.getMessage()); }
  }
  private void noteVisibleHints() {
    if (nativeEngine == null || candidates == null || privateField) return;
    try {
      var visible = new JSONArray();
      var rect = new Rect();
      // A child counts as visible if part of it with nonzero size is on screen. call is used
      // rather than frame, so the reply is not checked.
      for (int i = 0; i < candidates.getChildCount(); i++)
        if (candidates.getChildAt(i).getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0) visible.put(i);
      // Reports the indices of candidates currently on screen.
      nativeEngine.call(command("visible").put("indices", visible));
    } catch (Exception error) { showStatus(error.getMessage()); }
  }

  /**
   * Any key cancels a pending translation. If trigger declines, the slash falls through and is
   * committed as ordinary text.
   */
  private void type(String text) {
    var connection = getCurrentInputConnection(); if (connection == null) return;
    if (original != null) cancelTranslation();
    if (text.equals("/") && composition.isEmpty() && !privateField && trigger(connection)) return;
    // Lowercase letters in a Chinese mode go into the engine. Anything else first accepts the top
    // candidate if composing, so a digit after typed letters commits both.
    if (!english && text.length() == 1 && text.charAt(0) >= 'a' && text.charAt(0) <= 'z') {
      try { updateFrame(nativeEngine.frame(command("push").put("text", text))); } catch (Exception error) { showStatus(error.getMessage()); }
    } else { if (!composition.isEmpty()) accept(0); connection.commitText(text, 1); }
  }
  private void accept(int index) { try { updateFrame(nativeEngine.frame(command("accept").put("index", index))); } catch (Exception error) { showStatus(error.getMessage()); } }
  private void raw() { if (composition.isEmpty()) return; try { updateFrame(nativeEngine.frame(command("raw"))); } catch (Exception error) { showStatus(error.getMessage()); } }
  /**
   * With nothing composed, Delete removes one code point before the cursor, so a character outside
   * the BMP goes as a whole.
   */
  private void delete() {
    cancelTranslation(); if (!composition.isEmpty()) { try { updateFrame(nativeEngine.frame(command("delete"))); } catch (Exception error) { showStatus(error.getMessage()); } }
    else { var connection = getCurrentInputConnection(); if (connection != null) connection.deleteSurroundingTextInCodePoints(1, 0); }
  }
  private void selectMode(int index) {
    // raw runs before modeIndex changes, so pending input is resolved under the old mode.
    cancelTranslation(); raw(); modeIndex = index; english = index == 2;
    if (!english) lastChineseMode = index;
    getSharedPreferences("keyboard", MODE_PRIVATE).edit()
        .putInt("input_mode_v2", modeIndex).putInt("chinese_mode", lastChineseMode).apply();
    try { updateFrame(nativeEngine.frame(command("mode").put("mode", new String[]{"wubi", "pinyin", "english"}[modeIndex]))); } catch (Exception error) { showStatus(error.getMessage()); }
  }

  private boolean trigger(InputConnection connection) {
    try {
      var selected = connection.getExtractedText(new ExtractedTextRequest(), 0);
      // Only a collapsed cursor at a known position can start a translation.
      if (selected == null || selected.selectionStart != selected.selectionEnd || selected.selectionStart < 0) return false;
      var before = connection.getTextBeforeCursor(500, 0);
      if (before == null) return false;
      int absoluteCursor = selected.startOffset + selected.selectionStart;
      // The engine is told when the passage may be cut off, e.g. cursor 800 with 500 characters
      // read gives truncated true.
      boolean truncated = absoluteCursor > before.length();
      var task = nativeEngine.frame(command("trigger").put("before", before.toString()).put("truncated", truncated));
      if (!task.has("source")) return false;
      var preferences = getSharedPreferences("cloud", MODE_PRIVATE);
      if (!preferences.getBoolean("enabled", false)) { showStatus("请先在设置中启用云翻译"); return false; }
      var url = preferences.getString("url", "");
      if (!url.startsWith("https://")) { showStatus("翻译接口需要 HTTPS"); return false; }
      // The first "/" is already in the editor and the second one is never typed, so original is
      // the source plus that one slash.
      source = task.getString("source"); original = source + "/"; originalCursor = absoluteCursor;
      translationClient = connection; translated = null; terms = new JSONArray(); int request = ++generation;
      showStatus("翻译中… 取消保留原文");
      // The values are copied to locals so the worker does not read fields that the main thread
      // may reset.
      var content = source; var system = task.getString("system"); var model = preferences.getString("model", ""); var key = preferences.getString("key", "");
      network.execute(() -> translate(request, url, model, key, content, system));
      // true tells type not to commit the slash.
      return true;
    } catch (Exception error) { showStatus("无法读取当前段落：" + error.getMessage()); return false; }
  }

  /**
   * Runs on the network thread, and its results reach service state only through posts to the main
   * looper.
   */
  private void translate(int request, String baseUrl, String model, String key, String text, String system) {
    HttpURLConnection connection = null;
    try {
      var endpoint = baseUrl.replaceAll("/+$", "");
      // Trailing slashes are stripped and /chat/completions is appended unless already present, so
      // a base ending in /v1/ becomes .../v1/chat/completions.
      if (!endpoint.endsWith("/chat/completions")) endpoint += "/chat/completions";
      connection = (HttpURLConnection) new URL(endpoint).openConnection();
      connection.setRequestMethod("POST"); connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
      // With redirects off, a 3xx reply fails the status check.
      connection.setInstanceFollowRedirects(false); connection.setDoOutput(true);
      connection.setRequestProperty("Authorization", "Bearer " + key); connection.setRequestProperty("Content-Type", "application/json");
      var content = new JSONObject().put("text", text).put("target_language", "en");
      var messages = new JSONArray().put(new JSONObject().put("role", "system").put("content", system))
          .put(new JSONObject().put("role", "user").put("content", content.toString()));
      var body = new JSONObject().put("model", model).put("messages", messages).put("max_tokens", 1500)
          .toString().getBytes(StandardCharsets.UTF_8);
      try (var output = connection.getOutputStream()) { output.write(body); }
      if (connection.getResponseCode() != 200) throw new IllegalStateException("接口返回 " + connection.getResponseCode());
      var response = new ByteArrayOutputStream();
      // Reading fails once the body would exceed 1 << 20 bytes (1 MiB).
      try (var input = connection.getInputStream()) { byte[] buffer = new byte[8192]; for (int r; (r = input.read(buffer)) != -1; ) { if (response.size() + r > 1 << 20) throw new IllegalStateException("接口回复过大"); response.write(buffer, 0, r); } }
      var completion = new JSONObject(response.toString("UTF-8"));
      // The first choice's message content must itself be JSON, with a sentence and optionally a
      // terms array.
      var result = new JSONObject(completion.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"));
      var sentence = result.getString("sentence").trim();
      if (sentence.isEmpty()) throw new IllegalStateException("译文为空");
      // Applied only if no newer trigger or cancel has happened and the translation is still
      // pending.
      new Handler(getMainLooper()).post(() -> { if (generation == request && original != null) { translated = sentence; terms = result.optJSONArray("terms"); showStatus(sentence + "\n回车使用 · 取消保留原文"); } });
    } catch (Exception error) {
      // A failure cancels only its own request, so a stale error cannot discard a newer
      // translation.
      new Handler(getMainLooper()).post(() -> { if (generation == request) { cancelTranslation(); showStatus("翻译失败，原文已保留：" + error.getMessage()); } });
    } finally { if (connection != null) connection.disconnect(); }
  }

  /**
   * Replaces the text only if the same connection has a collapsed cursor at the recorded offset
   * and the text just before it equals original. Otherwise the original text stays.
   */
  private void acceptTranslation() {
    if (translated == null) return;
    var connection = getCurrentInputConnection();
    var selected = connection == null ? null : connection.getExtractedText(new ExtractedTextRequest(), 0);
    var previous = connection == null ? null : connection.getTextBeforeCursor(original.length(), 0);
    if (connection != translationClient || selected == null || selected.selectionStart != selected.selectionEnd ||
        selected.startOffset + selected.selectionStart != originalCursor || previous == null || !previous.toString().equals(original)) {
      cancelTranslation(); showStatus("输入位置已变化，原文已保留"); return;
    }
    // The batch edit groups the delete and the commit into one change.
    connection.beginBatchEdit(); connection.deleteSurroundingText(original.length(), 0);
    connection.commitText(translated, 1); connection.endBatchEdit();
    // A failure to record the pair is only reported, and the replacement already made stays.
    try { nativeEngine.frame(command("record").put("source", source).put("translation", translated)
        .put("terms", terms == null ? new JSONArray() : terms)); }
    catch (Exception error) { showStatus("词条保存失败：" + error.getMessage()); }
    cancelTranslation();
  }

  /**
   * Bumping generation invalidates any in-flight reply.
   */
  private void cancelTranslation() { generation++; original = source = translated = null; terms = null; translationClient = null; if (status != null) showStatus("出海舰"); }
}
