// Part of the stand-in for the app's backend server (which cannot be had); see StandInServer.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All state of the stand-in: the catalogue read from data/seed.json at start, and what users
 * create at run time (accounts, sessions, SMS codes, collections, orders, messages, wrong words).
 * Callers hold the Store's monitor while they use it.
 */
final class Store {
    /** Base of every URL the server hands out; the app reaches it through its HTTP proxy. */
    static final String HOST = "http://203.0.113.10:8080";
    /** The key of the client's AESUtil (AES-128/ECB/PKCS7, Base64). */
    private static final byte[] AES_KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8);
    private static final long SMS_TTL = 5 * 60_000L;
    private static final long TICKET_TTL = 30 * 60_000L;

    // ---- seed file shapes; field names are the JSON keys (several are sent to the app as they are) ----
    static final class Seed {
        Version version;
        Pay pay;
        String autoReply, autoReplyPicture = "";
        List<Language> languages = new ArrayList<>();
        List<Map<String, String>> banners = new ArrayList<>();
        List<Section> homeSections = new ArrayList<>();
        Section audioHome = new Section();
        List<Course> courses = new ArrayList<>();
        List<Notice> notices = new ArrayList<>();
        List<WordBank> wordBanks = new ArrayList<>();
        List<SeedUser> users = new ArrayList<>();
    }
    static final class Version { int versionNo; String upgradeDesc, downUrl; int upgradeType; }
    static final class Pay { String appId, partnerId, apiKey; }
    static final class Language { String languageId, languageNameChinaese, languageNameEnglish, languageIcon; }
    /** A home section (itemTitle, itemName, languageId) or the audio home (title, name, languageIds). */
    static final class Section {
        String itemTitle, itemName, languageId = "", title = "", name = "";
        List<String> languageIds = new ArrayList<>(), courseIds = new ArrayList<>();
    }
    static final class Course {
        String courseId, courseName, courseType, languageId, introduction, courseCover;
        String price, originalPrice, hours, version_type = "", textBookCover = "";
        int deadline;
        long createTime;
        List<Map<String, String>> appDesc = new ArrayList<>();
        List<VideoType> videoTypes = new ArrayList<>();
    }
    /** Outline rows, sent as they are: isFree is a JSON number (0 = free trial). */
    static final class VideoType { String videoTypeId, videoTypeName; int isFree; List<Video> videos = new ArrayList<>(); }
    static final class Video { String videoId, videoName; int isFree; List<Map<String, String>> paths = new ArrayList<>(); }
    static final class Notice { String noticeId, userId, title = "", content; long createTime; }
    static final class WordBank {
        String languageId, languageName, languageIcon, file;
        long updateTime;
        transient Map<String, Word> words;
    }
    static final class Word { String wordId, word, answer, languageId, levelId, audioPath; }
    static final class SeedUser { String userId, phone, password, nickName, face; }

    // ---- run-time records ----
    static final class User { String userId, phone, pwdHash, nickName, face, qqOpenId, wxOpenId, type; }
    static final class Sms { String code; long expires; int tries; }
    static final class Ticket { String key, deviceNo, phone, userId, pwdHash; long created; }
    static final class Collect { String collectId, userId, courseId; long createTime; }
    static final class Order { String orderId, userId, courseId, price, status, prepayId; long createTime, payTime; }
    static final class Message { String messageId, userId, courseId, content, picture; long createTime; }
    /** Sent as it is by replyList. */
    static final class ReplyRow { transient String messageId; String replyId, type, content, picture; long createTime; }
    /** Sent as it is by selectErrorWordList; "correctAnsert" (sic) is the key the client reads. */
    static final class ErrorWord {
        transient String userId;
        String logId, wordId, languageId, word, errorAnswer, correctAnsert;
        long createTime;
    }

    static final String ORDER_CREATED = "0", ORDER_PAID = "1", ORDER_CANCELLED = "2";

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Path dataDir;
    final Seed seed;
    final Map<String, Course> courses = new LinkedHashMap<>();
    final Map<String, WordBank> banks = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long seq = 1000;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();   // token -> userId
    final Map<String, Sms> smsCodes = new HashMap<>();      // purpose + ":" + phone -> code
    final Map<String, String> lastSms = new HashMap<>();    // phone -> last code sent
    final Map<String, Ticket> tickets = new HashMap<>();    // registration key -> ticket
    final List<Collect> collects = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<ReplyRow> replies = new ArrayList<>();
    final List<ErrorWord> errorWords = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();  // file name -> uploaded picture

    Store(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        seed = gson.fromJson(Files.readString(dataDir.resolve("seed.json")), Seed.class);
        for (Course c : seed.courses) {
            courses.put(c.courseId, c);
        }
        for (WordBank b : seed.wordBanks) {
            b.words = new LinkedHashMap<>();
            for (String line : Files.readAllLines(dataDir.resolve("files").resolve(b.file))) {
                if (!line.isBlank()) {
                    Word w = gson.fromJson(line, Word.class);
                    b.words.put(w.wordId, w);
                }
            }
            banks.put(b.languageId, b);
        }
        for (SeedUser su : seed.users) {
            User u = newUser(su.userId, su.phone, su.nickName, "1");
            u.pwdHash = su.password == null ? null : hash(su.userId, su.password);
            u.face = su.face;
        }
    }

    /** An ordered JSON object from key/value pairs. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    // ---- ids and secrets ----

    String newId(String prefix) {
        return prefix + (++seq);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String digest(String algorithm, String text) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Canonical stored form of a password (register sends it in plain text, the others AES). */
    static String hash(String userId, String password) {
        return digest("SHA-256", "stand-in:" + userId + ":" + password);
    }

    /** Reverses AESUtil.aesEncode; null when the text is not a valid cipher text. */
    static String aesDecode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            // a '+' that reached us unencoded in a query string arrives as a space
            return new String(c.doFinal(Base64.getDecoder().decode(base64.replace(' ', '+'))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- users, sessions, SMS ----

    User byPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** The user of the request's token, or null when it is missing or unknown. */
    User auth(Req r) {
        String userId = sessions.get(r.str("token"));
        return userId == null ? null : users.get(userId);
    }

    /** Wraps a handler that needs a logged-in user; a missing or unknown token answers "0003". */
    Reply.Handler authed(Reply.UserHandler h) {
        return r -> {
            User u = auth(r);
            return u == null ? Reply.expired() : h.handle(r, u);
        };
    }

    User newUser(String userId, String phone, String nickName, String type) {
        User u = new User();
        u.userId = userId != null ? userId : newId("u");
        u.phone = phone;
        u.nickName = nickName != null && !nickName.isEmpty() ? nickName
                : "学员" + (phone != null ? phone.substring(phone.length() - 4) : u.userId.substring(1));
        u.type = type;
        users.put(u.userId, u);
        return u;
    }

    /** "Sends" a fresh random 4-digit code: it goes to the server log. */
    void sendSms(String purpose, String phone) {
        Sms s = new Sms();
        s.code = String.format("%04d", random.nextInt(10000));
        s.expires = System.currentTimeMillis() + SMS_TTL;
        smsCodes.put(purpose + ":" + phone, s);
        lastSms.put(phone, s.code);
        System.out.println("[stand-in SMS] to " + phone + " (" + purpose + "): code " + s.code);
    }

    /** Checks and uses up a code; null when it is right, else the note to show. */
    String checkSms(String purpose, String phone, String code) {
        String key = purpose + ":" + phone;
        Sms s = smsCodes.get(key);
        if (s == null || s.expires < System.currentTimeMillis()) {
            smsCodes.remove(key);
            return "验证码已失效，请重新获取";
        }
        if (!s.code.equals(code)) {
            if (++s.tries >= 5) {
                smsCodes.remove(key); // too many wrong tries: the code is burnt
            }
            return "验证码错误";
        }
        smsCodes.remove(key);
        return null;
    }

    Ticket ticket(String key) {
        Ticket t = tickets.get(key);
        if (t != null && t.created + TICKET_TTL < System.currentTimeMillis()) {
            tickets.remove(key);
            return null;
        }
        return t;
    }

    static String mask(String phone) {
        if (phone == null) {
            return "";
        }
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    /** The user pojo of every login call and of checkToken. */
    Map<String, Object> userPojo(User u, String token) {
        return map("userId", u.userId, "token", token, "nickName", u.nickName, "face", face(u),
                "phone", mask(u.phone), "qq", u.qqOpenId != null ? "已授权" : "未授权",
                "weixin", u.wxOpenId != null ? "已授权" : "未授权", "pwdIden", u.pwdHash != null ? "0" : "1",
                "type", u.type);
    }

    static String face(User u) {
        return u.face != null && !u.face.isEmpty() ? u.face : HOST + "/files/img/face.png";
    }

    // ---- courses ----

    static boolean isZero(String price) {
        try {
            return price == null || price.isEmpty() || Double.parseDouble(price) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The union of the keys the course list screens read (lists show a free course as price ""). */
    Map<String, Object> courseItem(Course c) {
        // the orders screen reads "hour", the others "hours"
        return map("courseId", c.courseId, "courseName", c.courseName, "courseType", c.courseType,
                "languageId", c.languageId, "introduction", c.introduction, "courseCover", c.courseCover,
                "price", isZero(c.price) ? "" : c.price, "originalPrice", c.originalPrice, "hours", c.hours,
                "hour", c.hours, "deadline", c.deadline, "isFree", isZero(c.price) ? "0" : "1");
    }

    List<Object> courseItems(List<String> courseIds) {
        List<Object> out = new ArrayList<>();
        for (String id : courseIds) {
            if (courses.containsKey(id)) {
                out.add(courseItem(courses.get(id)));
            }
        }
        return out;
    }

    /** "0" when the user has a paid order for the course, else "1". */
    String isBuy(User u, String courseId) {
        for (Order o : orders.values()) {
            if (u != null && o.userId.equals(u.userId) && o.courseId.equals(courseId) && ORDER_PAID.equals(o.status)) {
                return "0";
            }
        }
        return "1";
    }

    Collect collect(User u, String courseId) {
        for (Collect c : collects) {
            if (u != null && c.userId.equals(u.userId) && c.courseId.equals(courseId)) {
                return c;
            }
        }
        return null;
    }

    // ---- vocabulary ----

    /** The words file URL; its ?v= part changes whenever the bank does. */
    String wordsUrl(WordBank b) {
        return HOST + "/files/" + b.file + "?v=" + b.updateTime;
    }

    /** The text of the option marked answerIden 0 in a word's answer array. */
    static String correctAnswer(Word w) {
        try {
            for (JsonElement e : JsonParser.parseString(w.answer).getAsJsonArray()) {
                if (Req.field(e, "answerIden").matches("0(\\.0)?")) {
                    return Req.field(e, "answer");
                }
            }
        } catch (RuntimeException ignored) {
            // malformed answer text in the bank: no correct option
        }
        return "";
    }

    // ---- uploads ----

    /** Keeps an uploaded image and returns its URL; "" when there is no (image) picture. */
    String savePicture(Req r) {
        byte[] b = r.picture;
        String type = null;
        if (b != null && b.length > 3) {
            if ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
                type = "jpg";
            } else if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
                type = "png";
            }
        }
        if (type == null) {
            return "";
        }
        String name = newId("p") + "." + type;
        uploads.put(name, b);
        return HOST + "/files/upload/" + name;
    }
}
