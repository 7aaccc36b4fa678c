package com.lormevan.jemrec.playback;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Size;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.lormevan.jemrec.capture.AndroidAudioFocus;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Media session player for one recording: reports the engine's state and holds audio focus
 * while it plays.
 */
public final class SessionPlayer extends SimpleBasePlayer {

	/** The commands the player is stated to have, so who drives it knows what it can ask. */
	public static final Player.Commands COMMANDS = new Player.Commands.Builder().addAll(
			Player.COMMAND_PLAY_PAUSE,
			Player.COMMAND_PREPARE,
			Player.COMMAND_STOP,
			Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
			Player.COMMAND_SET_MEDIA_ITEM,
			Player.COMMAND_CHANGE_MEDIA_ITEMS,
			Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
			Player.COMMAND_GET_TIMELINE,
			Player.COMMAND_GET_METADATA,
			Player.COMMAND_GET_AUDIO_ATTRIBUTES,
			Player.COMMAND_SET_AUDIO_ATTRIBUTES,
			Player.COMMAND_RELEASE
	)
		.build();

	/** Transport only: nothing that changes the item. */
	public static final Player.Commands TRANSPORT = new Player.Commands.Builder().addAll(
			Player.COMMAND_PLAY_PAUSE,
			Player.COMMAND_STOP,
			Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
			Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
			Player.COMMAND_GET_TIMELINE,
			Player.COMMAND_GET_METADATA,
			Player.COMMAND_GET_AUDIO_ATTRIBUTES
	)
		.build();


	/** Speech through the media stream, for the speaker. */
	public static final AudioAttributes SPEAKER_ATTRIBUTES = new AudioAttributes.Builder()
			.setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
			.setUsage(C.USAGE_MEDIA)
			.build();

	/** Speech as voice communication, for the earpiece. */
	public static final AudioAttributes EARPIECE_ATTRIBUTES = new AudioAttributes.Builder()
			.setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
			.setUsage(C.USAGE_VOICE_COMMUNICATION)
			.build();


	public final @NotNull RecordingPlayer engine;
	public final @NotNull AndroidAudioFocus focus;
	public final @NotNull Function0<Boolean> bothEars;

	public final @NotNull Function0<Boolean> mayPlay = () -> true;

	// State of the conversation.
	public @NotNull PlaybackRules.Playing playing = new PlaybackRules.Playing(false, false);
	/**
	 * Passed with playWhenReady in getState as the reason for the last change.
	 */
	public byte why = Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST;
	public @Nullable PlaybackException error;
	public @Nullable MediaItem item;
	/**
	 * The length in ms, kept for when the engine reports none. Only close() clears it.
	 */
	public int carriedMs;
	public boolean opened;
	/**
	 * getState clears this and reports one internal discontinuity, but only after the item is
	 * opened. Until then it stays set.
	 */
	public boolean putRight;
	public boolean locked;
	public @NotNull Output output = Output.SPEAKER;


	public SessionPlayer(
			final @NotNull Looper looper,
			final @NotNull RecordingPlayer engine,
			final @NotNull AndroidAudioFocus focus,
			final @NotNull Function0<Boolean> bothEars
	) {
		super(looper);
		this.engine = engine;
		this.focus = focus;
		this.bothEars = bothEars;
	}


	/**
	 * Starts sound if playing is allowed and audio focus is granted; otherwise stays paused.
	 */
	public final void begin(
	) {
		// A refusal here is reported as focus loss, even when mayPlay refused rather than the
		// audio manager.
		if (this.mayPlay.invoke()) {
			final var focus = this.focus;
			if (((AudioManager) focus.audio).requestAudioFocus((AudioFocusRequest) focus.request)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				this.playing = new PlaybackRules.Playing(true, false);
				if (this.opened) {
					this.sound();
				}
				return;
			}
		}

		this.playing = new PlaybackRules.Playing(false, false);
		this.why = Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS;
	}


