package com.lormevan.jemrec.playback;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.collection.LongSparseArray;
import androidx.compose.foundation.internal.InlineClassHelperKt;
import androidx.compose.foundation.lazy.layout.LazyLayoutNearestRangeState;
import androidx.compose.runtime.ParcelableSnapshotMutableIntState;
import androidx.compose.ui.draw.DrawResult;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.input.pointer.HitPathTracker;
import androidx.compose.ui.input.pointer.PointerId;
import androidx.compose.ui.input.pointer.PointerInputChange;
import androidx.compose.ui.node.HitTestResult;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.platform.AndroidComposeView;
import androidx.compose.ui.platform.WeakCache;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.room.concurrent.CloseBarrier;

import com.lormevan.jemrec.capture.PlaybackService;

import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Plays one recording at a time through a media3 ExoPlayer and keeps a PlayClock for the playhead
 * it shows. Opening a new recording releases the old player, and the listeners of the old player
 * then ignore its events.
 */
public final class RecordingPlayer {

    public Object clock;
    public Object context;
    public boolean decoderUp;
    public Object forTests;
    public Object player;

    /**
     * Returns false and leaves no player when the recording cannot be read or the player cannot be
     * set up. afterSeek is the start position in ms. close() runs first, so the old player's
     * listeners stop matching the player field.
     */
    public final boolean open(Uri uri, Output output, boolean bothEars, Function0<Unit> onChanged, Function0<Unit> onFinished, Function0<Unit> onFailed, int afterSeek) {
        uri.getClass(); output.getClass();
        close();

        try {
            // The recording has to open and hold at least one byte before a player is made for it.
            try (InputStream stream = ((PlaybackService) context).getContentResolver().openInputStream(uri)) {
                if (stream == null || stream.read() < 0) throw new IllegalStateException("nothing to read");
            }

            ExoPlayerImpl impl = build(output, bothEars);
            // No decoder is running for the new player yet. OpenAnalyticsListener sets this flag
            // once the decoder comes up.
            player = impl;  decoderUp = false;

            // -1 marks each clock field as unset. The clock starts from afterSeek, with nothing
            // held, pending or dry.
            PlayClock playClock = (PlayClock) clock;
            long fromMs = playClock.fromMs = afterSeek;
            playClock.atMs = -1L;
            playClock.heldMs = -1L;
            playClock.dryAtMs = -1L;
            playClock.resumedAhead = false;
            playClock.soughtMs = -1L;

            // Both listeners get this exact instance and compare it with the player field. Events
            // from a player that has since been replaced are dropped.
            impl.addAnalyticsListener(new OpenAnalyticsListener(this, impl, onChanged));

            impl.addListener(new OpenPlayerListener(this, impl, onChanged, onFinished, onFailed));

            // The start position goes in with the media item, so playback begins at afterSeek
            // without a separate seek.
            impl.setMediaItem(MediaItem.fromUri(uri), fromMs);

            impl.prepare();

            Log.i("JemRec", (bothEars ? "player: open, both sides in both ears" : "player: open, each side in its own ear"));

            return true;

        } catch (Throwable e) {
            Log.e("JemRec", "player: could not play " + uri, e);

            // Releases a player that may be half set up, so a failed open never leaves one behind.
            close();  return false;
        }
    }

    /**
     * The field is cleared before release. Callbacks that arrive during release then fail the
     * listeners' identity check and do nothing.
     */
    public final void close() {
        ExoPlayerImpl impl = (ExoPlayerImpl) player;
        if (impl != null) { player = null;
            impl.release();
        }
    }

    /**
     * Does nothing without a player.
     */
    public final void pause() {
        ExoPlayerImpl impl = (ExoPlayerImpl) player;
        if (impl == null) return;

        PlayClock playClock = (PlayClock) clock;
        long currentPosition = impl.getCurrentPosition();
        long now = SystemClock.elapsedRealtime();
        long length = lengthOf(impl);

        // Hold the playhead where it was shown while playing.
        if (playClock.heldMs < 0L) {
            playClock.heldMs = playClock.position(currentPosition, now, length, true);
        }
        playClock.atMs = -1L;

        impl.setPlayWhenReady(false);
    }

