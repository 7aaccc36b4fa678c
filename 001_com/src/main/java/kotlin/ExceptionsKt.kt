/*
 * Gathers standalone helpers that other code calls directly: small list factories and read-only
 * list shrinking, exception suppression with a fallback for older SDK levels, an overflow-aware
 * nanosecond difference, primitive-to-boxed class mapping, a length bound check and a
 * bit-spreading step. The coroutine helpers at the end turn a suspend lambda with a receiver into
 * a Continuation. They either use the lambda's own state machine or wrap it in a small labelled
 * one. No state is shared between the functions; each works only on its arguments.
 */
@file:JvmName("ExceptionsKt")

package kotlin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log

import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.lormevan.jemrec.recorder.StartWithoutWifi
import com.lormevan.jemrec.recordings.FolderRecordings
import com.lormevan.jemrec.recordings.TrashNames

import java.io.IOException
import java.nio.ShortBuffer
import java.util.Collections
import java.util.concurrent.TimeUnit

import kotlin.collections.ArrayAsCollection
import kotlin.collections.EmptyList
import kotlin.collections.builders.ListBuilder
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.internal.PlatformImplementations.ReflectThrowable
import kotlin.internal.jdk7.JDK7PlatformImplementations.ReflectSdkVersion
import kotlin.jvm.internal.ClassReference
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.decode
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.bitPermuteStep
import kotlin.time.toDuration

import org.bouncycastle.asn1.ASN1Exception

fun <T> arrayListOf(vararg elements: T): ArrayList<T> {
    // With no elements a fresh empty ArrayList is returned; otherwise the array is passed through
    // ArrayAsCollection so the ArrayList constructor can take it as a Collection.
    return if (elements.size == 0) ArrayList<T>() else ArrayList<T>(ArrayAsCollection(elements))
}

fun <T> mutableListOf(vararg elements: T): ArrayList<T> {
    return if (elements.size == 0) ArrayList<T>() else ArrayList<T>(ArrayAsCollection(elements))
}

fun Throwable.addSuppressed(exception: Throwable) {
    // Suppressing an exception into itself is skipped outright, since the platform method rejects
    // self-suppression.
    if (this === exception) return

    val version = ReflectSdkVersion.sdkVersion
    // A null SDK version or level 19 and above takes the direct platform call; only lower known
    // levels go through reflection.
    if (version == null || version >= 19) {
        (this as java.lang.Throwable).addSuppressed(exception)
        return
    }

    // If the reflected method could not be found, the ?. call turns this into a no-op and the
    // exception is not recorded.
    ReflectThrowable.addSuppressed?.invoke(this, exception)
}

fun infinityOfSign(x: Long): Duration =
    if (x < 0L) Duration.NEG_INFINITE else Duration.INFINITE

fun saturatingFiniteDiff(value1: Long, value2: Long): Duration {
    val unit = DurationUnit.NANOSECONDS
    val result = value1 - value2
    // The subtraction overflowed
    if ((result xor value1) and (result xor value2).inv() < 0L) {
        // unit is fixed to nanoseconds, so this branch is taken on every overflow.
        if (unit < DurationUnit.MILLISECONDS) {
            // Splitting each value into whole milliseconds and a nanosecond remainder keeps both
            // partial differences in range; for the example above this gives 9223372036854 ms plus
            // 775808 ns, added as Durations.
            val resultMs = value1 / 1_000_000L - value2 / 1_000_000L
            val resultUnit = value1 % 1_000_000L - value2 % 1_000_000L
            return resultMs.toDuration(DurationUnit.MILLISECONDS) + resultUnit.toDuration(unit)
        }
        return -infinityOfSign(result)
    }
    return result.toDuration(unit)
}

fun <T> Collection<T>.getIndices(): IntRange {
    // For an empty collection this is 0..-1, an empty range.
    return IntRange(0, size - 1)
}

fun <T> List<T>.getLastIndex(): Int {
    // Returns -1 for an empty list.
    return size - 1
}

fun throwIndexOverflow(): Nothing {
    throw ArithmeticException("Index overflow has happened.")
}

fun ClassReference.getJavaObjectType(): Class<*> {
    val jClass = this.jClass
    // Only primitive classes are remapped to their boxed counterparts; every other class,
    // including the boxed ones themselves, falls through unchanged.
    if (jClass.isPrimitive) {
        when (jClass.name) {
            "void" -> return java.lang.Void::class.java
            "boolean" -> return java.lang.Boolean::class.java
            "char" -> return java.lang.Character::class.java
            "byte" -> return java.lang.Byte::class.java
            "short" -> return java.lang.Short::class.java
            "int" -> return java.lang.Integer::class.java
            "float" -> return java.lang.Float::class.java
            "long" -> return java.lang.Long::class.java
            "double" -> return java.lang.Double::class.java
        }
    }
    return jClass
}

fun <T> listOf(vararg elements: T): List<T> {
    // The non-empty result is a list view over the vararg array, not a copy; the empty case
    // returns the shared EmptyList.
    return if (elements.size > 0) elements.asList() else EmptyList
}

