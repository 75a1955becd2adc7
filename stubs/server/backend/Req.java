// Part of the stand-in for the app's backend server (which cannot be had); see StandInServer.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed request: the `json` form field (PathStore document) read at rs[id], plus an
 * optional uploaded picture. Missing parts read as empty; nothing here throws.
 */
final class Req {
    final int idx;
    final JsonObject pojo;
    final JsonArray list;
    final JsonObject page;
    /** Bytes of an uploaded image part named "file", or null ("no picture"). */
    final byte[] picture;

    Req(String json, byte[] picture) {
        this.picture = picture;
        JsonObject root = null;
        try {
            JsonElement e = JsonParser.parseString(json == null ? "" : json);
            if (e.isJsonObject()) {
                root = e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // unparsable json: treated as an empty request
        }
        int i = 0;
        try {
            i = Math.max(0, Math.min(100, Integer.parseInt(text(root == null ? null : root.get("id")))));
        } catch (NumberFormatException ignored) {
            // missing or non-numeric id means 0, as the client does
        }
        idx = i;
        JsonObject entry = null;
        JsonElement rs = root == null ? null : root.get("rs");
        if (rs != null && rs.isJsonArray() && rs.getAsJsonArray().size() > idx
                && rs.getAsJsonArray().get(idx).isJsonObject()) {
            entry = rs.getAsJsonArray().get(idx).getAsJsonObject();
        }
        JsonObject in = child(child(entry, "data"), "in");
        JsonObject p = child(in, "pojo");
        pojo = p == null ? new JsonObject() : p;
        JsonElement l = in == null ? null : in.get("list");
        list = l != null && l.isJsonArray() ? l.getAsJsonArray() : new JsonArray();
        JsonObject pg = child(entry, "page");
        page = pg == null ? new JsonObject() : pg;
    }

    private static JsonObject child(JsonObject o, String key) {
        JsonElement c = o == null ? null : o.get(key);
        return c != null && c.isJsonObject() ? c.getAsJsonObject() : null;
    }

    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The pojo value as trimmed text; "" when missing or null. Numbers keep their JSON text. */
    String str(String key) {
        return text(pojo.get(key)).trim();
    }

    int pageno() {
        return Math.max(1, number(page.get("pageno"), 1));
    }

    int pagerows() {
        return Math.max(1, Math.min(100, number(page.get("pagerows"), 10)));
    }

    private static int number(JsonElement e, int dflt) {
        try {
            return (int) Double.parseDouble(text(e));
        } catch (NumberFormatException ex) {
            return dflt;
        }
    }

    /** The in-list items as text (collectIds); object items (challenge records) via field(). */
    List<String> listStrings() {
        List<String> out = new ArrayList<>();
        list.forEach(e -> out.add(text(e).trim()));
        return out;
    }

    /** A member of an in-list object (or of any JSON object) as trimmed text; "" when missing. */
    static String field(JsonElement o, String key) {
        return o != null && o.isJsonObject() ? text(o.getAsJsonObject().get(key)).trim() : "";
    }
}
