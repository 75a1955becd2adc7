// Part of the stand-in for the app's backend server (which cannot be had); see StandInServer.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Home pages, courses, collections, orders/pay and the version check. */
final class CourseApi {
    private static final String NO_COURSE = "课程不存在或已下架";

    private final Store s;

    private CourseApi(Store s) {
        this.s = s;
    }

    static void register(Map<String, Reply.Handler> routes, Store s) {
        CourseApi a = new CourseApi(s);
        String c = "/v2/app/course/";
        String o = "/v2/app/order/";
        routes.put("/v2/app/index", a::index);
        routes.put("/v2/app/audioIndex", a::audioIndex);
        routes.put("/v2/app/upgrade/checkUpgrade", a::checkUpgrade);
        routes.put(c + "selectCoursesByLanguageId", a::selectCoursesByLanguageId);
        routes.put(c + "searchCourse", a::searchCourse);
        routes.put(c + "selectCourseById", a::selectCourseById);
        routes.put(c + "selectVideosByCourseId", a::selectVideosByCourseId);
        routes.put(c + "courseCollect", s.authed(a::courseCollect));
        routes.put(c + "selectCourseCollectList", s.authed(a::selectCourseCollectList));
        routes.put(c + "batchDelCollect", s.authed(a::batchDelCollect));
        routes.put(o + "orderList", s.authed(a::orderList));
        routes.put(o + "orderGenerate", s.authed(a::orderGenerate));
        routes.put(o + "readyPay", s.authed(a::readyPay));
        routes.put(o + "orderCancel", s.authed(a::orderCancel));
    }

    /** Video home: all languages in list; banners and sections (items) in pojo. */
    private Reply index(Req r) {
        List<Object> sections = new ArrayList<>();
        for (Store.Section sec : s.seed.homeSections) {
            sections.add(Store.map("itemTitle", sec.itemTitle, "itemName", sec.itemName,
                    "languageId", sec.languageId, "courses", s.courseItems(sec.courseIds)));
        }
        return Reply.ok("成功").list(s.seed.languages).put("banners", s.seed.banners).put("items", sections);
    }

    /** Audio home: its languages (one tab each) in list; audios, title and name in pojo. */
    private Reply audioIndex(Req r) {
        Store.Section home = s.seed.audioHome;
        Reply reply = Reply.ok("成功");
        for (Store.Language l : s.seed.languages) {
            if (home.languageIds.contains(l.languageId)) {
                reply.list.add(l);
            }
        }
        return reply.put("audios", s.courseItems(home.courseIds)).put("title", home.title).put("name", home.name);
    }

    /** An empty pojo means "no update"; the version record is sent only when it is newer. */
    private Reply checkUpgrade(Req r) {
        Store.Version v = s.seed.version;
        Reply reply = Reply.ok("成功");
        if (v != null && v.versionNo > WordApi.parseLong(r.str("versionNo"))) {
            reply.put("versionNo", v.versionNo).put("upgradeDesc", v.upgradeDesc)
                    .put("downUrl", v.downUrl).put("upgradeType", String.valueOf(v.upgradeType));
        }
        return reply;
    }

    private Reply selectCoursesByLanguageId(Req r) {
        String type = r.str("courseType");
        List<Object> rows = new ArrayList<>();
        for (Store.Course c : s.courses.values()) {
            if (c.languageId.equals(r.str("languageId")) && (type.isEmpty() || type.equals(c.courseType))) {
                rows.add(s.courseItem(c));
            }
        }
        return Reply.ok("成功").paged(rows, r);
    }

    /** Case-insensitive substring match on the course name, both course types. */
    private Reply searchCourse(Req r) {
        String key = r.str("courseName").toLowerCase(Locale.ROOT);
        List<Object> rows = new ArrayList<>();
        for (Store.Course c : s.courses.values()) {
            if (c.courseName.toLowerCase(Locale.ROOT).contains(key)) {
                rows.add(s.courseItem(c));
            }
        }
        return Reply.ok("成功").paged(rows, r);
    }

