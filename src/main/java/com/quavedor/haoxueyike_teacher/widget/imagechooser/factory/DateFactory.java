/*
 * Supplies a millisecond timestamp from one shared, lazily created instance. While a time set
 * through setTimeInMillis is held, getTimeInMillis returns that fixed value; before any set or
 * after reset, it reads the current clock. Setting, using and resetting are each logged under the
 * class name.
 */
package com.quavedor.haoxueyike_teacher.widget.imagechooser.factory;

import android.util.Log;

import java.util.Calendar;

public class DateFactory {

    static String TAG = DateFactory.class.getSimpleName();

    /**
     * Boxed so that null can mean no fixed time is held.
     */
    private Long timeInMillis;

    private static DateFactory instance;

    private DateFactory() {

    }

    public long getTimeInMillis() {
        if (timeInMillis != null) {
            Log.d(TAG, "Time set. Is: " + timeInMillis);
            return timeInMillis;
        } else {
            return Calendar.getInstance().getTimeInMillis();
        }
    }

    public void setTimeInMillis(long timeInMillis) {
        Log.d(TAG, "Setting create_time. Is: " + timeInMillis);
        this.timeInMillis = timeInMillis;
    }

    public void reset() {
        Log.d(TAG, "We reset create_time");
        this.timeInMillis = null;
    }

    public static DateFactory getInstance() {
        if (instance == null) {
            instance = new DateFactory();
        }
        return instance;
    }

}
