/*
 * Registers +CCLK with the parser and supplies no argument pattern. handleSetCommand therefore
 * parses the quoted date string itself, cutting it at '/', ',' and ':' in turn. The parsed fields
 * go into a Calendar in the default zone, which sets the system clock and is followed by a
 * time-set broadcast. handleReadCommand rebuilds the same string layout from a Calendar for the
 * current time and appends the offset built by formatOffset. mCalendar is shared by both handlers,
 * but each call replaces it before use.
 */
package com.motorola.atcmd.Extension;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.provider.Settings;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sets the system clock from +CCLK and reports local time with its zone in quarter hours.
 */
public class AtCCLK extends AtCommandHandler {

    private Calendar mCalendar = null;
    
    public AtCCLK(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register("+CCLK", this);
        mArgRegularExpr = null;
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        String time = "";
        int index = 0;
        String sYear;
        int year;
        String sMonth;
        int month;
        String sDay;
        int day;
        String sHour;
        int hour;
        String sMinute;
        int minute;
        String sSecond;
        int second;

        // Only a single string argument is accepted, and anything else is ERROR.
        if (args.length != 1) {
            AtCommandLogUtil.loge("ATCMD", "arguments error, fatal error.");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        if (args[0] instanceof String) {
            time = (String) args[0];
            AtCommandLogUtil.logd("ATCMD", "the time string is: " + time);
        }
        else {
            AtCommandLogUtil
                    .loge("ATCMD", "The format of the args is invalid.");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        try {
            // delete the ' " ' character in it and trim it.
            time = time.replace('"', ' ').trim();

            // get the year;
            index = time.indexOf('/');
            // Traced on "20/12/31,23:59:59+16", this gives year 20 plus 2000 = 2020, month 12, day
            // 31, hour 23, minute 59 and second 59. A missing separator makes indexOf return -1,
            // and substring then throws IndexOutOfBoundsException, which is caught below as ERROR.
            sYear = time.substring(0, index);
            year = Integer.parseInt(sYear);
            // a two-digit year, as in the example below, is of this century
            if (sYear.length() <= 2) {
                year += 2000;
            }
            time = time.substring(index + 1, time.length());

            // get the month;
            index = time.indexOf('/');
            sMonth = time.substring(0, index);
            month = Integer.parseInt(sMonth);
            time = time.substring(index + 1, time.length());

            // get the day;
            index = time.indexOf(',');
            sDay = time.substring(0, index);
            day = Integer.parseInt(sDay);
            time = time.substring(index + 1, time.length());

            // get the hour;
            index = time.indexOf(':');
            sHour = time.substring(0, index);
            hour = Integer.parseInt(sHour);
            time = time.substring(index + 1, time.length());

            // get the minute;
            index = time.indexOf(':');
            sMinute = time.substring(0, index);
            minute = Integer.parseInt(sMinute);

            // get the second, which may be followed by a zone,
            // e.g. 20/12/31,23:59:59+16
            if (time.length() < (index + 3)) {
                // time is not cut after the minute, so index still marks the colon before the
                // seconds. When fewer than two characters follow it, as in "59:7", the rest is
                // taken as the seconds.
                sSecond = time.substring(index + 1, time.length());
            } else {
                sSecond = time.substring(index + 1, index + 3);
                // 23:59:59+16 => 59
                if (sSecond.charAt(1) < '0' || sSecond.charAt(1) > '9') {
                    // 23:59:5+16 => 5
                    sSecond = sSecond.substring(0, 1);
                }
            }
            // Any zone suffix is dropped here, and only the six fields reach the calendar.
            second = Integer.parseInt(sSecond);
            
        } catch (NumberFormatException e) {
            AtCommandLogUtil.loge("ATCMD", "Failed to get the input parameters "
                                + args[0], e);
            return new AtCommandResult(AtCommandResult.ERROR);
        } catch (IndexOutOfBoundsException e) {
            // empty sub string.
            AtCommandLogUtil.loge("ATCMD", "Failed to get the input parameters "
                                + args[0], e);
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        // set the system time;
        try {
            AtCommandLogUtil.logd("ATCMD", 
                    "year: " + String.valueOf(year)
                    + ",month: " + String.valueOf(month)
                    + ",day: " + String.valueOf(day)
                    + ",hour: " + String.valueOf(hour)
                    + ",minute: " + String.valueOf(minute)
                    + ",second: " + String.valueOf(second));
            // getInstance uses the default time zone, so the fields are taken as local time. The
            // calendar is lenient, so a field such as month 13 rolls into the next year instead of
            // failing. The milliseconds keep their current value because set does not touch them.
            mCalendar = Calendar.getInstance();
            // month should decrease by 1 for accurate time set.
            mCalendar.set(year, month - 1, day, hour, minute, second);

            long when = mCalendar.getTimeInMillis();

            // be sure the system time in range (time_t, [January 19 2038)).
            if ((when / 1000) < Integer.MAX_VALUE) {
                // A time past that limit skips both the clock change and the broadcast, and the
                // command still ends in OK.
                SystemClock.setCurrentTimeMillis(when);
                // Sent after the clock change, so TIME_SET receivers see the new time.
                Intent timechange = new Intent("android.intent.action.TIME_SET");
                modembase.appcontext.sendBroadcast(timechange);
            }

        } catch (Exception e) {
            AtCommandLogUtil.loge("ATCMD",
                    "Failed to set the time to the system.", e);
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        return new AtCommandResult(AtCommandResult.OK);
    }

    public AtCommandResult handleReadCommand() {
        String response = "+CCLK: \"";
        StringBuilder zoneinfo = new StringBuilder();
        int year, month, day, hour, minute, second;
        Configuration userConfig = new Configuration();
        // The locale from system settings only picks the calendar's locale, and the zone still
        // comes from the default time zone.
        Settings.System.getConfiguration(modembase.contentReslv, userConfig);
        mCalendar = (userConfig.locale == null) ? Calendar.getInstance() : Calendar.getInstance(userConfig.locale);
        
        try {
            // All fields come from one calendar instance fixed at creation, so they agree with
            // each other even if the clock ticks during the call.
            year = mCalendar.get(Calendar.YEAR);

            // Note: Calendar return value from 0(JAN) to 11(DEC), so we should plus 1 here.
            month = mCalendar.get(Calendar.MONTH) + 1;
            day = mCalendar.get(Calendar.DAY_OF_MONTH);
            hour = mCalendar.get(Calendar.HOUR_OF_DAY);
            minute = mCalendar.get(Calendar.MINUTE);
            second = mCalendar.get(Calendar.SECOND);

            // zone offset including daylight savings
            TimeZone tz = mCalendar.getTimeZone();
            Date now = new Date();

            if (tz == null || now == null) {
                zoneinfo.append("+00");
            } else {
                // DST savings are added only when the zone is in daylight time at this moment.
                boolean daylight = tz.inDaylightTime(now);
                int savings = daylight ? tz.getDSTSavings() : 0;
                int offset = tz.getRawOffset();
                // e.g. a raw offset of 1 h with DST in effect gives 3600000 + 3600000 ms and
                // "+08".
                zoneinfo.append(formatOffset(offset + savings));
            }

            AtCommandLogUtil.logd("ATCMD",
                    "current cclk parameters are:year:"
                            + String.valueOf(year) + " month:"
                            + String.valueOf(month) + " day:"
                            + String.valueOf(day) + " hour:"
                            + String.valueOf(hour) + " minute:"
                            + String.valueOf(minute) + " second:"
                            + String.valueOf(second) + " zone:"
                            + zoneinfo.toString());

        } catch (Exception e) {
            AtCommandLogUtil.loge("ATCMD",
                    "failed to get the time parameters.", e);
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        // Fields are written without zero padding, so month 1 and minute 3 appear as 1 and 3, not
        // 01 and 03.
        response = response.concat(String.valueOf(year)).concat("/");
        response = response.concat(String.valueOf(month)).concat("/");
        response = response.concat(String.valueOf(day)).concat(",");
        response = response.concat(String.valueOf(hour)).concat(":");
        response = response.concat(String.valueOf(minute)).concat(":");
        response = response.concat(String.valueOf(second));
        response = response.concat(zoneinfo.toString()).concat("\"");

        return new AtCommandResult(response);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CCLK: \"2008/12/31,23:59:59,(-48-+52)\"");
    }

    // formats a millisecond offset as sign and two quarter-hour digits
    private char[] formatOffset(int off) {
        // Milliseconds become minutes, then quarter hours, e.g. -12600000 ms (-3.5 h) gives -210
        // minutes and "-14". Only two digits are written, so offsets of 25 hours or more do not
        // fit.
        int minutes = off / 1000 / 60;
        char[] buf = new char[3];

        if (minutes < 0) {
            buf[0] = '-';
            minutes = -minutes;
        } else {
            buf[0] = '+';
        }

        // The sign is taken off first and integer division truncates, so both +20 and -20 minutes
        // give one quarter, "+01" and "-01".
        int quarters = minutes / 15;

        buf[1] = (char) ('0' + quarters / 10);
        buf[2] = (char) ('0' + quarters % 10);

        return buf;
    }
}
