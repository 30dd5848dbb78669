/*
 * Builds a settings screen in code: a vertical list inside a scroll view, filled by small helpers
 * that each append one view to root, so the order of calls is the order on screen. It links to the
 * system input-method settings and picker. It checks and stores cloud translation settings in the
 * private "cloud" preferences, and shows a licence dialog read from an asset. A daily word review
 * talks to a NativeBridge held in nativeEngine, which is opened at creation, reopened for each
 * review and closed on destroy. Errors are shown as text instead of being thrown.
 */
package org.gartelix.ime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SettingsActivity extends Activity {
    private LinearLayout root;
    /**
     * Replaced on each review, and the previous instance is closed first, so at most one is open
     * at a time.
     */
    private NativeBridge nativeEngine;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // root must be assigned before any text, button or field call, because every helper
        // appends to it.
        ScrollView scroll = new ScrollView(this); root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24,24,24,24); scroll.addView(root); setContentView(scroll);
        text("出海舰", 26);
        text("五笔86 · 拼音 · 混输\n中文输入后 // 翻译，回车确认使用。", 17);
        button("启用出海舰键盘", () -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        button("选择输入法", () -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker());
        SharedPreferences prefs = getSharedPreferences("cloud", MODE_PRIVATE);
        text("整句云翻译", 22);
        text("仅在你主动触发翻译时，发送当前中文段落给你配置的服务。密码框不翻译。接口费用由服务商收取。", 15);
        CheckBox enabled = new CheckBox(this); enabled.setText("启用云翻译"); enabled.setChecked(prefs.getBoolean("enabled", false)); root.addView(enabled);
        EditText url = field("兼容接口地址，例如 https://服务商/v1", prefs.getString("url",""), false);
        EditText model = field("模型名称", prefs.getString("model",""), false);
        EditText key = field("API 密钥", prefs.getString("key",""), true);
        TextView status = text("", 15);
        button("保存设置", () -> { String clean = url.getText().toString().trim();
            // Checks run only when translation is enabled, so with the box unchecked an http URL
            // or blank fields still save.
            if (enabled.isChecked() && (!clean.startsWith("https://") || model.getText().toString().trim().isEmpty() || key.getText().toString().trim().isEmpty())) { status.setText("请填写 HTTPS 接口、模型和密钥"); return; }
            // All four values go into one edit, so apply commits them together.
            prefs.edit().putBoolean("enabled",enabled.isChecked()).putString("url",clean).putString("model",model.getText().toString().trim()).putString("key",key.getText().toString().trim()).apply(); status.setText("已保存"); });
        button("今日学词", this::showWords);
        // Reads the asset in 8192-byte chunks until read returns -1, then decodes the whole buffer
        // as UTF-8 once, so a multi-byte character split across chunks stays intact.
        button("开源许可与数据来源", () -> { try (InputStream input = getAssets().open("NOTICE.txt")) { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; for (int count; (count = input.read(buffer)) != -1;) { output.write(buffer,0,count); }
            new AlertDialog.Builder(this).setTitle("开源许可与数据来源").setMessage(output.toString("UTF-8")).setPositiveButton("关闭", null).show(); }
            catch (Exception exception) { status.setText(exception.getMessage()); } });
        // If creation fails, nativeEngine stays null; showWords still works because it makes a new
        // one.
        try { nativeEngine = new NativeBridge(this); } catch (Exception exception) { status.setText(exception.getMessage()); }
    }

    /**
     * Returns the view so a caller, such as the status line, can update it later.
     */
    private TextView text(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setPadding(0,12,0,12); root.addView(view); return view; }
    private void button(String label, Runnable action) { Button button = new Button(this); button.setText(label); root.addView(button); button.setOnClickListener(ignored -> action.run()); }
    private EditText field(String hint, String initial, boolean password) { EditText edit = new EditText(this); edit.setHint(hint); edit.setText(initial); edit.setSingleLine(true); if (password) { edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); } root.addView(edit); return edit; }

    private void showWords() {
        try {
            if (nativeEngine != null) { nativeEngine.close(); }
            // The reply is parsed as a JSON array, and each element must be an object with word,
            // meaning, source and translation strings, or getString throws into the outer catch.
            nativeEngine = new NativeBridge(this); JSONArray words = new JSONArray(nativeEngine.call(new JSONObject().put("op","today")));
            // A daily count is shown only when daily_counts has a key equal to
            // LocalDate.now().toString(), the yyyy-MM-dd form. Otherwise the old-record label is
            // used.
            String[] labels = new String[words.length()]; for (int index = 0; index < words.length(); ++index) { JSONObject item = words.getJSONObject(index); labels[index] = item.getString("word") + " — " + item.getString("meaning") + "\n今日出现：" + (item.optJSONObject("daily_counts") != null && item.optJSONObject("daily_counts").has(LocalDate.now().toString()) ? item.optJSONObject("daily_counts").optInt(LocalDate.now().toString()) + " 次" : "旧记录未统计") + "\n来源：" + item.optJSONArray("origins") + "\n" + item.getString("source") + "\n" + item.getString("translation"); }
            // An empty array gets a hint dialog and returns, instead of opening a list with no
            // items.
            if (labels.length == 0) { new AlertDialog.Builder(this).setTitle("今日学词").setMessage("今天还没有词条，完成中文输入或接受英文译文后再来复习。").setPositiveButton("知道了", null).show(); return; }
            // List positions match the indices in words, so the tapped index finds the same
            // entry's word.
            new AlertDialog.Builder(this).setTitle("今日学词 · 点击可标记已掌握").setItems(labels, (ignored, index) -> {
                // Reads nativeEngine when the button is pressed. Errors are added as new text
                // lines at the end of root.
                try { String targetWord = words.getJSONObject(index).getString("word"); new AlertDialog.Builder(this).setTitle(targetWord).setMessage("已掌握这个词？").setPositiveButton("已掌握", (second, choice) -> { try { nativeEngine.frame(new JSONObject().put("op","mastered").put("word", targetWord)); } catch (Exception exception) { text(exception.getMessage(), 15); } }).setNegativeButton("继续学习", null).show(); }
                catch (Exception exception) { text(exception.getMessage(), 15); } }).show();
        } catch (Exception exception) { text("词本读取失败：" + exception.getMessage(), 15); }
    }

    /**
     * Closes the current bridge, if any, before calling super.onDestroy.
     */
    @Override public void onDestroy() { if (nativeEngine != null) { nativeEngine.close(); } super.onDestroy(); }
}
