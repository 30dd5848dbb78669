// The input engine behind NativeBridge: wubi 86, pinyin and English composition, the `//`
// translation trigger, and the word book of English words met today (wordbook.json).
#include <jni.h>

#include <algorithm>
#include <ctime>
#include <fstream>
#include <map>
#include <set>
#include <string>
#include <vector>

#include <nlohmann/json.hpp>

using nlohmann::json;
using std::string;

namespace {

struct Entry { string key, word; };
struct Candidate { string word; size_t covers; };

struct Engine {
  string directory, mode = "wubi", compose, commit;
  bool privateField = false;
  std::vector<Entry> wubi, pinyin;
  std::map<string, string> glossary;
  std::vector<Candidate> candidates;
  std::set<size_t> counted;  // indices of the current candidate list already counted as met
};

const char* kSystem =
    "你是翻译助手。用户消息是 JSON {\"text\": 中文段落, \"target_language\": 目标语言代码}。"
    "把 text 译成 target_language，只回复一个 JSON 对象："
    "{\"sentence\": 译文, \"terms\": [{\"word\": 英文词, \"meaning\": 中文释义}]}，"
    "terms 列出译文中值得学习的英文词。";

bool load(const string& path, std::vector<Entry>& entries) {
  std::ifstream input(path);
  for (string line; std::getline(input, line);) {
    auto tab = line.find('\t');
    if (tab != string::npos && tab > 0 && tab + 1 < line.size()) entries.push_back({line.substr(0, tab), line.substr(tab + 1)});
  }
  return !entries.empty();
}

string today() {
  char text[11];
  std::time_t now = std::time(nullptr);
  std::strftime(text, sizeof text, "%Y-%m-%d", std::localtime(&now));
  return text;
}

json readBook(const Engine& engine) {
  std::ifstream input(engine.directory + "/wordbook.json");
  json book = json::parse(input, nullptr, false);
  return book.is_object() ? book : json::object();
}

void writeBook(const Engine& engine, const json& book) {
  std::ofstream(engine.directory + "/wordbook.json") << book.dump();
}

void meet(const Engine& engine, const string& word, const string& meaning, const string& origin,
          const string& source, const string& translation) {
  if (engine.privateField) return;
  json book = readBook(engine);
  json& item = book[word];
  item["meaning"] = meaning;
  json& count = item["daily_counts"][today()];
  count = count.is_number() ? count.get<int>() + 1 : 1;
  if (!item.contains("origins")) item["origins"] = json::array();
  if (std::find(item["origins"].begin(), item["origins"].end(), origin) == item["origins"].end()) item["origins"].push_back(origin);
  // A translation's sentence pair wins over the candidate and hint a word was first met with.
  if (origin == "翻译" || !item.contains("source")) { item["source"] = source; item["translation"] = translation; }
  writeBook(engine, book);
}

void refresh(Engine& engine) {
  std::vector<Candidate> found;
  const string& compose = engine.compose;
  // A word that several of its codes match is listed once.
  auto add = [&found](const string& word, size_t covers) {
    for (auto& candidate : found) if (candidate.word == word) return;
    found.push_back({word, covers});
  };
  if (engine.mode == "wubi" && !compose.empty()) {
    for (auto& entry : engine.wubi) if (entry.key == compose) add(entry.word, compose.size());
    for (auto& entry : engine.wubi) if (entry.key.compare(0, compose.size(), compose) == 0) add(entry.word, compose.size());
  } else if (engine.mode == "pinyin") {
    for (size_t length = compose.size(); length > 0; --length)
      for (auto& entry : engine.pinyin) if (entry.key.size() == length && compose.compare(0, length, entry.key) == 0) add(entry.word, length);
  }
  bool same = found.size() == engine.candidates.size();
  for (size_t i = 0; same && i < found.size(); ++i) same = found[i].word == engine.candidates[i].word;
  if (!same) engine.counted.clear();
  engine.candidates = found;
}

json frame(Engine& engine) {
  json result = {{"compose", engine.compose}, {"commit", engine.commit}, {"candidates", json::array()}, {"annotations", json::array()}};
  for (auto& candidate : engine.candidates) {
    auto hint = engine.glossary.find(candidate.word);
    result["candidates"].push_back(candidate.word);
    result["annotations"].push_back(hint == engine.glossary.end() ? "" : hint->second);
  }
  engine.commit.clear();
  return result;
}

bool hasChinese(const string& text) {
  for (unsigned char byte : text) if (byte >= 0xE4 && byte <= 0xE9) return true;  // U+4000..U+9FFF
  return false;
}

json run(Engine& engine, const json& command) {
  const string op = command.at("op");
  if (op == "mode") {
    engine.mode = command.at("mode");
    engine.compose.clear();
  } else if (op == "privacy") {
    engine.privateField = command.at("private");
  } else if (op == "clear") {
    engine.compose.clear();
  } else if (op == "push") {
    if (engine.mode == "wubi" && engine.compose.size() == 4) {
      engine.commit += engine.candidates.empty() ? engine.compose : engine.candidates[0].word;
      engine.compose.clear();
    }
    engine.compose += command.at("text").get<string>();
  } else if (op == "accept") {
    size_t index = command.at("index");
    if (index >= engine.candidates.size()) return {{"error", "没有这个候选词"}};
    engine.commit += engine.candidates[index].word;
    engine.compose.erase(0, engine.candidates[index].covers);
  } else if (op == "raw") {
    engine.commit += engine.compose;
    engine.compose.clear();
  } else if (op == "delete") {
    if (!engine.compose.empty()) engine.compose.pop_back();
  } else if (op == "visible") {
    for (size_t index : command.at("indices")) {
      if (index >= engine.candidates.size() || !engine.counted.insert(index).second) continue;
      const string& word = engine.candidates[index].word;
      auto hint = engine.glossary.find(word);
      if (hint != engine.glossary.end()) meet(engine, hint->second, word, "输入", word, hint->second);
    }
    return frame(engine);
  } else if (op == "trigger") {
    string before = command.at("before");
    if (before.empty() || before.back() != '/') return frame(engine);
    before.pop_back();
    auto lineBreak = before.find_last_of('\n');
    if (lineBreak == string::npos && command.at("truncated").get<bool>()) return {{"error", "段落过长，找不到段落开头"}};
    string paragraph = lineBreak == string::npos ? before : before.substr(lineBreak + 1);
    paragraph.erase(0, paragraph.find_first_not_of(" \t\r"));
    if (!hasChinese(paragraph)) return frame(engine);
    return {{"source", paragraph}, {"system", kSystem}};
  } else if (op == "record") {
    for (auto& term : command.at("terms")) {
      string word = term.value("word", ""), meaning = term.value("meaning", "");
      if (!word.empty() && !meaning.empty()) meet(engine, word, meaning, "翻译", command.at("source"), command.at("translation"));
    }
    return frame(engine);
  } else if (op == "today") {
    json words = json::array();
    json book = readBook(engine);
    for (auto& [word, item] : book.items())
      if (!item.value("mastered", false) && item["daily_counts"].contains(today())) {
        json shown = item;
        shown.erase("mastered");
        shown["word"] = word;
        words.push_back(shown);
      }
    return words;
  } else if (op == "mastered") {
    json book = readBook(engine);
    const string word = command.at("word");
    if (!book.contains(word)) return {{"error", "词本里没有这个词"}};
    book[word]["mastered"] = true;
    writeBook(engine, book);
    return frame(engine);
  } else if (op != "frame") {
    return {{"error", "未知命令：" + op}};
  }
  refresh(engine);
  return frame(engine);
}

string bytes(JNIEnv* env, jbyteArray array) {
  string text(env->GetArrayLength(array), '\0');
  env->GetByteArrayRegion(array, 0, text.size(), reinterpret_cast<jbyte*>(text.data()));
  return text;
}

}  // namespace

