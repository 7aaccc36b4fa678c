package com.lormevan.jemrec.ui;

/**
 * Every button action, with what it does when another action is already running.
 */
public enum Action {

    SELF_TEST("self test", WhenBusy.DROPPED, false),
    CHECK_SETUP("check setup", WhenBusy.DROPPED, false),
    /**
     * DEVELOPER_OPTIONS_ON and BACKGROUND_NOT_NOW share CHECK_SETUP's label, so a message built
     * from the label alone cannot tell these three apart.
     */
    DEVELOPER_OPTIONS_ON("check setup", WhenBusy.DROPPED, false),
    BACKGROUND_NOT_NOW("check setup", WhenBusy.DROPPED, false),
    PAIR_FROM_SHADE("pair from the shade", WhenBusy.DROPPED, false),
    FINISH_SETUP("finish setup", WhenBusy.DROPPED, false),
    START_RECORDER("start recorder", WhenBusy.DROPPED, false),
    RESTORE("restore", WhenBusy.DROPPED, false),
    RESTORE_ALL("restore all", WhenBusy.DROPPED, false),
    AUTO_DELETE("auto-delete", WhenBusy.DROPPED, false),
    MESSENGER_NAMES("messenger caller names", WhenBusy.DROPPED, false),
    DEFAULT_FOLDER("use default folder", WhenBusy.DROPPED, false),

    /**
     * Only START_FRESH, DEBUG_NOTIFICATION, KEEP_PAIRED and the two deletes outlive the screen,
     * and all of them are queued when busy.
     */
    START_FRESH("start fresh", WhenBusy.QUEUED, true),
    CONNECT("connect", WhenBusy.QUEUED, false),
    TURN_ON("turn on", WhenBusy.QUEUED, false),
    TURN_OFF("turn off", WhenBusy.QUEUED, false),
    DEBUG_NOTIFICATION("debugging notification", WhenBusy.QUEUED, true),
    KEEP_PAIRED("keep paired", WhenBusy.QUEUED, true),
    DELETE_FOR_GOOD("delete for good", WhenBusy.QUEUED, true),
    DELETE_SELECTED("delete recordings", WhenBusy.QUEUED, true),

    RULE_CONTACT_ADDED("add a contact", WhenBusy.BYPASSES, false),
    FOLDER_CHOSEN("choose a folder", WhenBusy.BYPASSES, false),
    RULE_CONTACT_REMOVED("remove a contact", WhenBusy.BYPASSES, false),
    COPY_REPORT("copy a report", WhenBusy.BYPASSES, false),
    TELL_RECORDER("tell the recorder", WhenBusy.BYPASSES, false),

    /**
     * The only action that waits rather than being dropped, queued or bypassing.
     */
    ALLOW_THIS_WIFI("allow this Wi-Fi", WhenBusy.WAITS, false);


    /**
     The name as the owner writes it - the one that can go in a sentence about why
     the button did not do anything. */
    public final String label;

    /**
     What happens when this is asked for while another action is running. */
    public final WhenBusy whenBusy;

    /**
     Whether this action keeps running after the screen that asked for it goes away. */
    public final boolean outlivesTheScreen;

    Action(String label, WhenBusy whenBusy, boolean outlivesTheScreen) {
        this.label = label;
        this.whenBusy = whenBusy;
        this.outlivesTheScreen = outlivesTheScreen;
    }
}
