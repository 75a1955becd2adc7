/*
 * Wraps a nested Map and reads and writes values in it through dotted, indexed key paths built
 * from the fixed segments below. The constructor fills the map from a JSON string, a Map or
 * another PathStore through MapUtil, and falls back to an empty HashMap. Every data accessor calls
 * getCurrentId first, so a path such as "rs[0].data.in.list" points at one slot. Inputs are
 * written under ".data.in", while outputs are read from ".data.out", ".page" and ".ctl".
 */
package com.priritro.mobile.language.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes"})
public class PathStore {
    static public String ID_KEY = "id";
    static public String ROOT_KEY = "rs";

    static public String CTL_SUFFIX = ".ctl";
    static public String DATA_SUFFIX = ".data";
    static public String PAGE_SUFFIX = ".page";

    static public String IN_SUFFIX = ".in";
    static public String OUT_SUFFIX = ".out";

    static public String RTCODE_SUFFIX = ".rtcode";
    static public String RTNOTE_SUFFIX = ".rtnote";

    static public String POJO_SUFFIX = ".pojo";
    static public String LIST_SUFFIX = ".list";


    static public String CODE_ZERO = "0000";
    static public String CODE_THREE = "0003";

    private Map map = null;
    // Upper bound on the slot id; getCurrentId clamps larger ids to this value.
    private int maxIndex = 100;

    public PathStore() {
        this(null);
    }

    // The argument is handed to MapUtil as a JSON string, a Map or a PathStore. Any other type, or
    // a null result, falls through to the empty HashMap below, so map is never null afterwards.
    public PathStore(Object o) {
        if (o != null) {
            if (String.class.isAssignableFrom(o.getClass()))
                map = MapUtil.fromJson((String) o);
            if (Map.class.isAssignableFrom(o.getClass()))
                map = (Map) MapUtil.deepCopy(o);
            if (PathStore.class.isAssignableFrom(o.getClass()))
                map = (Map) MapUtil.deepCopy(((PathStore) o).getMap());
        }
        if (map == null) {
            map = new HashMap();
        }
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    // Normalizes the stored id before returning it and writes the change back. A missing or
    // non-numeric id becomes "0", and an id above maxIndex is clamped, so "250" is stored and
    // returned as "100".
    public String getCurrentId() {
        String id = StringUtil.asString(MapUtil.getValue(map, ID_KEY));
        if (id == null) {
            MapUtil.setValue(map, ID_KEY, "0");
            return "0";
        }
        if (!StringUtil.isNumeric(id)) {
            MapUtil.setValue(map, ID_KEY, "0");
            return "0";
        }
        if (getMaxIndex() < Integer.parseInt(id)) {
            MapUtil.setValue(map, ID_KEY, String.valueOf(getMaxIndex()));
            return String.valueOf(getMaxIndex());
        }
        return id;
    }

    public PathStore putList(List list) throws Exception {
        // A nonzero result from MapUtil.setValue counts as failure and becomes a checked
        // Exception.
        if (0 != MapUtil.setValue(map, (ROOT_KEY + "[" + getCurrentId() + "]" + DATA_SUFFIX + IN_SUFFIX + LIST_SUFFIX), list))
            throw new Exception("操作失败");
        return this;
    }

    public PathStore putPojoValue(String key, Object value) {
        try {
            if (key == null)
                throw new Exception("设置输入对象key不能为null");
            // A null key is rejected before the path "rs[<id>].data.in.pojo.<key>" is built.
            if (0 != MapUtil.setValue(map, (ROOT_KEY + "[" + getCurrentId() + "]" + DATA_SUFFIX + IN_SUFFIX + POJO_SUFFIX + "." + key), value))
                throw new Exception("操作失败");
        } catch (Throwable e) {
            // Failures leave through rethrow, so this method throws checked exceptions without
            // declaring them.
            throw rethrow(e);
        }
        return this;
    }

    public List getList() {
        // Reads the ".data.out" branch, which is separate from the ".data.in" branch the put
        // methods write. Null comes back when the value is absent or is not a List.
        Object o = MapUtil.getValue(map, (ROOT_KEY + "[" + getCurrentId() + "]" + DATA_SUFFIX + OUT_SUFFIX + LIST_SUFFIX));
        if (o instanceof List) {
            return (List) o;
        }
        return null;
    }

    public Object getPojoValue(String key) {
        return MapUtil.getValue(map, (ROOT_KEY + "[" + getCurrentId() + "]" + DATA_SUFFIX + OUT_SUFFIX + POJO_SUFFIX + "." + key));
    }

    public Map getPojoMap() {
        Object o = MapUtil.getValue(map, (ROOT_KEY + "[" + getCurrentId() + "]" + DATA_SUFFIX + OUT_SUFFIX + POJO_SUFFIX));
        if (o instanceof Map) {
            return (Map) o;
        }
        return null;
    }

    // Page values use one ".page" branch for both put and get, so getPageValue reads back what is
    // put here under the same id.
    public PathStore putPageValue(String key, Object value) throws Exception {
        if (0 != MapUtil.setValue(map, (ROOT_KEY + "[" + getCurrentId() + "]" + PAGE_SUFFIX + "." + key), value))
            throw new Exception("操作失败");
        return this;
    }

    public Object getPageValue(String key) {
        return MapUtil.getValue(map, (ROOT_KEY + "[" + getCurrentId() + "]" + PAGE_SUFFIX + "." + key));
    }

    // The return code and note come from the ".ctl" branch as Strings.
    public String getReturnCode() {
        return StringUtil.asString(MapUtil.getValue(map, (ROOT_KEY + "[" + getCurrentId() + "]" + CTL_SUFFIX + RTCODE_SUFFIX)));
    }

    public String getReturnNote() {
        return StringUtil.asString(MapUtil.getValue(map, (ROOT_KEY + "[" + getCurrentId() + "]" + CTL_SUFFIX + RTNOTE_SUFFIX)));
    }

    public String toJson() {
        return MapUtil.toJson(map);
    }

    // Returns the live field, so changes made through it show up in every later accessor call.
    public Map getMap() {
        return map;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
