// Part of the stand-in for the app's backend server (which cannot be had); see StandInServer.
package backend;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One reply in the PathStore envelope:
 * {"id":"0","rs":[{"ctl":{"rtcode","rtnote"},"data":{"out":{"pojo":{},"list":[]}},"page":{}}]}.
 * Business errors are sent with HTTP 200 too; only rtcode tells them apart.
 */
final class Reply {

    /** One endpoint. */
    interface Handler {
        Reply handle(Req r);
    }

    /** One endpoint that needs a logged-in user (see Store.authed). */
    interface UserHandler {
        Reply handle(Req r, Store.User u);
    }

    final String code;
    final String note;
    final Map<String, Object> pojo = new LinkedHashMap<>();
    final List<Object> list = new ArrayList<>();
    private Map<String, Object> page;

    private Reply(String code, String note) {
        this.code = code;
        this.note = note;
    }

    static Reply ok(String note) {
        return new Reply("0000", note);
    }

    static Reply fail(String code, String note) {
        return new Reply(code, note);
    }

    /** "0001": a generic business error. */
    static Reply fail(String note) {
        return new Reply("0001", note);
    }

    /** "0003": the token is missing, unknown or logged out. */
    static Reply expired() {
        return new Reply("0003", "登录已过期，请重新登录");
    }

    Reply put(String key, Object value) {
        pojo.put(key, value);
        return this;
    }

    Reply list(Collection<?> rows) {
        list.addAll(rows);
        return this;
    }

    /** Puts one page of rows (pageno/pagerows from the request) and page.rowsall. */
    Reply paged(List<?> rows, Req r) {
        int pageno = r.pageno();
        int pagerows = r.pagerows();
        long from = (long) (pageno - 1) * pagerows;
        if (from < rows.size()) {
            list.addAll(rows.subList((int) from, (int) Math.min(rows.size(), from + pagerows)));
        }
        page = Store.map("pageno", pageno, "pagerows", pagerows, "rowsall", rows.size());
        return this;
    }

    /** The whole document; the reply sits at rs[idx], the index the request used. */
    String toJson(int idx, Gson gson) {
        Map<String, Object> entry = Store.map("ctl", Store.map("rtcode", code, "rtnote", note),
                "data", Map.of("out", Store.map("pojo", pojo, "list", list)));
        if (page != null) {
            entry.put("page", page);
        }
        List<Object> rs = new ArrayList<>(Collections.nCopies(idx, Map.of()));
        rs.add(entry);
        return gson.toJson(Store.map("id", String.valueOf(idx), "rs", rs));
    }
}
