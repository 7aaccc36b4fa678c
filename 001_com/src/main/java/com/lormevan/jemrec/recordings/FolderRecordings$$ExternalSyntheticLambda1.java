/*
 * Defers one of two document actions on a stored context and Uri, chosen by kind: kind 0 deletes
 * the document and returns Unit, and any other kind returns RecordingStore.nameOf$app for the Uri.
 */
package com.lormevan.jemrec.recordings;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final /* synthetic */ class FolderRecordings$$ExternalSyntheticLambda1 implements Function0 {
    public /* synthetic */ FolderRecordings$$ExternalSyntheticLambda1(Context context, Uri uri, byte kind) {
        this.kind = kind;
        this.context = context;
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                try {
                    // The boolean result of deleteDocument is dropped; only a thrown error counts
                    // as failure.
                    DocumentsContract.deleteDocument(this.context.getContentResolver(), this.uri);
                    return Unit.INSTANCE;
                } catch (Throwable error) {
                    // sneakyThrow throws on its own, so this throw statement never runs; it only
                    // shows the compiler that the branch ends, while a checked error such as
                    // FileNotFoundException leaves invoke unwrapped.
                    throw sneakyThrow(error);
                }
            default:
                try {
                    return RecordingStore.INSTANCE.nameOf(this.context, this.uri);
                } catch (Throwable error) {
                    throw sneakyThrow(error);
                }
        }
    }

    /** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final byte kind;
    public final Context context;
    public final Uri uri;
}