    /** The token is optional here; a token that is sent but unknown still answers "0003". */
    private Reply selectCourseById(Req r) {
        Store.User u = s.auth(r);
        Store.Course c = s.courses.get(r.str("courseId"));
        if (u == null && !r.str("token").isEmpty()) return Reply.expired();
        if (c == null) return Reply.fail(NO_COURSE);
        Reply reply = Reply.ok("成功");
        reply.pojo.putAll(s.courseItem(c));
        Store.Collect col = s.collect(u, c.courseId);
        return reply.put("price", Store.isZero(c.price) ? "0" : c.price) // the detail needs a non-empty price
                .put("version_type", c.version_type)
                .put("textBookCover", c.textBookCover)
                .put("appDesc", c.appDesc)
                .put("videoTypes", c.videoTypes)
                .put("createTime", c.createTime)
                .put("isBuy", s.isBuy(u, c.courseId))
                .put("collectId", col == null ? "" : col.collectId);
    }

    private Reply selectVideosByCourseId(Req r) {
        Store.User u = s.auth(r);
        Store.Course c = s.courses.get(r.str("courseId"));
        if (u == null && !r.str("token").isEmpty()) return Reply.expired();
        if (c == null) return Reply.fail(NO_COURSE);
        return Reply.ok("成功").list(c.videoTypes).put("isBuy", s.isBuy(u, c.courseId));
    }

    /** A toggle: collects the course, or removes the collection when there is one. */
    private Reply courseCollect(Req r, Store.User u) {
        Store.Course c = s.courses.get(r.str("courseId"));
        if (c == null) return Reply.fail(NO_COURSE);
        Store.Collect existing = s.collect(u, c.courseId);
        if (existing != null) {
            s.collects.remove(existing);
            return Reply.ok("已取消收藏").put("collectId", "");
        }
        Store.Collect col = new Store.Collect();
        col.collectId = s.newId("c");
        col.userId = u.userId;
        col.courseId = c.courseId;
        col.createTime = System.currentTimeMillis();
        s.collects.add(col);
        return Reply.ok("课程收藏成功").put("collectId", col.collectId);
    }

    private Reply selectCourseCollectList(Req r, Store.User u) {
        List<Object> rows = new ArrayList<>();
        for (int i = s.collects.size() - 1; i >= 0; i--) { // newest first
            Store.Collect col = s.collects.get(i);
            Store.Course c = s.courses.get(col.courseId);
            if (col.userId.equals(u.userId) && c != null) {
                Map<String, Object> m = s.courseItem(c);
                m.put("collectId", col.collectId);
                m.put("createTime", col.createTime);
                rows.add(m);
            }
        }
        return Reply.ok("成功").paged(rows, r);
    }

    /** Deletes the listed collectIds that belong to the caller. */
    private Reply batchDelCollect(Req r, Store.User u) {
        List<String> ids = r.listStrings();
        if (ids.isEmpty()) return Reply.fail("0002", "请选择要删除的收藏");
        int before = s.collects.size();
        s.collects.removeIf(c -> c.userId.equals(u.userId) && ids.contains(c.collectId));
        return Reply.ok("删除成功").put("deleted", before - s.collects.size());
    }

    /** The caller's paid orders with course data, newest payment first. */
    private Reply orderList(Req r, Store.User u) {
        List<Store.Order> paid = new ArrayList<>();
        for (Store.Order o : s.orders.values()) {
            if (o.userId.equals(u.userId) && Store.ORDER_PAID.equals(o.status) && s.courses.containsKey(o.courseId)) {
                paid.add(o);
            }
        }
        paid.sort(Comparator.comparingLong((Store.Order o) -> -o.payTime));
        List<Object> rows = new ArrayList<>();
        for (Store.Order o : paid) {
            Store.Course c = s.courses.get(o.courseId);
            Map<String, Object> m = s.courseItem(c);
            m.put("orderId", o.orderId);
            m.put("price", o.price);
            m.put("createTime", o.payTime);
            m.put("endTime", o.payTime + c.deadline * 86_400_000L);
            rows.add(m);
        }
        return Reply.ok("成功").paged(rows, r);
    }

