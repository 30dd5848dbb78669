/*
 * Copies the bundled dictionary files into the app's files directory and starts the native engine
 * on that directory. It then passes UTF-8 JSON commands to the engine through one native handle.
 * frame turns an error field in the reply into an exception, and close makes further calls fail.
 */
package org.gartelix.ime;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class NativeBridge implements AutoCloseable {
  static { System.loadLibrary("chuhai"); }
  private long handle;

  NativeBridge(Context context) throws Exception {
    var directory = context.getFilesDir();
    // Copy bundled dictionaries out of the assets once, via a temporary file.
    for (var name : new String[]{"dict.qj", "wubi86.tsv", "glossary-en.qj"}) {
      var file = new File(directory, name);
      if (!file.exists()) {
        // Copying to a .tmp name and renaming means an interrupted copy never leaves a partial
        // file under the final name, so the next start retries it.
        var temporary = new File(directory, name + ".tmp");
        try (var input = context.getAssets().open(name);
             var output = new FileOutputStream(temporary)) {
          byte[] buffer = new byte[16384]; for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        }
        if (!temporary.renameTo(file)) throw new IllegalStateException("词库初始化失败");
      }
    }
    handle = create(directory.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
    // A zero handle means the engine could not start.
    if (handle == 0) throw new IllegalStateException("输入内核启动失败，请检查词库");
  }

  String call(JSONObject command) throws Exception {
    if (handle == 0) throw new IllegalStateException("输入内核已关闭");
    var response = callBytes(handle, command.toString().getBytes(StandardCharsets.UTF_8));
    if (response == null) throw new IllegalStateException("输入内核返回失败");
    return new String(response, StandardCharsets.UTF_8);
  }

  JSONObject frame(JSONObject command) throws Exception {
    var result = new JSONObject(call(command));
    if (result.has("error")) throw new IllegalStateException(result.getString("error"));
    return result;
  }

  /**
   * Zeroing the handle makes close repeatable and makes later calls throw instead of reaching a
   * destroyed handle.
   */
  @Override public void close() { if (handle != 0) { destroy(handle); handle = 0; } }
  private static native long create(byte[] directory);
  private static native byte[] callBytes(long handle, byte[] command);
  private static native void destroy(long handle);
}
