/*
 * Bundles many unrelated roles into one class: a one-byte classId and an untyped delegate, both
 * set by whichever constructor ran, decide what each method does. Every method casts delegate to
 * the type it needs, so a method only works on an instance built by the constructor that stored
 * that type; otherwise it throws ClassCastException. The roles cover queueing MediaCodec input
 * buffers, an Ogg seek map, the callbacks of a media session (rebuilding added items and gating
 * controllers), reporting profile-install results, joining map entries, and moving a recording
 * file to and from the trash. No method changes classId or delegate after construction, so each
 * role keeps its state for the life of the instance.
 */
package androidx.lifecycle

import android.app.Notification
import android.content.Context
import android.media.MediaCodec
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.Window

import androidx.compose.ui.platform.WeakCache
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsAnimationCompat.Impl30.ProxyCallback
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.StreamKey
import androidx.media3.common.util.Log
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.decoder.CryptoInfo
import androidx.media3.exoplayer.audio.`AudioRendererEventListener$EventDispatcher$$ExternalSyntheticLambda2`
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecBufferEnqueuer
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint
import androidx.media3.extractor.ogg.DefaultOggSeeker
import androidx.media3.extractor.ogg.StreamReader
import androidx.media3.session.MediaSession
import androidx.media3.session.`MediaSessionStub$$ExternalSyntheticLambda8`
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import androidx.room.concurrent.CloseBarrier
import androidx.room.util.immediateFuture
import androidx.savedstate.internal.SavedStateRegistryImpl
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.tracing.Trace

import com.google.common.base.Function
import com.google.common.base.Joiner
import com.google.common.collect.ImmutableList
import com.google.common.collect.Maps
import com.google.common.collect.RegularImmutableList
import com.google.common.util.concurrent.ListenableFuture
import com.lormevan.jemrec.capture.PlaybackService
import com.lormevan.jemrec.playback.PlaybackRules
import com.lormevan.jemrec.playback.SessionPlayer
import com.lormevan.jemrec.recordings.DeleteResult
import com.lormevan.jemrec.recordings.RecordingLocation
import com.lormevan.jemrec.recordings.TrashNames

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.util.Collections
import java.util.HashSet
import java.util.UUID

