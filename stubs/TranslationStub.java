// Stand-in for the OpenAI-compatible chat-completions service that cloud translation calls: a
// small HTTPS server on localhost that translates word by word with the app's own glossary.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TranslationStub {
  /** Serves on the loopback port given, with the key in keystore (password changeit); returns the address. */
  public static String start(Path glossary, Path keystore, int port) throws Exception {
    Map<String, String> english = new HashMap<>();
    int longest = 0;
    for (var line : Files.readAllLines(glossary)) {
      var parts = line.split("\t");
      if (parts.length == 2 && english.putIfAbsent(parts[0], parts[1]) == null) longest = Math.max(longest, parts[0].length());
    }
    var password = "changeit".toCharArray();
    var keys = KeyStore.getInstance("PKCS12");
    try (var input = new FileInputStream(keystore.toFile())) { keys.load(input, password); }
    var managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    var ssl = SSLContext.getInstance("TLS");
    ssl.init(managers.getKeyManagers(), null, null);
    var server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    int maximum = longest;
    server.createContext("/", exchange -> {
      try { answer(exchange, english, maximum); } catch (Exception error) { reply(exchange, 400, "{\"error\":\"bad request\"}"); }
      finally { exchange.close(); }
    });
    server.start();
    return "https://localhost:" + server.getAddress().getPort() + "/v1";
  }

  private static void answer(HttpExchange exchange, Map<String, String> english, int longest) throws Exception {
    var authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) { reply(exchange, 404, "{}"); return; }
    // Any non-blank bearer token passes here, whereas the real chat-completions service answers
    // 401 to a key it does not recognise.
    if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) { reply(exchange, 401, "{\"error\":\"no key\"}"); return; }
    var messages = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("messages");
    String text = "";
    // Only the text field inside the last user message is read. The model and the other messages
    // are ignored, and the glossary lookup takes the place of a language model.
    for (int i = 0; i < messages.length(); i++)
      if (messages.getJSONObject(i).getString("role").equals("user")) text = new JSONObject(messages.getJSONObject(i).getString("content")).getString("text");
    var words = new ArrayList<String>();
    var terms = new JSONArray();
    var used = new HashSet<String>();
    for (int at = 0; at < text.length();) {
      int length = Math.min(longest, text.length() - at);
      while (length > 0 && !english.containsKey(text.substring(at, at + length))) length--;
      if (length == 0) { at++; continue; }
      var chinese = text.substring(at, at + length);
      words.add(english.get(chinese));
      if (used.add(chinese)) terms.put(new JSONObject().put("word", english.get(chinese)).put("meaning", chinese));
      at += length;
    }
    var content = new JSONObject().put("sentence", String.join(" ", words)).put("terms", terms);
    var message = new JSONObject().put("role", "assistant").put("content", content.toString());
    reply(exchange, 200, new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("message", message))).toString());
  }

  private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
    var bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