fun <T> MutableList<T>.optimizeReadOnlyList(): List<T> {
    return when (size) {
        0 -> emptyList()
        // Sizes 0 and 1 are replaced by compact immutable lists; larger lists are returned as this
        // same mutable instance, so later changes to it stay visible through the result.
        1 -> listOf(get(0))
        else -> this
    }
}

fun throwCountOverflow(): Nothing {
    throw ArithmeticException("Count overflow has happened.")
}

fun <T> listOf(element: T): List<T> = Collections.singletonList(element)

/**
 * Starts with capacity 10.
 */
fun <E> createListBuilder(): ListBuilder<E> = ListBuilder(10)

fun <E> build(builder: ListBuilder<E>): ListBuilder<E> {
    // The mutability check runs before the read-only flag is set, so it sees the builder in the
    // state it was handed in.
    builder.checkIsMutable()
    builder.isReadOnly = true
    @Suppress("UNCHECKED_CAST")
    return if (builder.length > 0) builder else ListBuilder.Empty as ListBuilder<E>
}

@Throws(ASN1Exception::class)
fun checkLength(length: Long, maxLength: Long) {
    // A length equal to maxLength passes; only a strictly larger one throws.
    if (length > maxLength) {
        throw ASN1Exception("corrupted stream - out of bounds length found: $length > $maxLength")
    }
}

fun expand64To128Rev(from: Int, x: Long, result: LongArray) {
    // Permute the bits of x so that they spread over two words in the 0xAAAA... positions
    var r = bitPermuteStep(16, x, 0x0000_0000_FFFF_0000L)
    r = bitPermuteStep(8, r, 0x0000_FF00_0000_FF00L)
    r = bitPermuteStep(4, r, 0x00F0_00F0_00F0_00F0L)
    r = bitPermuteStep(2, r, 0x0C0C_0C0C_0C0C_0C0CL)
    r = bitPermuteStep(1, r, 0x2222_2222_2222_2222L)

    // The word at from takes the bits of r at the alternating mask positions, and the next word
    // takes the neighbouring bits after a one-bit left shift, so both words end up using the same
    // positions. result needs at least from + 2 elements.
    result[from] = r and 0xAAAA_AAAA_AAAA_AAAAuL.toLong()
    result[from + 1] = (r shl 1) and 0xAAAA_AAAA_AAAA_AAAAuL.toLong()
}

fun <T> Continuation<T>.intercepted(): Continuation<T> {
    @Suppress("UNCHECKED_CAST")
    return (this as? ContinuationImpl)?.intercepted() as? Continuation<T> ?: this
}

fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // Lambdas compiled to BaseContinuationImpl build their own state machine through create; any
    // other suspend function is wrapped so that the first resume invokes it.
    return if (this is BaseContinuationImpl)
        create(receiver, completion)
    else
        createCoroutineFromSuspendFunction(completion) {
            @Suppress("UNCHECKED_CAST")
            (this as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, it)
        }
}

@Suppress("UNCHECKED_CAST")
private inline fun <T> createCoroutineFromSuspendFunction(
    completion: Continuation<T>,
    crossinline block: (Continuation<Any?>) -> Any?
): Continuation<Unit> {
    val context = completion.context
    // label == 0 when coroutine is not started yet (initially) or label == 1 when it was
    return if (context === EmptyCoroutineContext)
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            // label moves from 0 to 1 when the block is started and from 1 to 2 when a suspended
            // block resumes, so a third resume reaches the error branch.
            private var label = 0
            override fun invokeSuspend(result: Result<Any?>): Any? =
                when (label) {
                    0 -> {
                        label = 1
                        result.getOrThrow() // Rethrow exception if trying to start with exception (will be caught by BaseContinuationImpl.resumeWith)
                        block(this) // run the block, may return or suspend
                    }
                    1 -> {
                        label = 2
                        // The resumed value is passed on as the block's own result.
                        result.getOrThrow() // this is the result if the block had suspended
                    }
                    else -> error("This coroutine had already completed")
                }
        }
    else
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            private var label = 0
            override fun invokeSuspend(result: Result<Any?>): Any? =
                when (label) {
                    0 -> {
                        label = 1
                        result.getOrThrow() // Rethrow exception if trying to start with exception (will be caught by BaseContinuationImpl.resumeWith)
                        block(this) // run the block, may return or suspend
                    }
                    1 -> {
                        label = 2
                        result.getOrThrow() // this is the result if the block had suspended
                    }
                    else -> error("This coroutine had already completed")
                }
        }
}

fun <R, T> (suspend R.() -> T).wrapWithContinuationImpl(
    receiver: R,
    completion: Continuation<T>
): Any? {
    val context = completion.context
    @Suppress("UNCHECKED_CAST")
    val wrapped: Continuation<Any?> = if (context === EmptyCoroutineContext)
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
        }
    else
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
        }
    @Suppress("UNCHECKED_CAST")
    return (this as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, wrapped)
}