    /**
     * Clears every clock mark and records the target as soughtMs. While soughtMs is set, an
     * underrun leaves the clock alone. Position advancing clears it again.
     */
    public final void seekTo(int ms) {
        ExoPlayerImpl impl = (ExoPlayerImpl) player;
        if (impl == null) return;

        PlayClock playClock = (PlayClock) clock;
        long target = ms;
        playClock.fromMs = target;
        playClock.atMs = -1L;
        playClock.heldMs = -1L;
        playClock.dryAtMs = -1L;
        playClock.resumedAhead = false;
        playClock.soughtMs = target;

        // With a running decoder the seek lands a little before the target.
        long appearsAt = (decoderUp ? Math.max(0L, target - 80L) : target);

        impl.seekTo(impl.getCurrentMediaItemIndex(), Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, appearsAt, false);
    }

    /**
     * Returns 0 without a player. The cast to int holds positions up to Integer.MAX_VALUE ms.
     */
    public final int getPositionMs() {
        ExoPlayerImpl impl = (ExoPlayerImpl) player;
        if (impl == null) return 0;

        PlayClock playClock = (PlayClock) clock;
        long currentPosition = impl.getCurrentPosition();
        boolean playing = impl.isPlaying();
        return (int)playClock.position(currentPosition, SystemClock.elapsedRealtime(), lengthOf(impl), playing);
    }

    /**
     * Returns 0 while the duration is still unknown (C.TIME_UNSET), for example before preparation
     * has finished.
     */
    public static long lengthOf(ExoPlayerImpl impl) {
        Long value;
        {
            long value1 = impl.getDuration();
            value = (value1 != C.TIME_UNSET ? Long.valueOf(value1) : null);
        }
        return (value != null ? value.longValue() : 0L);
    }

    /**
     * Builds a player that has only an audio renderer, so any other track type in the file is not
     * rendered.
     */
    public final ExoPlayerImpl build(Output output, boolean bothEars) {
        PlaybackService service = (PlaybackService) context;

        AudioProcessor[] modifiers;
        if (bothEars) {
            ChannelMixingAudioProcessor processor = new ChannelMixingAudioProcessor();

            // Sets up one matrix for each input layout of 1 through 8 channels. Only stereo is
            // remixed.
            for (int inputChannels = 1 ; inputChannels < 9 ; inputChannels++) {
                ChannelMixingMatrix matrix;
                if (inputChannels == 2) {
                    matrix = new ChannelMixingMatrix(2, 2, BothEars.MATRIX);
                } else {
                    // Identity: every channel stays where it is.
                    int cells = inputChannels * inputChannels;
                    float[] coefficients = new float[cells];
                    for (int cell = 0 ; cell < cells ; cell++) {
                        // Ones sit on the diagonal, every inputChannels + 1 cells. For 3 channels,
                        // cells 0, 4 and 8 are 1.
                        coefficients[cell] = cell % (inputChannels + 1) == 0 ? 1.0F : 0.0F;
                    }
                    matrix = new ChannelMixingMatrix(inputChannels, inputChannels, coefficients);
                }

                processor.putChannelMixingMatrix(matrix);
            }

            modifiers = new AudioProcessor[] {processor};

        }
        else { modifiers = new AudioProcessor[0]; }

        DefaultAudioSink audioSink = new DefaultAudioSink.Builder(service)
                .setAudioProcessors(modifiers)
            .build();

        RenderersFactory renderers = new RenderersFactory() {
            @Override
            public Renderer[] createRenderers(
                Handler eventHandler,
                VideoRendererEventListener videoRendererEventListener,
                AudioRendererEventListener audioRendererEventListener,
                TextOutput textRendererOutput,
                MetadataOutput metadataRendererOutput) {

                return new Renderer[] {new MediaCodecAudioRenderer((PlaybackService) context,
                    MediaCodecSelector.DEFAULT, eventHandler, audioRendererEventListener, audioSink)};
            }
        };

        // EXACT makes a seek land at the asked position rather than at a nearby sync point. With
        // false, the player does not handle audio focus.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(service, renderers)
        .setAudioAttributes(BothEars.attributes(output), false)

        .setSeekParameters(SeekParameters.EXACT)

        .setWakeMode(C.WAKE_MODE_LOCAL);

        ((Function1<ExoPlayer.Builder, Unit>) forTests).invoke(builder);

        return (ExoPlayerImpl) builder.build();
    }

