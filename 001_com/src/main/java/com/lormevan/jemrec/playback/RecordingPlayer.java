/*
 * Opens a recording from a content URI in an audio-only ExoPlayer and answers pause, seek and
 * position queries through a PlayClock shared with the two listeners it attaches. open closes any
 * previous player, checks that the recording can be read, builds a new player, resets the clock
 * and starts preparing. pause, seekTo and getPositionMs do nothing, or return 0, while no player
 * is open. The player field names the current ExoPlayer, which the listeners compare against to
 * drop stale events, and close clears it.
 */
package com.lormevan.jemrec.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.exoplayer.ExoPlayer;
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


import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class RecordingPlayer {

    /**
     * Set to a PlayClock in the constructor and reused for every opened player; the listeners
     * write to the same instance.
     */
    public Object clock;
    public Object context;
    /**
     * Written by the analytics listener as the audio decoder starts and is released, and read by
     * seekTo.
     */
    public boolean decoderUp;
    public Object forTests;
    /**
     * The current ExoPlayer or null; set by open and cleared by close.
     */
    public Object player;

    /** forTests may change the player's builder before each player is built. */
    public RecordingPlayer(Context context, Function1<ExoPlayer.Builder, Unit> forTests) {
        this.context = context;
        this.forTests = forTests;
        this.clock = new PlayClock();
    }

    public final boolean open(Uri uri, Output output, boolean bothEars, Function0<Unit> onChanged, Function0<Unit> onFinished, Function0<Unit> onFailed, int afterSeek) {
        uri.getClass(); output.getClass();
        // Closing first releases any old player and clears the field, so its listeners stop
        // answering before the new one is set up.
        close();

        try {
            // The recording has to open and hold at least one byte before a player is made for it.
            try (InputStream stream = ((Context) context).getContentResolver().openInputStream(uri)) {
                // A missing stream or an empty recording throws here, which the catch below turns
                // into a false result with nothing open.
                if (stream == null || stream.read() < 0) throw new IllegalStateException("nothing to read");
            }

            ExoPlayer impl = build(output, bothEars);
            // decoderUp starts false because the new player has no decoder yet; its analytics
            // listener sets it.
            player = impl;  decoderUp = false;

            PlayClock playClock = (PlayClock) clock;
            // The clock starts from afterSeek with every other field cleared, and the media item
            // starts at the same point; for example afterSeek 12000 begins play 12 s in.
            long fromMs = playClock.fromMs = afterSeek;
            playClock.atMs = -1L;
            playClock.heldMs = -1L;
            playClock.dryAtMs = -1L;
            playClock.resumedAhead = false;
            playClock.soughtMs = -1L;

            impl.addAnalyticsListener(new OpenAnalyticsListener(this, impl, onChanged));

            // Both listeners are added before prepare, so the first readiness and decoder events
            // reach them.
            impl.addListener(new OpenPlayerListener(this, impl, onChanged, onFinished, onFailed));

            impl.setMediaItem(MediaItem.fromUri(uri), fromMs);

            impl.prepare();

            Log.i("JemRec", (bothEars ? "player: open, both sides in both ears" : "player: open, each side in its own ear"));

            return true;

        } catch (Throwable e) {
            Log.e("JemRec", "player: could not play " + uri, e);

            // close also releases a player built before the failure; if the failure came earlier,
            // no player exists and close does nothing.
            close();  return false;
        }
    }

    public final void close() {
        ExoPlayer impl = (ExoPlayer) player;
        // The field is cleared before release, so the identity checks in both listeners reject any
        // later callback from this player.
        if (impl != null) { player = null;
            impl.release();
        }
    }

    public final void pause() {
        ExoPlayer impl = (ExoPlayer) player;
        if (impl == null) return;

        PlayClock playClock = (PlayClock) clock;
        long currentPosition = impl.getCurrentPosition();
        long now = SystemClock.elapsedRealtime();
        long length = lengthOf(impl);

        // Hold the playhead where it was shown while playing.
        if (playClock.heldMs < 0L) {
            // Only a negative heldMs is filled, so a second pause keeps the first held value.
            playClock.heldMs = playClock.position(currentPosition, now, length, true);
        }
        playClock.atMs = -1L;

        // Play-when-ready is turned off before playing stops, so the player listener sees a
        // requested stop and does not call onChanged.
        impl.setPlayWhenReady(false);
    }

    public final void seekTo(int ms) {
        ExoPlayer impl = (ExoPlayer) player;
        if (impl == null) return;

        PlayClock playClock = (PlayClock) clock;
        long target = ms;
        // The start and the pending target both become the requested time; soughtMs stays set
        // until audio advances, and underruns leave the clock alone meanwhile.
        playClock.fromMs = target;
        playClock.atMs = -1L;
        playClock.heldMs = -1L;
        playClock.dryAtMs = -1L;
        playClock.resumedAhead = false;
        playClock.soughtMs = target;

        // With a running decoder the seek lands a little before the target.
        long appearsAt = (decoderUp ? Math.max(0L, target - 80L) : target);

        // For example, target 1000 with decoderUp seeks to 920, target 50 seeks to 0, and with no
        // decoder the seek goes exactly to the target; the clock keeps the requested target either
        // way.
        impl.seekTo(appearsAt);
    }

    public final int getPositionMs() {
        ExoPlayer impl = (ExoPlayer) player;
        if (impl == null) return 0;

        PlayClock playClock = (PlayClock) clock;
        long currentPosition = impl.getCurrentPosition();
        boolean playing = impl.isPlaying();
        // PlayClock.position gets the player's own position, the current elapsedRealtime, the
        // length and whether audio is playing, and its long result is narrowed to int.
        return (int)playClock.position(currentPosition, SystemClock.elapsedRealtime(), lengthOf(impl), playing);
    }

    public static long lengthOf(ExoPlayer impl) {
        Long value;
        {
            // An unknown duration, C.TIME_UNSET, is returned as 0.
            long value1 = impl.getDuration();
            value = (value1 != C.TIME_UNSET ? Long.valueOf(value1) : null);
        }
        return (value != null ? value.longValue() : 0L);
    }

    public final ExoPlayer build(Output output, boolean bothEars) {
        Context service = (Context) context;

        AudioProcessor[] modifiers;
        if (bothEars) {
            ChannelMixingAudioProcessor processor = new ChannelMixingAudioProcessor();

            // One matrix is put for each input channel count from 1 to 8; stereo gets
            // BothEars.MATRIX, and every other count is passed through unchanged.
            for (int inputChannels = 1 ; inputChannels < 9 ; inputChannels++) {
                ChannelMixingMatrix matrix;
                if (inputChannels == 2) {
                    matrix = new ChannelMixingMatrix(2, 2, BothEars.MATRIX);
                } else {
                    // Identity: every channel stays where it is.
                    int cells = inputChannels * inputChannels;
                    float[] coefficients = new float[cells];
                    for (int cell = 0 ; cell < cells ; cell++) {
                        // In the row-major n×n grid, the diagonal cells are the indices divisible
                        // by n + 1; for n = 3, cells 0, 4 and 8 get 1.
                        coefficients[cell] = cell % (inputChannels + 1) == 0 ? 1.0F : 0.0F;
                    }
                    matrix = new ChannelMixingMatrix(inputChannels, inputChannels, coefficients);
                }

                processor.putChannelMixingMatrix(matrix);
            }

            modifiers = new AudioProcessor[] {processor};

        }
        else { modifiers = new AudioProcessor[0]; }

        // Without bothEars the sink gets no processors, so channels reach the output as decoded.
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

                // The factory makes only an audio renderer around the one sink built above, so
                // video, text and metadata tracks are not rendered.
                return new Renderer[] {new MediaCodecAudioRenderer((Context) context,
                    MediaCodecSelector.DEFAULT, eventHandler, audioRendererEventListener, audioSink)};
            }
        };

        // Audio focus handling is off (the false argument), seeks are exact, and a local wake lock
        // is held while playing.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(service, renderers)
        .setAudioAttributes(BothEars.attributes(output), false)

        .setSeekParameters(SeekParameters.EXACT)

        .setWakeMode(C.WAKE_MODE_LOCAL);

        ((Function1<ExoPlayer.Builder, Unit>) forTests).invoke(builder);

        // forTests receives the builder after every setting above, so it can override any of them
        // before the player is built.
        return builder.build();
    }
}