	@Override
	public final @NotNull State getState(
	) {
		// Every field gets a default first, and the lines below then overwrite some of them.
		final var builder = new State.Builder().setAvailableCommands(Player.Commands.EMPTY)
		                                       .setPlayWhenReady(false, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
		                                       .setPlaybackState(Player.STATE_IDLE)
		                                       .setPlaybackSuppressionReason(Player.PLAYBACK_SUPPRESSION_REASON_NONE)
		                                       .setPlayerError(null)
		                                       .setSeekBackIncrementMs(5_000)
		                                       .setSeekForwardIncrementMs(15_000)
		                                       .setMaxSeekToPreviousPositionMs(3_000)
		                                       .setPlaybackParameters(PlaybackParameters.DEFAULT)
		                                       .setTrackSelectionParameters(TrackSelectionParameters.DEFAULT)
		                                       .setAudioAttributes(AudioAttributes.DEFAULT)
		                                       .setVolume(1)
		                                       .setVideoSize(VideoSize.UNKNOWN)
		                                       .setCurrentCues(CueGroup.EMPTY_TIME_ZERO)
		                                       .setDeviceInfo(DeviceInfo.UNKNOWN)
		                                       .setDeviceVolume(0)
		                                       .setIsDeviceMuted(false)
		                                       .setSurfaceSize(Size.UNKNOWN)
		                                       .setTimedMetadata(new Metadata());

		builder.setAvailableCommands(SessionPlayer.COMMANDS)
		       .setAudioAttributes(BothEars.attributes(this.output));

		final var playing       = this.playing;
		final var why           = this.why;

		builder.setPlayWhenReady(playing.getWanted(), why)
		       .setPlaybackSuppressionReason(playing.getHeldBack() ? Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS : Player.PLAYBACK_SUPPRESSION_REASON_NONE)
		       .setPlayerError(this.error);

		final var item  = this.item;

		if (item == null) {
			return builder.setPlaybackState(Player.STATE_IDLE).build();
		}

		final var engine = this.engine;
		final var scope     = (ExoPlayer) engine.player;
		// Lengths here are in ms. An engine with no session or no length falls back to the carried
		// value.
		final int onEngine  = scope != null ? (int) RecordingPlayer.lengthOf(scope) : 0;
		final int whole     = onEngine > 0 ? onEngine : this.carriedMs;

		// Media3 wants microseconds: 90 000 ms gives 90 000 000. The duration stays unset until
		// the item is opened with a positive length.
		final long total    = this.opened && whole > 0 ? (long) whole * 1_000 : C.TIME_UNSET;

		if (this.putRight && this.opened) {
			this.putRight = false;

			builder.setPositionDiscontinuity(Player.DISCONTINUITY_REASON_INTERNAL, engine.getPositionMs());
		}

		final var metadata = item.mediaMetadata;
		var titles = new PlaybackRules.Titles(
				metadata.title != null ? metadata.title.toString() : "",
				metadata.artist != null ? metadata.artist.toString() : null
		);

		// A locked item shows a fixed title and no artist instead of the item's own.
		if (this.locked) {
			titles = new PlaybackRules.Titles("Call recording", null);
		}

		final var data = new MediaItemData.Builder(item.mediaId).setMediaItem(item)
		                                                    .setMediaMetadata(new MediaMetadata.Builder()
		                                                    .setTitle(titles.getTitle())
		                                                    .setArtist(titles.getSubtitle())
		                                                    .build())
		                                                    .setDurationUs(total)
		                                                    .setIsSeekable(true);

		// The item is READY only when opened with no error. The position is read from the engine
		// on each query, not stored here.
		return builder.setPlaylist(ImmutableList.of(data.build()))
		              .setPlaybackState(this.opened && this.error == null ? Player.STATE_READY : Player.STATE_IDLE)
		              .setContentPositionMs(() -> this.engine.getPositionMs())
		              .build();
	}


	/** Opens the current item again in the engine, keeping its position and whether it was playing. */
	public final void reopen(
	) {
		final var item = this.item;
		final MediaItem.LocalConfiguration local = item != null ? item.localConfiguration : null;
		final Uri uri = local != null ? local.uri : null;

		if (uri == null) {
			return;
		}

		final var engine = this.engine;
		// Position and length are read before open() replaces the engine session, so they survive
		// the reopen.
		final int positionMs = engine.getPositionMs();
		final var scope = (ExoPlayer) engine.player;
		final int onEngine = scope != null ? (int) RecordingPlayer.lengthOf(scope) : 0;
		// Keeps the earlier carried length when the engine reports none.
		this.carriedMs = onEngine > 0 ? onEngine : this.carriedMs;

		Log.i("Recorder", "player: opened again at " + positionMs + " ms, elapsed " + SystemClock.elapsedRealtime());

		final var output = this.output;
		final boolean both = this.bothEars.invoke();

		this.opened = engine.open(
				uri,
				output,
				both,
				() -> {
					this.changed();
					return Unit.INSTANCE;
				},
				() -> {
					this.finished();
					return Unit.INSTANCE;
				},
				() -> {
					this.failed();
					return Unit.INSTANCE;
				},
				0
		);

		// If opening fails, the error is stored, play stops and focus is given up.
		if (!this.opened) {
			this.error = new PlaybackException("could not open " + (this.item != null ? this.item.mediaId : null), null,
					PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
			this.playing = new PlaybackRules.Playing(false, false);
			final var focus = this.focus;
			((AudioManager) focus.audio).abandonAudioFocusRequest(
					(android.media.AudioFocusRequest) focus.request
			);
			return;
		}

		// The clock restarts at the old position with no start moment. PlayClock then reports at
		// least that position while the seek completes.
		if (positionMs > 0) {
			final var reopened = (ExoPlayer) engine.player;

			if (reopened != null) {
				final var log = (PlayClock) engine.clock;
				log.fromMs = positionMs;
				log.atMs = -1;
				log.heldMs = -1;
				log.dryAtMs = -1;
				log.resumedAhead = false;
				reopened.seekTo(log.fromMs);
			}
		}

		final var playing = this.playing;

		// Sound restarts only if it was wanted and not held back before the reopen.
		if (playing.getWanted() && !playing.getHeldBack()) {
			this.sound();
		}
	}


	/** Lets the engine play, starting the clock from where the sound was held; fails if the engine cannot. */
	public final void sound(
	) {
		final var engine = this.engine;
		final var scope = (ExoPlayer) engine.player;

		if (scope != null && scope.getPlayerError() == null) {
			// The clock is reset only when the engine was paused. It resumes from the held reading
			// if that is further on than the engine's position.
			if (!scope.getPlayWhenReady()) {
				final var log = (PlayClock) engine.clock;
				final long currentPosition = scope.getCurrentPosition();
				final long from = log.heldMs >= 0 ? Math.max(log.heldMs, currentPosition) : currentPosition;
				log.fromMs = from;
				log.atMs = -1;
				log.heldMs = -1;
				log.dryAtMs = -1;
				log.resumedAhead = false;
				log.resumedAhead = from > currentPosition;
			}

			scope.setPlayWhenReady(true);
			return;
		}

		// With no engine session, or an engine in error, this is treated as a failure.
		this.failed();
	}


	/**
	 * Closes on purpose: unlike failed(), this also clears the error and the carried length.
	 */
	public final void close(
	) {
		this.engine.close();
		this.opened = false;
		this.carriedMs = 0;
		this.error = null;
		this.playing = new PlaybackRules.Playing(false, false);
		final var focus = this.focus;
		((AudioManager) focus.audio).abandonAudioFocusRequest(
				(android.media.AudioFocusRequest) focus.request
		);
	}

	/** Lets the service and the engine's callbacks have the session read the state again. */
	public final void invalidate(
	) {
		this.invalidateState();
	}

	/** The engine moved on (ready, or sound running again): report the position afresh. */
	public final void changed(
	) {
		this.putRight = true;
		this.invalidateState();
	}

	/** The recording played to its end: back to the start, paused, and audio focus given up. */
	public final void finished(
	) {
		this.engine.seekTo(0);
		this.playing = new PlaybackRules.Playing(false, false);
		this.why = Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM;
		final var focus = this.focus;
		((AudioManager) focus.audio).abandonAudioFocusRequest(
				(android.media.AudioFocusRequest) focus.request
		);
		this.invalidateState();
	}

	/** The engine failed: close it, report the error and give up audio focus. */
	public final void failed(
	) {
		this.engine.close();
		this.opened = false;
		this.playing = new PlaybackRules.Playing(false, false);
		this.error   = new PlaybackException("could not play " + (this.item != null ? this.item.mediaId
				: null), null, PlaybackException.ERROR_CODE_DECODING_FAILED);
		final var focus = this.focus;
		((AudioManager) focus.audio).abandonAudioFocusRequest(
				(android.media.AudioFocusRequest) focus.request
		);
		// The session must see the new error and the paused state.
		this.invalidateState();
	}

	/**
	 * Audio focus moved. GAIN keeps the wish and lifts any hold, LOSS stops; a transient loss holds
	 * playback back only when it was wanted.
	 */
	public final void onFocusChange(
			final @NotNull PlaybackRules.Focus focus
	) {
		final boolean wanted = this.playing.getWanted();
		switch (focus) {
			case GAIN -> this.playing = new PlaybackRules.Playing(wanted, false);
			case LOSS -> this.playing = new PlaybackRules.Playing(false, false);
			case LOSS_TRANSIENT, LOSS_TRANSIENT_CAN_DUCK -> {
				if (wanted) this.playing = new PlaybackRules.Playing(wanted, true);
			}
		}
		// On LOSS the focus request is abandoned. why is set only if playback had been wanted.
		if (focus == PlaybackRules.Focus.LOSS) {
			if (wanted) {
				this.why = Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS;
			}
			final var audioFocus = this.focus;
			((AudioManager) audioFocus.audio).abandonAudioFocusRequest(
					(android.media.AudioFocusRequest) audioFocus.request
			);
		}
		// The engine is touched only while a session is open.
		if (this.opened) {
			final var playing = this.playing;
			if (playing.getWanted() && !playing.getHeldBack()) {
				this.sound();
			} else {
				this.engine.pause();
			}
		}
		this.invalidateState();
	}

	/** The position in ms of the recording [mediaId]; null unless it is the one open. */
	public final @Nullable Integer positionOf(
			final @NotNull String mediaId
	) {
		final var item = this.item;
		return this.opened && item != null && mediaId.equals(item.mediaId) ? this.engine.getPositionMs() : null;
	}

	/** A new item replaces the open one; it is opened by prepare. */
	@Override
	protected @NotNull ListenableFuture<?> handleSetMediaItems(
			final @NotNull List<MediaItem> mediaItems, final int startIndex, final long startPositionMs
	) {
		this.close();
		this.item = mediaItems.isEmpty() ? null : mediaItems.get(0);
		return Futures.immediateVoidFuture();
	}

	/** Clearing the items closes the open one. */
	@Override
	protected @NotNull ListenableFuture<?> handleRemoveMediaItems(
			final int fromIndex, final int toIndex
	) {
		this.close();
		this.item = null;
		return Futures.immediateVoidFuture();
	}

	/** Only one item is held: an added item is taken only when none is held. */
	@Override
	protected @NotNull ListenableFuture<?> handleAddMediaItems(
			final int index, final @NotNull List<MediaItem> mediaItems
	) {
		if (this.item == null && !mediaItems.isEmpty()) {
			this.item = mediaItems.get(0);
		}
		return Futures.immediateVoidFuture();
	}

	/** With one item there is nothing to move. */
	@Override
	protected @NotNull ListenableFuture<?> handleMoveMediaItems(
			final int fromIndex, final int toIndex, final int newIndex
	) {
		return Futures.immediateVoidFuture();
	}

	/** A replacing item takes the place of the open one; it is opened by prepare. */
	@Override
	protected @NotNull ListenableFuture<?> handleReplaceMediaItems(
			final int fromIndex, final int toIndex, final @NotNull List<MediaItem> mediaItems
	) {
		this.close();
		this.item = mediaItems.isEmpty() ? null : mediaItems.get(0);
		return Futures.immediateVoidFuture();
	}

	/** Opens the item in the engine, where it was, and clears an earlier error. */
	@Override
	protected @NotNull ListenableFuture<?> handlePrepare(
	) {
		this.error = null;
		this.reopen();
		return Futures.immediateVoidFuture();
	}

	/** Play asks for focus first; pause stops wanting playback and pauses an open engine. */
	@Override
	protected @NotNull ListenableFuture<?> handleSetPlayWhenReady(
			final boolean playWhenReady
	) {
		this.why = Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST;
		if (playWhenReady) {
			this.begin();
		} else {
			this.playing = new PlaybackRules.Playing(false, false);
			if (this.opened) {
				this.engine.pause();
			}
		}
		return Futures.immediateVoidFuture();
	}

	@Override
	protected @NotNull ListenableFuture<?> handleSeek(
			final int mediaItemIndex, final long positionMs, final int seekCommand
	) {
		this.engine.seekTo((int) Math.max(0, positionMs));
		return Futures.immediateVoidFuture();
	}

	/** The earpiece or the speaker: an open item is opened again on the new output. */
	@Override
	protected @NotNull ListenableFuture<?> handleSetAudioAttributes(
			final @NotNull AudioAttributes audioAttributes, final boolean handleAudioFocus
	) {
		final var output = audioAttributes.usage == C.USAGE_VOICE_COMMUNICATION ? Output.EARPIECE : Output.SPEAKER;
		if (output != this.output) {
			this.output = output;
			if (this.opened) {
				this.reopen();
			}
		}
		return Futures.immediateVoidFuture();
	}

	@Override
	protected @NotNull ListenableFuture<?> handleStop(
	) {
		this.close();
		return Futures.immediateVoidFuture();
	}

	@Override
	protected @NotNull ListenableFuture<?> handleRelease(
	) {
		this.close();
		return Futures.immediateVoidFuture();
	}

}
