package com.evsara.education.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    public static String formatDateTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDateTimeSs(Date date) {
        return formatDateTime(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDateYear(Date date) {
        return formatDateTime(date, "yyyy");
    }

    public static String formatDateMonth(Date date) {
        return formatDateTime(date, "MM");
    }

    public static String formatDateDD(Date date) {
        return formatDateTime(date, "dd");
    }

    public static String getWeekOfDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return WEEK_DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * The moment the given number of days before now.
     */
    public static Date previous(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return cal.getTime();
    }

    /**
     * Whole units from date2 to date1: "d" days, "h" hours, "m" minutes, anything else seconds.
     */
    public static long dateDiffer(Date date1, Date date2, String unit) {
        long diff = date1.getTime() - date2.getTime();
        if ("d".equals(unit)) {
            return diff / (24 * 3600000L);
        } else if ("h".equals(unit)) {
            return diff / 3600000L;
        } else if ("m".equals(unit)) {
            return diff / 60000L;
        }
        return diff / 1000L;
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" time as people say it: 刚刚, N分钟前, 今天 HH:mm, 昨天 HH:mm, MM-dd HH:mm this year,
     * else yyyy-MM-dd. Text that is no such time comes back as it is.
     */
    public static String getDayTime(String time) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
        } catch (ParseException | NullPointerException e) {
            return time;
        }
        Date now = new Date();
        long minutes = dateDiffer(now, date, "m");
        if (minutes >= 0 && minutes < 1) {
            return "刚刚";
        } else if (minutes >= 1 && minutes < 60) {
            return minutes + "分钟前";
        }
        String day = formatDateTime(date, "yyyy-MM-dd");
        if (day.equals(formatDateTime(now, "yyyy-MM-dd"))) {
            return "今天 " + formatDateTime(date, "HH:mm");
        } else if (day.equals(formatDateTime(previous(1), "yyyy-MM-dd"))) {
            return "昨天 " + formatDateTime(date, "HH:mm");
        } else if (formatDateYear(date).equals(formatDateYear(now))) {
            return formatDateTime(date, "MM-dd HH:mm");
        }
        return day;
    }
}