    /**
     * Returns bit flags: 1 means the changes were dispatched, 2 means a moving pointer's change
     * was consumed, 4 means any change was consumed. A dispatched, consumed move gives 7. A nested
     * call returns 0 at once.
     */
    public final int process_BIzXfog(WeakCache pointerEvent, AndroidComposeView positionCalculator, boolean isInBounds) {
        HitPathTracker hitPathTracker = (HitPathTracker) player;
        HitTestResult hitResult = (HitTestResult) forTests;
        if (decoderUp) return 0;

        try {
            decoderUp = true;
            CloseBarrier internalEvent = ((DrawResult) clock).produce(pointerEvent, positionCalculator);
            LongSparseArray changes = (LongSparseArray) internalEvent.blockers;

            // With no pointer down, every pointer is hit-tested as a hover.
            boolean isHover = true;
            for (int index = 0, size = changes.size() ; index < size ; index++) {
                PointerInputChange change = (PointerInputChange) changes.valueAt(index);
                if (change.pressed || change.previousPressed) { isHover = false;  break; }
            }

            // Only pointers that just went down, or every pointer during a hover, are hit-tested.
            for (int index = 0, size = changes.size() ; index < size ; index++) {
                PointerInputChange change = (PointerInputChange) changes.valueAt(index);
                if (isHover || PointerId.changedToDownIgnoreConsumed(change)) {
                    ((LayoutNode) context).hitTest_6fMxITs$ui(change.position, hitResult, change.type, true);
                    if (!hitResult.values.isEmpty()) {
                        hitPathTracker.addHitPath_QJqDSyo(change.id, hitResult, PointerId.changedToDownIgnoreConsumed(change));
                        // Emptied after each pointer, so the next hit test starts from an empty
                        // result.
                        hitResult.clear();
                    }
                }
            }

            boolean dispatched = hitPathTracker.dispatchChanges(internalEvent, isInBounds);

            boolean anyMovementConsumed = false;
            for (int index = 0, size = changes.size() ; index < size ; index++) {
                PointerInputChange change = (PointerInputChange) changes.valueAt(index);
                if (!Offset.equals_impl0(PointerId.positionChangeInternal(change, true), 0L) && change.isConsumed()) {
                    anyMovementConsumed = true;  break;
                }
            }

            boolean anyChangeConsumed = false;
            for (int index = 0, size = changes.size() ; index < size ; index++) {
                if (((PointerInputChange) changes.valueAt(index)).isConsumed()) {
                    anyChangeConsumed = true;  break;
                }
            }

            return (dispatched ? 1 : 0) | (anyMovementConsumed ? 1 : 0) << 1 | (anyChangeConsumed ? 1 : 0) << 2;
        } finally {
            // The guard is reset even when dispatch throws, so later calls are not skipped.
            decoderUp = false;
        }
    }

    /**
     * index must not be negative.
     */
    public final void update(int index, int scrollOffset) {
        if (!(index >= 0)) {
            InlineClassHelperKt.throwIllegalArgumentException("Index should be non-negative (" + index + ")");
        }
        ((ParcelableSnapshotMutableIntState) context).setIntValue(index);

        LazyLayoutNearestRangeState nearestRange = (LazyLayoutNearestRangeState) forTests;
        // The nearest range is recomputed only when the first visible item changes.
        if (index != nearestRange.lastFirstVisibleItem) {
            nearestRange.lastFirstVisibleItem = index;
            // Example: index 75 gives start 60 and the range 0 until 190. Index 250 gives 140
            // until 370.
            int start = index / 30 * 30;
            IntRange range = RangesKt.until(Math.max(start - 100, 0), start + 130);
            nearestRange.value$delegate.setValue(range);
        }

        ((ParcelableSnapshotMutableIntState) player).setIntValue(scrollOffset);
    }
}
