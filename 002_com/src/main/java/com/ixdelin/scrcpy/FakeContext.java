package com.ixdelin.scrcpy;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

/** A context for the shell process, which has no application of its own: system services are
 *  reached through it in the shell's name. */
public final class FakeContext extends ContextWrapper {
    public static final String PACKAGE_NAME = "com.android.shell";

    private static volatile FakeContext instance;

    private FakeContext(Context base) {
        super(base);
    }

    public static synchronized FakeContext get() {
        if (instance == null) {
            // Where a host already runs an application (a test host), its context is the base.
            Application app = ActivityThread.currentApplication();
            instance = new FakeContext(app != null ? app : ActivityThread.systemMain().getSystemContext());
        }
        return instance;
    }

    @Override
    public String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public String getOpPackageName() {
        return PACKAGE_NAME;
    }
}
