// Part of the stand-in for the app's backend server (which cannot be had); see StandInServer.
package backend;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** /v2/app/word/*: word banks, quiz results and the wrong-word log. */
final class WordApi {
    private final Store s;

    private WordApi(Store s) {
        this.s = s;
    }

    static void register(Map<String, Reply.Handler> routes, Store s) {
        WordApi a = new WordApi(s);
        String p = "/v2/app/word/";
        routes.put(p + "getLanguages", a::getLanguages);
        routes.put(p + "checkLanguageUpdate", a::checkLanguageUpdate);
        routes.put(p + "challengeSubmit", s.authed(a::challengeSubmit));
        routes.put(p + "selectErrorWordList", s.authed(a::selectErrorWordList));
        routes.put(p + "delMyErrorWord", s.authed(a::delMyErrorWord));
    }

    /** A number sent as JSON number or text; -1 when there is none. */
    static long parseLong(String text) {
        try {
            return (long) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The bank list. pojo.timestamp is the time of the newest bank change; a client that sends
     * it (or a later time) back as updateTime gets keepUs "1" and keeps its cached list.
     */
    private Reply getLanguages(Req r) {
        long lastChange = 0;
        List<Object> rows = new ArrayList<>();
        for (Store.WordBank b : s.banks.values()) {
            lastChange = Math.max(lastChange, b.updateTime);
            rows.add(Store.map("languageId", b.languageId, "languageName", b.languageName,
                    "languageIcon", b.languageIcon, "wordsUrl", s.wordsUrl(b), "updateTime", b.updateTime));
        }
        boolean keep = parseLong(r.str("updateTime")) >= lastChange;
        return Reply.ok("成功").list(rows).put("timestamp", lastChange).put("keepUs", keep ? "1" : "");
    }

    /** The current words URL when the client's one is older, else "". */
    private Reply checkLanguageUpdate(Req r) {
        Store.WordBank b = s.banks.get(r.str("languageId"));
        if (b == null) return Reply.fail("该语种暂无词库");
        String current = s.wordsUrl(b);
        boolean upToDate = current.equals(r.str("wordsUrl")) || parseLong(r.str("updateTime")) >= b.updateTime;
        return Reply.ok("成功").put("wordsUrl", upToDate ? "" : current).put("updateTime", b.updateTime);
    }

    private Store.Word findWord(String languageId, String wordId) {
        Store.WordBank own = s.banks.get(languageId);
        if (own != null && own.words.containsKey(wordId)) {
            return own.words.get(wordId);
        }
        for (Store.WordBank b : s.banks.values()) {
            if (b.words.containsKey(wordId)) {
                return b.words.get(wordId);
            }
        }
        return null;
    }

    /** Stores one wrong-word log row per wrong answer (answerIden other than "0"). */
    private Reply challengeSubmit(Req r, Store.User u) {
        int right = 0;
        int wrong = 0;
        for (JsonElement rec : r.list) {
            Store.Word w = findWord(r.str("languageId"), Req.field(rec, "wordId"));
            if (Req.field(rec, "answerIden").matches("0(\\.0)?")) {
                right++;
            } else if (w != null) {
                wrong++;
                Store.ErrorWord e = new Store.ErrorWord();
                e.logId = s.newId("l");
                e.userId = u.userId;
                e.languageId = w.languageId != null ? w.languageId : r.str("languageId");
                e.wordId = w.wordId;
                e.word = w.word;
                e.errorAnswer = Req.field(rec, "answer");
                e.correctAnsert = Store.correctAnswer(w);
                e.createTime = System.currentTimeMillis();
                s.errorWords.add(e);
            }
        }
        return Reply.ok("提交成功").put("right", right).put("wrong", wrong);
    }

    private Reply selectErrorWordList(Req r, Store.User u) {
        List<Object> rows = new ArrayList<>();
        for (int i = s.errorWords.size() - 1; i >= 0; i--) { // newest first
            if (s.errorWords.get(i).userId.equals(u.userId)) {
                rows.add(s.errorWords.get(i));
            }
        }
        return Reply.ok("成功").paged(rows, r);
    }

    private Reply delMyErrorWord(Req r, Store.User u) {
        String logId = r.str("logId");
        boolean removed = s.errorWords.removeIf(e -> e.logId.equals(logId) && e.userId.equals(u.userId));
        return removed ? Reply.ok("移除成功") : Reply.fail("错题不存在");
    }
}
