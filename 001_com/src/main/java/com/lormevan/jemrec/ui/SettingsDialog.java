/*
 * Seven dialog constants with no behavior; declaration order fixes their ordinals.
 */
package com.lormevan.jemrec.ui;

public enum SettingsDialog {
    FOLDER,
    FILE_NAMES,
    QUALITY,
    OLD,
    SHORT,
    TRACKING_OFF,
    PLAY_THROUGH
}
