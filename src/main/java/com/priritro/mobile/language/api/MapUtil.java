package com.priritro.mobile.language.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map side of PathStore: JSON to and from plain HashMap/ArrayList trees, and values read and
 * written by dotted paths whose segments may carry an index, e.g. "rs[0].data.in.pojo.key".
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MapUtil {

    // Gson is thread-safe, so one shared instance serves every call.
    private static final Gson GSON = new Gson();

    // A JSON object as a mutable map, or null when the text is not one
    public static Map fromJson(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? (Map) fromElement(element) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Integral numbers become Integer when they fit, else Long; the others Double
    private static Object fromElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map map = new HashMap();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                map.put(entry.getKey(), fromElement(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List list = new ArrayList();
            for (JsonElement item : (JsonArray) element) {
                list.add(fromElement(item));
            }
            return list;
        }
        JsonPrimitive primitive = (JsonPrimitive) element;
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            // Only plain integers get here; "1.0" or "1e3" stay Double even when whole.
            if (text.matches("-?[0-9]+")) {
                try {
                    // For example, "3000000000" is above Integer.MAX_VALUE and comes back as a
                    // Long. More than 19 digits overflows long and falls back to Double.
                    long value = Long.parseLong(text);
                    if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                        return (int) value;
                    }
                    return value;
                } catch (NumberFormatException e) {
                    return primitive.getAsDouble();
                }
            }
            return primitive.getAsDouble();
        }
        return primitive.getAsString();
    }

    public static String toJson(Map map) {
        return GSON.toJson(map);
    }

    // Maps and lists are copied all the way down; other values are shared
    public static Object deepCopy(Object o) {
        if (o instanceof Map) {
            // The copy is always a HashMap or ArrayList, whatever the source type was.
            Map copy = new HashMap();
            for (Object entry : ((Map) o).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                copy.put(e.getKey(), deepCopy(e.getValue()));
            }
            return copy;
        }
        if (o instanceof List) {
            List copy = new ArrayList();
            for (Object item : (List) o) {
                copy.add(deepCopy(item));
            }
            return copy;
        }
        return o;
    }

    // The value at the path, or null when any part of it is missing
    public static Object getValue(Map map, String path) {
        if (map == null || path == null) {
            return null;
        }
        Object current = map;
        // split drops trailing empty parts, so "a.b." reads the same as "a.b".
        for (String segment : path.split("\\.")) {
            IndexedPath indexed = new IndexedPath(segment);
            if (!(current instanceof Map) || indexed.getBasePath() == null) {
                return null;
            }
            current = ((Map) current).get(indexed.getBasePath());
            if (indexed.getIndex() >= 0) {
                // An index past the end, or a value that is not a list, gives null instead of
                // throwing.
                if (!(current instanceof List) || ((List) current).size() <= indexed.getIndex()) {
                    return null;
                }
                current = ((List) current).get(indexed.getIndex());
            }
        }
        return current;
    }

    // Writes the value at the path, creating the maps and lists on the way; 0 on success, -1 when
    // the path is unusable or runs through a value that is neither map nor list
    public static int setValue(Map map, String path, Object value) {
        if (map == null || path == null) {
            return -1;
        }
        String[] segments = path.split("\\.");
        Map current = map;
        for (int i = 0; i < segments.length; i++) {
            IndexedPath indexed = new IndexedPath(segments[i]);
            String key = indexed.getBasePath();
            // An empty key is refused here, so a segment such as "[0]" with no name fails.
            if (key == null || key.isEmpty()) {
                return -1;
            }
            boolean last = i == segments.length - 1;
            if (indexed.getIndex() < 0) {
                if (last) {
                    current.put(key, value);
                    return 0;
                }
                Object next = current.get(key);
                if (next == null) {
                    next = new HashMap();
                    current.put(key, next);
                } else if (!(next instanceof Map)) {
                    return -1;
                }
                current = (Map) next;
                continue;
            }
            Object listObject = current.get(key);
            if (listObject == null) {
                listObject = new ArrayList();
                current.put(key, listObject);
            } else if (!(listObject instanceof List)) {
                return -1;
            }
            List list = (List) listObject;
            // Pads with nulls up to the index. For example, index 3 on an empty list gives [null,
            // null, null, value].
            while (list.size() <= indexed.getIndex()) {
                list.add(null);
            }
            if (last) {
                list.set(indexed.getIndex(), value);
                return 0;
            }
            Object next = list.get(indexed.getIndex());
            // A null slot, padding included, becomes a new map.
            if (next == null) {
                next = new HashMap();
                list.set(indexed.getIndex(), next);
            } else if (!(next instanceof Map)) {
                return -1;
            }
            current = (Map) next;
        }
        // Reached only when the path is nothing but dots: split then yields no segments and
        // nothing is written.
        return 0;
    }
}
