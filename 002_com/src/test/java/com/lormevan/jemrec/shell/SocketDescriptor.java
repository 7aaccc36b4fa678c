package com.lormevan.jemrec.shell;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/** The host's part of {@code ParcelFileDescriptor.fromSocket}, which Robolectric's file-backed
 *  ParcelFileDescriptor answers with null. On a phone it dups the socket's descriptor, a blocking
 *  one; a JVM cannot dup, so here the socket lends its own descriptor, made blocking, and closing
 *  the ParcelFileDescriptor leaves it to the socket, which closes it. It reaches into the JDK's
 *  socket, so the JVM runs with {@code --add-opens java.base/java.net=ALL-UNNAMED
 *  --add-opens java.base/sun.nio.ch=ALL-UNNAMED} (the start command and the tests give them). */
@Implements(ParcelFileDescriptor.class)
public class SocketDescriptor extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor real;
    private boolean lent;

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket socket) {
        try {
            Field impl = Socket.class.getDeclaredField("impl");
            impl.setAccessible(true);
            Method descriptor = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
            descriptor.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) descriptor.invoke(impl.get(socket));
            if (fd == null || !fd.valid()) return null;
            Method blocking = Class.forName("sun.nio.ch.IOUtil")
                    .getDeclaredMethod("configureBlocking", FileDescriptor.class, boolean.class);
            blocking.setAccessible(true);
            blocking.invoke(null, fd, true);
            ParcelFileDescriptor lent = new ParcelFileDescriptor(fd);
            ((SocketDescriptor) Shadow.extract(lent)).lent = true;
            return lent;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("the socket's descriptor is out of reach; run the JVM with"
                    + " --add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED", e);
        }
    }

    @Implementation
    @Override
    protected void close() throws java.io.IOException {
        if (!lent) {
            super.close();
            return;
        }
        // Marked closed, so that no finalizer closes the socket's descriptor either.
        ReflectionHelpers.setField(real, "mClosed", true);
    }
}