    /** Creates (or reuses) an unpaid order for a paid course the caller has not bought. */
    private Reply orderGenerate(Req r, Store.User u) {
        Store.Course c = s.courses.get(r.str("courseId"));
        if (c == null) return Reply.fail(NO_COURSE);
        if (Store.isZero(c.price)) return Reply.fail("免费课程无需购买");
        if ("0".equals(s.isBuy(u, c.courseId))) return Reply.fail("您已购买该课程");
        Store.Order order = null;
        for (Store.Order o : s.orders.values()) {
            if (o.userId.equals(u.userId) && o.courseId.equals(c.courseId) && Store.ORDER_CREATED.equals(o.status)) {
                order = o;
            }
        }
        if (order == null) {
            order = new Store.Order();
            order.orderId = s.newId("o");
            order.userId = u.userId;
            order.courseId = c.courseId;
            order.price = c.price;
            order.status = Store.ORDER_CREATED;
            order.createTime = System.currentTimeMillis();
            s.orders.put(order.orderId, order);
        }
        return Reply.ok("订单已生成").put("orderId", order.orderId).put("courseId", c.courseId)
                .put("courseName", c.courseName).put("price", order.price).put("status", order.status)
                .put("createTime", order.createTime);
    }

    /** The caller's order in the "created" state, or the reply that explains why not. */
    private Object openOrder(Req r, Store.User u) {
        Store.Order o = s.orders.get(r.str("orderId"));
        if (o == null || !o.userId.equals(u.userId)) return Reply.fail("订单不存在");
        if (Store.ORDER_PAID.equals(o.status)) return Reply.fail("订单已支付");
        if (Store.ORDER_CANCELLED.equals(o.status)) return Reply.fail("订单已取消");
        return o;
    }

    /**
     * The WeChat PayReq fields, all strings. WxPayManager reads the lower-case keys; the PayReq
     * field names are sent too. The billing side is not stood in: no order ever becomes paid.
     */
    private Reply readyPay(Req r, Store.User u) {
        Object found = openOrder(r, u);
        if (found instanceof Reply) return (Reply) found;
        Store.Order o = (Store.Order) found;
        Store.Pay pay = s.seed.pay;
        if (o.prepayId == null) {
            // The prepay id is random text made here, not one issued by WeChat Pay's order API as
            // real payments need, so the WeChat app cannot complete a payment with it; it is kept
            // on the order, so later calls for the same order reuse it.
            o.prepayId = "wx" + s.randomHex(14);
        }
        String nonce = s.randomHex(16);
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String pkg = "Sign=WXPay";
        // WeChat's app-pay signature: MD5 over the sorted fields plus the API key, upper case
        String sign = Store.digest("MD5", "appid=" + pay.appId + "&noncestr=" + nonce + "&package=" + pkg
                + "&partnerid=" + pay.partnerId + "&prepayid=" + o.prepayId + "&timestamp=" + time
                + "&key=" + pay.apiKey).toUpperCase(Locale.ROOT);
        return Reply.ok("成功").put("orderId", o.orderId)
                .put("appid", pay.appId).put("partnerid", pay.partnerId).put("prepayid", o.prepayId)
                .put("package", pkg).put("noncestr", nonce).put("timestamp", time).put("sign", sign)
                .put("appId", pay.appId).put("partnerId", pay.partnerId).put("prepayId", o.prepayId)
                .put("packageValue", pkg).put("nonceStr", nonce).put("timeStamp", time);
    }

    private Reply orderCancel(Req r, Store.User u) {
        Object found = openOrder(r, u);
        if (found instanceof Reply) return (Reply) found;
        Store.Order o = (Store.Order) found;
        o.status = Store.ORDER_CANCELLED;
        return Reply.ok("订单已取消").put("orderId", o.orderId).put("status", o.status);
    }
}
