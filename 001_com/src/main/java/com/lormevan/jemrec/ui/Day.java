package com.lormevan.jemrec.ui;

/**
 The groups the list is cut into. */
public enum Day {
    TODAY("Today"),
    YESTERDAY("Yesterday"),
    EARLIER("Earlier"),
    OTHER("Other recordings");

    /**
     * The group's heading text, in fixed English rather than from resources.
     */
    public final String title;

    Day(String title) {
        this.title = title;
    }
}
