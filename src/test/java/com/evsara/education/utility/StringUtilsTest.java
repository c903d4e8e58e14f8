/*
 * Checks that StringUtils turns JSON text into maps of strings and returns null for text of the
 * wrong shape, and checks its mobile-number test.
 */
package com.evsara.education.utility;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StringUtilsTest {

    @Test
    public void listMapHoldsEveryValueAsTextAndStaysMutable() {
        // The empty object at the end still counts as a row, so the list size is 2.
        List<Map<String, String>> list = StringUtils.jsonStrToListMap(
                "[{\"ID\":12,\"Name\":\"张三\",\"Gone\":null,\"Keys\":[{\"Key\":\"a\",\"Value\":\"@uid\"}],\"Info\":{\"x\":true}},{}]");
        assertEquals(2, list.size());
        Map<String, String> row = list.get(0);
        assertEquals("12", row.get("ID"));
        assertEquals("张三", row.get("Name"));
        // JSON null becomes the text "null", not a Java null; nested arrays and objects come back
        // as compact JSON text.
        assertEquals("null", row.get("Gone"));
        assertEquals("[{\"Key\":\"a\",\"Value\":\"@uid\"}]", row.get("Keys"));
        assertEquals("{\"x\":true}", row.get("Info"));
        // Both put and add must succeed, so the map and list returned can be changed.
        row.put("ReadMark", "1");
        list.add(row);
        assertTrue(StringUtils.jsonStrToListMap("[]").isEmpty());
    }

    @Test
    public void badTextGivesNull() {
        // A top-level object, invalid text, an array of non-objects and null input all give null.
        assertNull(StringUtils.jsonStrToListMap("{\"list\":1}"));
        assertNull(StringUtils.jsonStrToListMap("not json"));
        assertNull(StringUtils.jsonStrToListMap("[1,2]"));
        assertNull(StringUtils.jsonStrToListMap(null));
        assertNull(StringUtils.jsonStrToMap("[]"));
        assertEquals("3", StringUtils.jsonStrToMap("{\"DataSource\":3}").get("DataSource"));
    }

    @Test
    public void mobileNumbers() {
        // Eleven digits starting with 1 pass; ten digits, a leading 2 or a letter fail.
        assertTrue(StringUtils.checkMobileNumber("13800000001"));
        assertEquals(false, StringUtils.checkMobileNumber("1380000000"));
        assertEquals(false, StringUtils.checkMobileNumber("23800000001"));
        assertEquals(false, StringUtils.checkMobileNumber("1380000000a"));
    }
}
