/*
 * Wraps a MainViewModel receiver as a no-argument callback that runs one of three model actions,
 * chosen by kind.
 */
package com.lormevan.jemrec.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Adapts the model action to Compose's no-argument lambda at the boundary. */
class EmptyTrashDialogReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Byte,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
    override fun invoke() {
        // Kinds 1 and 2 pick their own actions, and any other byte falls to cancelEmptyTrash. The
        // receiver must be a MainViewModel or the cast throws.
        when (kind) {
            1.toByte() -> (receiver as MainViewModel).cancelReset()
            2.toByte() -> (receiver as MainViewModel).recorder.retryFinish()
            else -> (receiver as MainViewModel).cancelEmptyTrash()
        }
    }
}
