/*
 * Builds two date formatters that are fixed to one given time zone and to the US locale, so the
 * times shown do not follow the device's default zone or language.
 */
package com.lormevan.jemrec.ui;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Time and date formats in one time zone. */
public final class Formats {

    public final TimeZone zone;

    public final SimpleDateFormat time;

    public final SimpleDateFormat date;

    public Formats(TimeZone zone) {
        this.zone = zone;
        // HH:mm is 24-hour, so a quarter past two in the afternoon shows as 14:15.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        timeFormat.setTimeZone(zone);
        this.time = timeFormat;
        // Shows a time such as 3 Mar, 14:15, with the month name always in English because of
        // Locale.US.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM, HH:mm", Locale.US);
        dateFormat.setTimeZone(zone);
        this.date = dateFormat;
    }

}
