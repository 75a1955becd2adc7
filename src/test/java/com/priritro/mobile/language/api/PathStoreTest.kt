/*
 * Tests MapUtil's dotted-path access with list indexes, its JSON parsing and number typing, and
 * PathStore, which keeps such a map with pojo values under rs[0].data.in.pojo plus an id and
 * return fields. Values are written and read back through the same paths, so every check covers
 * the setter and the getter together.
 */
package com.priritro.mobile.language.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class PathStoreTest {

    @Test
    fun pathsWithIndexesAreWrittenAndReadBack() {
        val map = HashMap<Any?, Any?>()
        // setValue returns 0 on success; writing at index 2 fills rs up to three entries, as the
        // size check shows.
        assertEquals(0, MapUtil.setValue(map, "rs[2].data.in.pojo.key", "v"))
        assertEquals("v", MapUtil.getValue(map, "rs[2].data.in.pojo.key"))
        assertEquals(3, (map["rs"] as List<*>).size)
        // Reading past the list's end or under a missing key gives null instead of throwing.
        assertNull(MapUtil.getValue(map, "rs[5].data"))
        assertNull(MapUtil.getValue(map, "rs[2].data.out"))
        // Writing below a string leaf fails with a non-zero code instead of replacing the value.
        assertTrue(MapUtil.setValue(map, "rs[2].data.in.pojo.key.deeper", 1) != 0)
    }

    @Test
    fun numbersAreTypedAsTheCallersCastThem() {
        // Whole numbers come back as Int when they fit (30) and as Long when they do not
        // (1700000000000 is above Int.MAX_VALUE, 2147483647); the quoted "12" stays a String.
        val map = MapUtil.fromJson("""{"deadline":30,"createTime":1700000000000,"price":9.5,"ok":true,"s":"12"}""")
        assertEquals(30, map["deadline"])
        assertEquals(1700000000000L, map["createTime"])
        assertEquals(9.5, map["price"])
        assertEquals(true, map["ok"])
        assertEquals("12", map["s"])
        // Malformed text and a top-level array both give null, and PathStore falls back to an
        // empty map for them.
        assertNull(MapUtil.fromJson("not json {"))
        assertNull(MapUtil.fromJson("[1,2]"))
        assertEquals(0, PathStore("not json {").map.size)
    }

    @Test
    fun aCopiedStoreIsIndependentOfItsSource() {
        val source = PathStore()
        source.putPojoValue("list", arrayListOf("a"))
        val copy = PathStore(source)
        copy.putPojoValue("name", "x")
        @Suppress("UNCHECKED_CAST")
        (MapUtil.getValue(copy.map, "rs[0].data.in.pojo.list") as MutableList<Any>).add("b")
        assertNull(MapUtil.getValue(source.map, "rs[0].data.in.pojo.name"))
        assertEquals(listOf("a"), MapUtil.getValue(source.map, "rs[0].data.in.pojo.list"))
        // Parsing the copy's JSON and writing it out again must give the same text.
        assertEquals(PathStore(copy.toJson()).toJson(), copy.toJson())
    }

    @Test
    fun currentIdIsRepairedAndCapped() {
        // A non-numeric id becomes "0", and 250 is capped to "100".
        assertEquals("0", PathStore("""{"id":"x"}""").currentId)
        assertEquals("100", PathStore("""{"id":"250"}""").currentId)
        // The return code and note are read here from the ctl block of the second rs entry.
        val store = PathStore("""{"id":"1","rs":[{},{"ctl":{"rtcode":"0003","rtnote":"n"}}]}""")
        assertEquals("0003", store.returnCode)
        assertEquals("n", store.returnNote)
    }

    @Test
    fun aNullPojoKeyIsRefused() {
        try {
            // fail() throws an AssertionError, which catch (Exception) does not catch, so a call
            // that does not throw still fails the test.
            PathStore().putPojoValue(null, "v")
            fail()
        } catch (e: Exception) {
            assertEquals("设置输入对象key不能为null", e.message)
        }
    }
}
