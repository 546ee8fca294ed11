/*
 * Holds one course comment and formats its create_time for display by parsing the "yyyy-MM-dd
 * HH:mm:ss" text and printing it again with " , " between date and time.
 */
package com.quavedor.haoxueyike_teacher.http.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Comment {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT_TIME_PART = "yyyy-MM-dd , HH:mm:ss";

    public String comment_id;
    public String course_id;
    public String user_id;
    public String nickname;
    public String avatar;
    public String content;
    public String create_time;

    public String getTimeString() {
        return new SimpleDateFormat(DATE_FORMAT_TIME_PART).format(getDate());
    }

    private Date getDate() {
        Date date;
        try {
            // Text that does not match the pattern falls back to the current time, so the comment
            // shows as posted now.
            date = new SimpleDateFormat(DATE_FORMAT).parse(create_time);
        } catch (ParseException e) {
            e.printStackTrace();
            date = getCurrentDate();
        }

        return date;
    }

    private Date getCurrentDate() {
        return Calendar.getInstance().getTime();
    }
}
