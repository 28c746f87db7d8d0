/*
 * Static date helpers for formatting, parsing, month-end and whole-day differences; parse failures
 * surface as ApusException, and parseDate2Calendar builds on parseDate.
 */
package com.dorvotra.comm.utils;

import com.dorvotra.comm.exception.ApusException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * 日期转换为格式化字符串 yyyy-MM-dd hh:mm:ss yyyy-MM-dd yyyy/MM/dd yyyyMMdd
     */
    public static String formatDate(Date date, String format) {
        if (date == null) return "";
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and
        // cannot be shared between threads.
        SimpleDateFormat myFormatter = new SimpleDateFormat(format);
        return myFormatter.format(date);
    }

    /**
     * 日期转换为格式化字符串 yyyy-MM-dd hh:mm:ss yyyy-MM-dd yyyy/MM/dd yyyyMMdd
     */
    public static String formatDate(Calendar cal, String format) {
        if (cal == null) return "";
        SimpleDateFormat myFormatter = new SimpleDateFormat(format);
        return myFormatter.format(cal.getTime());
    }

    /***
     * 把一个特别的字符串 ([yyyy-MM-dd hh:mm:ss] / [yyyy-MM-dd] / [yyyy/MM/dd] / [yyyyMMdd]) 解析成一个 java.util.Date 对象
     */
    public static Date parseDate(String dateStr, String format) {
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls into the next year instead of failing; only text that cannot be parsed reaches
            // the catch.
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new ApusException("日期转换错误", e);
        }
        return date;
    }

    /***
     * 把一个特别的字符串 ([yyyy-MM-dd hh:mm:ss] / [yyyy-MM-dd] / [yyyy/MM/dd] / [yyyyMMdd]) 解析成一个 Calendar 对象
     */
    public static Calendar parseDate2Calendar(String dateStr, String format) {
        Date parseDate = parseDate(dateStr, format);
        Calendar cal = Calendar.getInstance();
        cal.setTime(parseDate);
        return cal;
    }

    /**
     * 使用Calendar来返回参数对应的月份的最后一天
     */
    public static Date getMonthLastDay(Date initDate) {
        Calendar calendar = Calendar.getInstance();
        // With null the current moment is used; the time of day is kept, so only the day field
        // moves.
        if (initDate != null) calendar.setTime(initDate);

        // getActualMaximum follows the month's length and leap years, e.g. a February in a leap
        // year gives 29.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));

        return calendar.getTime();
    }

    /**
     * 计算两个日期之间的天数 eDate-sDate
     * 如果eData > sData 返回值是正数 否则返回值是负数
     */
    public static int daysDifference(Date sDate, Date eDate) {
        long between = (eDate.getTime() - sDate.getTime());
        // Integer division truncates toward zero: 36 hours gives 1 and minus 36 hours gives -1,
        // while two midnights two days apart give 172800000 / 86400000 = 2.
        long day = between / (24 * 60 * 60 * 1000);

        return (int) day;
    }

    /**
     * Prints days=2 for two midnights two days apart.
     */
    public static void main(String[] args) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dstr = "2017-12-30 00:00:00";
        Date sDate = sdf.parse(dstr);

        dstr = "2018-01-01 00:00:00";
        Date eDate = sdf.parse(dstr);

        System.out.println("days=" + daysDifference(sDate, eDate));
    }
}
