/*
 * Checks DateUtils' relative timestamps (just now, minutes ago, yesterday, a bare date, or
 * unparseable text returned unchanged) and its difference in whole hours.
 */
package com.evsara.education.utility;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

public class DateUtilsTest {

    /**
     * Gives the formatted time that lies amount units of field before now.
     */
    private static String ago(int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.add(field, -amount);
        return DateUtils.formatDateTimeSs(cal.getTime());
    }

    @Test
    public void dayTimeSaysHowLongAgo() {
        assertEquals("刚刚", DateUtils.getDayTime(ago(Calendar.SECOND, 10)));
        assertEquals("5分钟前", DateUtils.getDayTime(ago(Calendar.MINUTE, 5)));
        String yesterday = ago(Calendar.DAY_OF_MONTH, 1);
        // substring(11, 16) takes the HH:mm part of a "yyyy-MM-dd HH:mm:ss" string.
        assertEquals("昨天 " + yesterday.substring(11, 16), DateUtils.getDayTime(yesterday));
        assertEquals("2019-03-04", DateUtils.getDayTime("2019-03-04 05:06:07"));
        assertEquals("not a time", DateUtils.getDayTime("not a time"));
    }

    @Test
    public void differInWholeHours() {
        Date now = new Date();
        // 119 minutes gives 1 and 59 minutes gives 0, so partial hours are cut off.
        assertEquals(1, DateUtils.dateDiffer(now, new Date(now.getTime() - 119 * 60000L), "h"));
        assertEquals(0, DateUtils.dateDiffer(now, new Date(now.getTime() - 59 * 60000L), "h"));
        assertEquals(24, DateUtils.dateDiffer(now, DateUtils.previous(1), "h"));
    }
}
