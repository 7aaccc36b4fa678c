package com.lormevan.jemrec;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.media3.session.MediaSessionService;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of the app's start on this machine, as a phone's launcher does it: Robolectric
 *  stands in for the phone, the activity the manifest names for the launcher is started, and what
 *  it shows is drawn into a PNG (-Djemrec.screenshot=FILE, by default target/screenshot.png). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The Android build of Conscrypt on the class path has no native library for this machine.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo found = context.getPackageManager().resolveActivity(launch, 0);
        if (found == null) throw new IllegalStateException("the manifest names no launcher activity");
        launch.setClassName(context, found.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(found.activityInfo.name);
        bindsSessionService(ApplicationProvider.getApplicationContext());
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File file = new File(System.getProperty("jemrec.screenshot", "target/screenshot.png")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("JemRec shows " + activity.getClass().getSimpleName() + ": " + file);
    }

    /** On a phone, Android creates the media session service the manifest names when the app's player
     *  binds to it, and hands over its binder; Robolectric binds no service by itself, so this does. */
    @SuppressWarnings("unchecked")
    public static ServiceController<? extends Service> bindsSessionService(Application app) throws Exception {
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveService(bind, 0);
        if (found == null) throw new IllegalStateException("the manifest names no media session service");
        ComponentName name = new ComponentName(app, found.serviceInfo.name);
        bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name);
        ServiceController<? extends Service> service =
                Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.get().onBind(bind));
        return service;
    }
}
