// Part of the stand-in for the app's backend server (which cannot be had); see StandInServer.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** System notices, and the users' leave-messages with their replies. */
final class MessageApi {
    private static final int MAX_CONTENT = 300;

    private final Store s;

    private MessageApi(Store s) {
        this.s = s;
    }

    static void register(Map<String, Reply.Handler> routes, Store s) {
        MessageApi a = new MessageApi(s);
        routes.put("/v2/app/user/selectMessageList", s.authed(a::selectMessageList));
        routes.put("/v2/app/reply/selectUserMessages", s.authed(a::selectUserMessages));
        routes.put("/v2/app/reply/replyList", s.authed(a::replyList));
        routes.put("/v2/app/reply/addMessageReply", s.authed(a::addMessageReply));
        routes.put("/v2/app/reply/insertNewReply", s.authed(a::insertNewReply));
    }

    /** System notices from the seed file: broadcast ones and those addressed to the caller. */
    private Reply selectMessageList(Req r, Store.User u) {
        List<Store.Notice> rows = new ArrayList<>();
        for (Store.Notice n : s.seed.notices) {
            if (n.userId == null || n.userId.equals(u.userId)) {
                rows.add(n);
            }
        }
        rows.sort(Comparator.comparingLong((Store.Notice n) -> -n.createTime));
        return Reply.ok("成功").paged(rows, r);
    }

    private Reply selectUserMessages(Req r, Store.User u) {
        List<Object> rows = new ArrayList<>();
        for (int i = s.messages.size() - 1; i >= 0; i--) { // newest first
            Store.Message m = s.messages.get(i);
            if (m.userId.equals(u.userId)) {
                long replies = s.replies.stream().filter(x -> x.messageId.equals(m.messageId)).count();
                rows.add(Store.map("messageId", m.messageId, "face", Store.face(u), "userName", u.nickName,
                        "content", m.content, "createTime", m.createTime, "picture", m.picture,
                        "courseId", m.courseId, "replyCount", (int) replies));
            }
        }
        return Reply.ok("成功").paged(rows, r);
    }

    private Store.Message ownMessage(Store.User u, Req r) {
        for (Store.Message m : s.messages) {
            if (m.messageId.equals(r.str("messageId")) && m.userId.equals(u.userId)) {
                return m;
            }
        }
        return null;
    }

    /** All replies under one of the caller's messages, oldest first. */
    private Reply replyList(Req r, Store.User u) {
        Store.Message m = ownMessage(u, r);
        if (m == null) return Reply.fail("留言不存在");
        Reply reply = Reply.ok("成功");
        for (Store.ReplyRow x : s.replies) {
            if (x.messageId.equals(m.messageId)) {
                reply.list.add(x);
            }
        }
        return reply;
    }

    private Store.ReplyRow addReply(Store.Message m, String type, String content, String picture, long time) {
        Store.ReplyRow x = new Store.ReplyRow();
        x.replyId = s.newId("r");
        x.messageId = m.messageId;
        x.type = type;
        x.content = content;
        x.picture = picture;
        x.createTime = time;
        s.replies.add(x);
        return x;
    }

    /** The user's answer (type "1") under one of their messages; the picture is optional. */
    private Reply addMessageReply(Req r, Store.User u) {
        Store.Message m = ownMessage(u, r);
        String content = r.str("content");
        if (m == null) return Reply.fail("留言不存在");
        if (content.length() > MAX_CONTENT) return Reply.fail("0002", "回复内容不能超过" + MAX_CONTENT + "字");
        String picture = s.savePicture(r);
        if (content.isEmpty() && picture.isEmpty()) return Reply.fail("0002", "回复内容不能为空");
        Store.ReplyRow x = addReply(m, "1", content, picture, System.currentTimeMillis());
        return Reply.ok("回复成功").put("replyId", x.replyId).put("picture", picture);
    }

    /**
     * Posts a new leave-message. Customer service answers it at once with the seed file's
     * autoReply text and autoReplyPicture (a type "2" reply), which is what lets the user reply in
     * the app.
     */
    private Reply insertNewReply(Req r, Store.User u) {
        String content = r.str("content");
        String courseId = r.str("courseId");
        if (content.isEmpty()) return Reply.fail("0002", "留言内容不能为空");
        if (content.length() > MAX_CONTENT) return Reply.fail("0002", "留言内容不能超过" + MAX_CONTENT + "字");
        if (!courseId.isEmpty() && !s.courses.containsKey(courseId)) return Reply.fail("课程不存在或已下架");
        Store.Message m = new Store.Message();
        m.messageId = s.newId("m");
        m.userId = u.userId;
        m.courseId = courseId;
        m.content = content;
        m.picture = s.savePicture(r);
        m.createTime = System.currentTimeMillis();
        s.messages.add(m);
        if (s.seed.autoReply != null && !s.seed.autoReply.isEmpty()) {
            addReply(m, "2", s.seed.autoReply, s.seed.autoReplyPicture, m.createTime + 1);
        }
        return Reply.ok("留言成功").put("messageId", m.messageId);
    }
}