extern "C" JNIEXPORT jlong JNICALL Java_org_gartelix_ime_NativeBridge_create(JNIEnv* env, jclass, jbyteArray directory) {
  auto engine = new Engine();
  engine->directory = bytes(env, directory);
  std::vector<Entry> glossary;
  if (!load(engine->directory + "/wubi86.tsv", engine->wubi) || !load(engine->directory + "/dict.qj", engine->pinyin) ||
      !load(engine->directory + "/glossary-en.qj", glossary)) {
    delete engine;
    return 0;
  }
  for (auto& entry : glossary) engine->glossary.emplace(entry.key, entry.word);
  return reinterpret_cast<jlong>(engine);
}

extern "C" JNIEXPORT jbyteArray JNICALL Java_org_gartelix_ime_NativeBridge_callBytes(JNIEnv* env, jclass, jlong handle, jbyteArray command) {
  if (handle == 0) return nullptr;
  string reply;
  try {
    reply = run(*reinterpret_cast<Engine*>(handle), json::parse(bytes(env, command))).dump();
  } catch (const std::exception&) {
    reply = json({{"error", "命令格式错误"}}).dump();
  }
  jbyteArray result = env->NewByteArray(reply.size());
  if (result != nullptr) env->SetByteArrayRegion(result, 0, reply.size(), reinterpret_cast<const jbyte*>(reply.data()));
  return result;
}

extern "C" JNIEXPORT void JNICALL Java_org_gartelix_ime_NativeBridge_destroy(JNIEnv*, jclass, jlong handle) {
  delete reinterpret_cast<Engine*>(handle);
}
