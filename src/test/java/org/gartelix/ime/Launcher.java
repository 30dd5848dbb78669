package org.gartelix.ime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.TranslationStub;

/**
 * The start: hosts the keyboard under Robolectric as Android does and presses the keys given.
 * mvn -q test -Dtest=Launcher -Dkeys="w q i y 空格" [-Dpassword=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  /**
   * Static so the server starts once per JVM; a second start on the fixed port 8443 would fail to
   * bind.
   */
  static String stub;
  /**
   * The real manager, captured once. Later open calls would otherwise fetch the proxy from the
   * cache and make it forward to itself.
   */
  static Object system;
  ChuhaiInputService service;
  EditText editor;
  ViewGroup keyboard;
  SettingsActivity settings;
  AlertDialog dialog;
  Intent started;
  boolean picker;
  private final List<String> settingsTexts = new ArrayList<>();

  @Test public void start() throws Exception {
    System.out.println("翻译服务替身（stubs/TranslationStub）：" + startStub());
    open(Boolean.getBoolean("password"));
    System.out.println(screen());
    keys(System.getProperty("keys", ""));
  }

  /** Presses each space-separated label and prints the screen after it. */
  void keys(String labels) throws Exception {
    // Splits on runs of spaces; a blank string yields one empty label, which is skipped, so
    // typing("") presses nothing.
    for (var key : labels.trim().split(" +")) if (!key.isEmpty()) { press(key); System.out.println(key + " → " + screen()); }
  }

  /** A launcher on a plain editor that has pressed the keys given. */
  static Launcher typing(String keys) throws Exception {
    var app = new Launcher();
    app.open(false);
    app.keys(keys);
    return app;
  }

  static String startStub() throws Exception {
    if (stub == null) stub = TranslationStub.start(Path.of("src/main/assets/glossary-en.qj"), Path.of("target/stub.p12"), 8443);
    return stub;
  }

  /** Creates the service, shows its keyboard under an editor and starts input on that editor. */
  void open(boolean password) throws Exception {
    service = Robolectric.buildService(ChuhaiInputService.class).create().get();
    var host = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    var layout = new LinearLayout(host);
    layout.setOrientation(LinearLayout.VERTICAL);
    editor = new EditText(host);
    if (password) editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // The input view is built before input starts, as the system does, and placed under the editor
    // so isShown() holds for its keys.
    keyboard = (ViewGroup) service.onCreateInputView();
    layout.addView(editor);
    layout.addView(keyboard);
    host.setContentView(layout);
    editor.requestFocus();
    // The system's input-method service, which shows the picker that the settings screen asks for.
    var invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
    var getService = invoker.getDeclaredMethod("getService");
    getService.setAccessible(true);
    if (system == null) system = getService.invoke(null);
    var cache = invoker.getDeclaredField("sServiceCache");
    cache.setAccessible(true);
    var manager = Class.forName("com.android.internal.view.IInputMethodManager");
    // Every call still reaches the real service; the proxy only records that the picker was asked
    // for.
    cache.set(null, Proxy.newProxyInstance(manager.getClassLoader(), new Class<?>[]{manager}, (proxy, method, arguments) -> {
      if (method.getName().startsWith("showInputMethodPicker")) { picker = true; System.out.println("系统：显示输入法选择器"); }
      return method.invoke(system, arguments);
    }));
    var info = new EditorInfo();
    // doStartInput is not public; calling it binds the editor's connection as the system would.
    // false means a fresh start, not a restart.
    var startInput = InputMethodService.class.getDeclaredMethod("doStartInput", InputConnection.class, EditorInfo.class, boolean.class);
    startInput.setAccessible(true);
    startInput.invoke(service, editor.onCreateInputConnection(info), info, false);
    idle();
  }

  /** Presses a key of the open dialog, the settings screen or the keyboard, in that order. */
  void press(String label) throws Exception {
    // Dialog first, so its buttons win over keyboard keys with the same label. fill comes before
    // click, so a hint=value label never matches a button. A label nothing matches throws.
    if (!(dialog != null && dialog.isShowing() && pressInDialog(label))
        && !(settings != null && (fill(label) || click(settings.getWindow().getDecorView(), label)))
        && !click(keyboard, label)) throw new IllegalArgumentException("没有这个键：" + label);
    idle();
    // A translation's result comes back on the network thread and is posted to the main looper.
    for (int wait = 0; wait < 200 && status().startsWith("翻译中"); wait++) { Thread.sleep(50); idle(); }
    // getNextStartedActivity consumes the intent, so each start is seen once; only a
    // SettingsActivity intent builds the settings screen.
    started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(SettingsActivity.class.getName())) {
      settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
      settingsTexts.clear();
      // Snapshot of the screen's texts so screen() reports only what appears later.
      settingsTexts.addAll(texts(settings.getWindow().getDecorView(), new ArrayList<>()));
    } else if (started != null) System.out.println("启动：" + started.getAction());
    var latest = (AlertDialog) ShadowDialog.getLatestDialog();
    // Comparing with the held dialog keeps one dialog from being reported twice.
    if (latest != null && latest != dialog && latest.isShowing()) {
      dialog = latest;
      var items = items();
      System.out.println("对话框「" + shadowOf(dialog).getTitle() + "」" + (items == null ? shadowOf(dialog).getMessage() : String.join(" | ", items)).toString().replace("\n", " / "));
    }
  }

  /** The open dialog's list items, or null when it shows a message. */
  CharSequence[] items() { return TextUtils.isEmpty(shadowOf(dialog).getMessage()) ? shadowOf(dialog).getItems() : null; }

  private boolean pressInDialog(String label) {
    var items = items();
    for (int i = 0; items != null && i < items.length; i++)
      if (matches(items[i].toString(), label)) { shadowOf(dialog).clickOnItem(i); return true; }
    return click(dialog.getWindow().getDecorView(), label);
  }

  /** hint=value types value into the settings field whose hint starts with hint. */
  private boolean fill(String label) {
    int equals = label.indexOf('=');
    // No '=' or a leading '=' is not a fill. The value is everything after the first '=', spaces
    // included.
    if (equals <= 0) return false;
    for (var view : views(settings.getWindow().getDecorView(), new ArrayList<>()))
      if (view instanceof EditText && ((EditText) view).getHint().toString().startsWith(label.substring(0, equals))) {
        ((EditText) view).setText(label.substring(equals + 1));
        return true;
      }
    return false;
  }

  private static boolean click(View root, String label) {
    for (var view : views(root, new ArrayList<>()))
      if (view instanceof Button && view.isShown() && matches(((Button) view).getText().toString(), label)) { view.performClick(); return true; }
    return false;
  }

  /** A label names a control by its whole text, its first line or its first word. */
  private static boolean matches(String text, String label) {
    // "good" matches "good — 好\n…" by its first word; "you — 你" matches "you — 你\n今日出现…" by its
    // first line.
    return text.equals(label) || text.startsWith(label + "\n") || text.startsWith(label + " ");
  }

  private static List<View> views(View view, List<View> found) {
    found.add(view);
    // Pre-order, root first, so the first match in layout order wins.
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
    return found;
  }

  private static List<String> texts(View root, List<String> found) {
    for (var view : views(root, new ArrayList<>()))
      if (view instanceof TextView && !(view instanceof Button) && !(view instanceof EditText)) found.add(((TextView) view).getText().toString());
    return found;
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Child 0 is the status line and child 2 the scroll view holding the candidate row; newlines in
   * labels print as '/'.
   */
  String status() { return ((TextView) keyboard.getChildAt(0)).getText().toString(); }

  String candidates() {
    var strip = (ViewGroup) ((ViewGroup) keyboard.getChildAt(2)).getChildAt(0);
    var labels = new ArrayList<String>();
    for (int i = 0; i < strip.getChildCount(); i++) labels.add(((Button) strip.getChildAt(i)).getText().toString().replace('\n', '/'));
    return String.join(" ", labels);
  }

  /** The editor, status line and candidate strip, and what the settings screen newly says. */
  String screen() {
    var shown = "编辑框「" + editor.getText() + "」 状态「" + status() + "」 候选「" + candidates() + "」";
    if (settings == null) return shown;
    var said = texts(settings.getWindow().getDecorView(), new ArrayList<>());
    said.removeAll(settingsTexts);
    return shown + (said.isEmpty() ? "" : " 设置页「" + String.join(" ", said) + "」");
  }
}
