package com.lormevan.jemrec.shell;

/** The global settings, read and written through the settings command. */
final class Shield {
    private Shield() {}

    /** A global setting, or null when it could not be read. */
    static String readGlobal(String name) {
        return Shell.runQuietly("settings", "get", "global", name);
    }

    /** Writes a global setting; true when reading it back gives the value. */
    static boolean putGlobal(String name, String value) {
        Shell.runQuietly("settings", "put", "global", name, value);
        return value.equals(readGlobal(name));
    }
}
