/*
 * Click handler that reports a directory choice to onPickDir: classId 0 passes an empty string,
 * and any other classId passes a fixed document URI.
 */
package com.lormevan.jemrec.ui

import android.net.Uri
import android.provider.DocumentsContract
import com.lormevan.jemrec.recordings.FileNames

class NarrowingLambda24(val onPickDir: Function1<Any?, Any?>, val classId: Byte) : Function0<Any?> {

    override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> {
                onPickDir.invoke("")
                return Unit
            }
            else -> {
                val fileNames = FileNames
                // buildDocumentUri combines the external storage authority with the
                // primary:Sounds/CallRecord document id into a document content URI.
                val uriBuildDocumentUri: Uri = DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents", "primary:Sounds/CallRecord")
                onPickDir.invoke(uriBuildDocumentUri)
                return Unit
            }
        }
    }
}