import kotlin.io.free

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WeakReference :
    MediaCodecBufferEnqueuer,
    SeekMap,
    ProfileInstaller.DiagnosticsCallback,
    Maps.EntryTransformer<Any?, Any?, Any?>,
    MediaSession.Callback,
    RecordingLocation {
    override fun start() {}
    /**
     * The flags argument moves to the end of the MediaCodec call and the offset is always 0, so
     * callers must have placed the data at the start of the buffer.
     */
    override fun queueInputBuffer(
        index: Int,
        size: Int,
        flags: Int,
        presentationTimeUs: Long,
    ) {
        (delegate as MediaCodec).queueInputBuffer(index, 0, size, presentationTimeUs, flags)
    }

    /**
     * Offset and flags are both passed as 0, so secure buffers are always queued from the buffer
     * start with no flags.
     */
    override fun queueSecureInputBuffer(
        index: Int,
        info: CryptoInfo,
        presentationTimeUs: Long,
    ) {
        (delegate as MediaCodec)
            .queueSecureInputBuffer(
                index,
                0,
                info.frameworkCryptoInfo,
                presentationTimeUs,
                0,
            )
    }

    override fun flush() {}
    override fun shutdown() {}
    override fun setParameters(bundle: Bundle) {
        (delegate as MediaCodec).setParameters(bundle)
    }

    /**
     * Needs the HashSet delegate made by the byte constructor with 18. Each element must be an Int
     * and becomes one SessionCommand added to that set; a non-Int element throws partway through,
     * after earlier elements were already added.
     */
    fun addCommandCodes(list: RegularImmutableList<*>) {
        for (i in 0 until list.size) {
            val command =
                SessionCommand(
                    (list.get(i) as Int),
                )
            (delegate as HashSet<SessionCommand>).add(command)
        }
    }

    /**
     * An instance with classId 15 reports an unknown duration. Otherwise duration is granules over
     * sample rate in microseconds: 480000 granules at 48000 Hz give 480000 * 1000000 / 48000 =
     * 10,000,000 us, which is 10 s.
     */
    override fun getDurationUs(): Long =
        when (this.classId) {
            15.toByte() -> C.TIME_UNSET
            else -> {
                val oggSeeker = delegate as DefaultOggSeeker
                val streamReader: StreamReader = oggSeeker.streamReader
                oggSeeker.totalGranules * 1000000 / streamReader.sampleRate
            }
        }

    /**
     * Only classId 15 is unseekable, and that instance always answers seeks with the fixed start
     * points stored by the byte constructor.
     */
    override fun isSeekable() = classId != 15.toByte()
    override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints =
        when (classId) {
            15.toByte() -> {
                delegate as SeekMap.SeekPoints
            }

            else -> {
                val oggSeeker = delegate as DefaultOggSeeker
                // Converts the requested time to a granule: 5,000,000 us at 48000 Hz gives 240000.
                val granule = timeUs * oggSeeker.streamReader.sampleRate / 1000000

                val payloadStartPosition = oggSeeker.payloadStartPosition

                // Estimates a byte position in proportion to the granule, using BigInteger so that
                // granule times payload span cannot overflow a Long. With payload 1000 to 101000
                // and 480000 total granules, 240000 * 100000 / 480000 = 50000, plus 1000, minus
                // 30000 gives 21000, which lands ahead of the proportional position.
                val targetPosition =
                    BigInteger
                        .valueOf(
                            granule,
                        ).multiply(
                            BigInteger.valueOf(oggSeeker.payloadEndPosition - payloadStartPosition),
                        ).divide(
                            BigInteger.valueOf(
                                oggSeeker.totalGranules,
                            ),
                        ).longValue() +
                            payloadStartPosition - 30000

                // Clamps the guess into the payload, from its start to one byte before its end:
                // 21000 stays as it is, but a seek to 0 us gives 1000 - 30000 = -29000, which is
                // raised to 1000.
                val guessedPosition =
                    Util.constrainValue(
                        targetPosition,
                        oggSeeker.payloadStartPosition,
                        oggSeeker.payloadEndPosition - 1,
                    )

                val point = SeekPoint(timeUs, guessedPosition)
                // The same point is used for both ends, so the seek map never offers two choices.
                SeekMap.SeekPoints(point, point)
            }
        }

    override fun maybeThrowException() {}
    /**
     * Always logs the error. The event is posted only when the dispatcher's handler is non-null;
     * without one the error goes no further than the log.
     */
    fun onAudioSinkError(audioSinkError: Exception) {
        Log.e("MediaCodecAudioRenderer", "Audio sink error", audioSinkError)
        val eventDispatcher = (delegate as MediaCodecAudioRenderer).eventDispatcher
        val blockers = eventDispatcher.blockers as Handler?

        if (blockers != null) {
            blockers.post(
                `AudioRendererEventListener$EventDispatcher$$ExternalSyntheticLambda2`(
                    eventDispatcher,
                    audioSinkError,
                    4.toByte(),
                ),
            )
        }
    }

    // Items that arrive without a local configuration are rebuilt so that
    // their request metadata's URI becomes the playable URI.
    override fun onAddMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: List<MediaItem>,
    ): ListenableFuture<MutableList<MediaItem>> {
        // Output keeps the input's size and order; items that already have a local configuration
        // are passed through unchanged.
        val arrayList = ArrayList<MediaItem>(mediaItems.size)
        for (listItem in mediaItems) {
            var mediaItem = listItem
            val localConfiguration = mediaItem.localConfiguration
            val requestMetadata = mediaItem.requestMetadata
            if (localConfiguration == null) {
                // Starts from an empty DRM holder and empty stream keys and subtitles; these are
                // the values used when no DRM settings are copied in.
                var drmConfiguration = SavedStateRegistryImpl()
                var streamKeys: List<StreamKey> = Collections.emptyList()
                var subtitleConfigurations: ImmutableList<MediaItem.SubtitleConfiguration> = ImmutableList.of()
                val clippingProperties = mediaItem.clippingConfiguration
                // Copies every clipping and live field into fresh builders, so the rebuilt item
                // keeps the original's clipping and live settings.
                val builder = MediaItem.ClippingConfiguration.Builder(0)
                builder.startPositionUs = clippingProperties.startPositionUs
                builder.endPositionUs = clippingProperties.endPositionUs
                builder.relativeToLiveWindow = clippingProperties.relativeToLiveWindow
                builder.relativeToDefaultPosition = clippingProperties.relativeToDefaultPosition
                builder.startsAtKeyFrame = clippingProperties.startsAtKeyFrame
                builder.allowUnseekableMedia = clippingProperties.allowUnseekableMedia
                val mediaId = mediaItem.mediaId
                val mediaMetadata = mediaItem.mediaMetadata
                val liveConfiguration = mediaItem.liveConfiguration
                val builder2 = MediaItem.LiveConfiguration.Builder(0)
                builder2.targetOffsetMs = liveConfiguration.targetOffsetMs
                builder2.minOffsetMs = liveConfiguration.minOffsetMs
                builder2.maxOffsetMs = liveConfiguration.maxOffsetMs
                builder2.minPlaybackSpeed = liveConfiguration.minPlaybackSpeed
                builder2.maxPlaybackSpeed = liveConfiguration.maxPlaybackSpeed
                val localConfiguration3 = mediaItem.localConfiguration
                val imageDurationMs: Long
                val adsConfiguration: MediaItem.AdsConfiguration?
                val customCacheKey: String?
                val mimeType: String?
                if (localConfiguration3 != null) {
                    customCacheKey = localConfiguration3.customCacheKey
                    mimeType = localConfiguration3.mimeType
                    streamKeys = localConfiguration3.streamKeys
                    subtitleConfigurations = localConfiguration3.subtitleConfigurations
                    val drmConfiguration3 = localConfiguration3.drmConfiguration
                    if (drmConfiguration3 != null) {
                        drmConfiguration = SavedStateRegistryImpl(0)
                        drmConfiguration.owner =
                            drmConfiguration3.scheme
                        drmConfiguration.onAttach =
                            drmConfiguration3.licenseUri
                        drmConfiguration.lock =
                            drmConfiguration3.licenseRequestHeaders
                        drmConfiguration.attached =
                            drmConfiguration3.multiSession
                        drmConfiguration.isRestored =
                            drmConfiguration3.playClearContentWithoutKey
                        drmConfiguration.isAllowingSavingState =
                            drmConfiguration3.forceDefaultLicenseUri
                        drmConfiguration.keyToProviders =
                            drmConfiguration3.forcedSessionTrackTypes
                        drmConfiguration.restoredState =
                            drmConfiguration3.keySetId
                    } else {
                        drmConfiguration = SavedStateRegistryImpl()
                    }
                    adsConfiguration = localConfiguration3.adsConfiguration
                    imageDurationMs = localConfiguration3.imageDurationMs
                } else {
                    imageDurationMs = C.TIME_UNSET
                    mimeType = null
                    adsConfiguration = null
                    customCacheKey = null
                }
                // The playable URI comes from the request metadata. When that is null the rebuilt
                // item has no local configuration at all.
                val mediaUri = requestMetadata.mediaUri
                val licenseUri = drmConfiguration.onAttach as Uri?
                val scheme = drmConfiguration.owner as UUID?
                Trace.checkState(licenseUri == null || scheme != null)

                val newLocalConfiguration =
                    if (mediaUri != null) {
                        MediaItem.LocalConfiguration(
                            mediaUri,
                            mimeType,
                            if (scheme != null) MediaItem.DrmConfiguration(drmConfiguration) else null,
                            adsConfiguration,
                            streamKeys,
                            customCacheKey,
                            subtitleConfigurations,
                            imageDurationMs,
                        )
                    } else {
                        null
                    }
                @Suppress("DEPRECATION")
                mediaItem =
                    MediaItem(
                        mediaId ?: "",
                        MediaItem.ClippingProperties(builder),
                        newLocalConfiguration,
                        MediaItem.LiveConfiguration(builder2),
                        mediaMetadata ?: MediaMetadata.EMPTY,
                        requestMetadata,
                    )
            }
            arrayList.add(mediaItem)
        }
        // Returns an already-completed future, so the work above runs on the calling thread.
        return immediateFuture(arrayList)
    }

    /**
     * Logs the same fixed message whenever it is called; it takes no input.
     */
    override fun onDiagnosticReceived() {
        android.util.Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onResultReceived(
        resultCode: Int,
        data: Exception?,
    ) {
        // Maps each known result code to its constant's name; an unknown code maps to an empty
        // string.
        val message =
            when (resultCode) {
                ProfileInstaller.RESULT_INSTALL_SUCCESS -> {
                    "RESULT_INSTALL_SUCCESS"
                }

                ProfileInstaller.RESULT_ALREADY_INSTALLED -> {
                    "RESULT_ALREADY_INSTALLED"
                }

                ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> {
                    "RESULT_UNSUPPORTED_ART_VERSION"
                }

                ProfileInstaller.RESULT_NOT_WRITABLE -> {
                    "RESULT_NOT_WRITABLE"
                }

                ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> {
                    "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                }

                ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> {
                    "RESULT_BASELINE_PROFILE_NOT_FOUND"
                }

                ProfileInstaller.RESULT_IO_EXCEPTION -> {
                    "RESULT_IO_EXCEPTION"
                }

                ProfileInstaller.RESULT_PARSE_EXCEPTION -> {
                    "RESULT_PARSE_EXCEPTION"
                }

                ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> {
                    "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                }

                ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> {
                    "RESULT_DELETE_SKIP_FILE_SUCCESS"
                }

                else -> {
                    ""
                }
            }

        // Only the missing-profile, I/O and parse failures are logged as errors with the
        // exception; every other code, including unknown ones, goes to the debug log.
        when (resultCode) {
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND,
            ProfileInstaller.RESULT_IO_EXCEPTION,
            ProfileInstaller.RESULT_PARSE_EXCEPTION,
            -> {
                android.util.Log.e("ProfileInstaller", message, data)
            }

            else -> {
                android.util.Log.d("ProfileInstaller", message)
            }
        }

        (delegate as ProfileInstallReceiver).setResultCode(resultCode)
    }

    /**
     * Writes entries as key=value, with the joiner's separator only between pairs: entries a to 1
     * and b to 2 with ", " give "a=1, b=2". An empty iterator appends nothing.
     */
    @Throws(IOException::class)
    fun <A, B> appendTo(
        builder: StringBuilder,
        iterator: Iterator<Map.Entry<A?, B?>>,
    ) {
        val joiner = delegate as Joiner
        if (iterator.hasNext()) {
            val entry = iterator.next()
            builder.append(Joiner.toString(entry.key))
            builder.append("=")
            builder.append(Joiner.toString(entry.value))
            while (iterator.hasNext()) {
                builder.append(joiner.separator)
                val entry = iterator.next()
                builder.append(Joiner.toString(entry.key))
                builder.append("=")
                builder.append(Joiner.toString(entry.value))
            }
        }
    }

    /**
     * Builds a new data source on every call from the WeakCache delegate, the type the byte
     * constructor stores for unlisted ids.
     */
    fun createDataSource(): DataSource = DefaultHttpDataSource(delegate as WeakCache)

    /**
     * Ignores the key and applies the delegate function to the value alone.
     */
    override fun transformEntry(
        key: Any?,
        value: Any?,
    ): Any? = (delegate as Function<Any?, Any?>).apply(value)

    companion object {
        @JvmStatic
        fun setCallback(
            view: View,
            callback: WindowInsetsAnimationCompat.Callback?,
        ) {
            // A non-null callback is wrapped in ProxyCallback before being installed, and null
            // clears any callback. The View method used here exists only from API level 30.
            view.setWindowInsetsAnimationCallback(
                if (callback !=
                    null
                ) {
                    ProxyCallback(callback)
                } else {
                    null
                },
            )
        }
    }

    /**
     * Chooses between the two branches of the seek-map methods; no method changes it after
     * construction.
     */
    val classId: Byte
    /**
     * Untyped state whose real type is fixed by the constructor; every method casts it and depends
     * on that match.
     */
    var delegate: Any? = null

    constructor(classId: Byte) {
        this.classId = classId
        delegate =
            when (classId) {
                12.toByte() -> ImmutableList.builder<Any>()
                15.toByte() -> SeekMap.SeekPoints(SeekPoint.START, SeekPoint.START)
                18.toByte() -> HashSet<SessionCommand>()
                23.toByte() -> null
                // Creates an asynchronous handler on the main looper, so messages posted through
                // it run on the main thread.
                24.toByte() -> Handler.createAsync(Looper.getMainLooper())
                else -> WeakCache(20.toByte())
            }
    }

    /**
     * Takes any delegate with any id; the caller must pair them so later casts succeed.
     */
    constructor(delegate: Any?, classId: Byte) {
        this.classId = classId
        this.delegate = delegate
    }

    constructor(owner: LifecycleOwner) {
        classId = 0
        // Holds the owner only weakly, so this instance does not keep it alive.
        delegate = java.lang.ref.WeakReference(owner)
    }

    constructor(delegate: SupportSQLiteOpenHelper) {
        classId = 21
        this.delegate = delegate
    }

    /**
     * Stores the view in both fields of the barrier.
     */
    constructor(view: View) {
        classId = 1
        val barrier = CloseBarrier()
        barrier.blockers = view
        barrier.closeInitiated = view
        delegate = barrier
    }

    /**
     * The boolean is ignored and delegate stays null, so any method that casts delegate throws on
     * this instance.
     */
    constructor(classId: Byte, value: Boolean) {
        this.classId = classId
    }

    constructor(window: Window, view: View) {
        classId = 3
        // This call goes to this class's own View constructor, not to java.lang.ref.WeakReference,
        // so the controller receives an instance with classId 1.
        val reference = WeakReference(view)
        // API 35 and higher use the Impl35 controller; older versions fall back to a CloseBarrier
        // built from the same window and reference.
        delegate = if (Build.VERSION.SDK_INT >= 35) {
            WindowInsetsControllerCompat.Impl35(window, reference)
        } else {
            CloseBarrier(window, reference)
        }
    }

    constructor(delegate: Notification) {
        classId = 17
        this.delegate = delegate
    }

    constructor(size: Int) {
        classId = 20
        // Starts the flow with a zero-filled array of the given length; collect streams its
        // values.
        delegate = MutableStateFlow(IntArray(size))
    }

    suspend fun collect(collector: FlowCollector<IntArray>): Unit = (delegate as StateFlow<IntArray>).collect(collector)
}
