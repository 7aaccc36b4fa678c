package com.lormevan.jemrec.capture;

import android.media.AudioManager;
import android.media.MediaPlayer;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Size;
import androidx.savedstate.SavedStateRegistry;

/**
 * A {@link Player} for one recording at a time, for the media session.
 * <p>
 * It plays through the engine's {@link MediaPlayer}, holds audio focus while
 * playing, and reports a one-item playlist whose titles are hidden while the
 * recording is locked.
 */
public final class SessionPlayer extends androidx.media3.common.SimpleBasePlayer {
    /** The title shown for a locked recording. */
    public static final String LOCKED_TITLE = "Call recording";
    public final SavedStateRegistry engine;
    public final androidx.emoji2.text.EmojiProcessor focus;
    /**
     * Whether the engine has the item open; duration and the READY state depend on it.
     */
    public boolean opened;
    /**
     * Set by failed(), cleared by close(), and reported as the player error.
     */
    public PlaybackException error;
    /** What has been asked of it, not what the sink has produced. */
    public PlaybackRules$Playing playing;
    /**
     * The reason reported with playWhenReady; it becomes audio-focus loss when focus is refused.
     */
    public byte why;
    /** The item being played, or null. */
    public androidx.media3.common.MediaItem item;

    /** Whether the session shows {@link #LOCKED_TITLE} instead of the recording's own titles. */
    public boolean locked;

    /**
     * It starts as not wanted, with a user request as the reason.
     */
    public SessionPlayer(android.os.Looper looper, SavedStateRegistry engine, androidx.emoji2.text.EmojiProcessor focus) {
        super(looper);
        this.engine = engine;
        this.focus = focus;
        this.playing = new PlaybackRules$Playing(false, false);
        this.why = androidx.media3.common.Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST;
    }

    /** Asks for audio focus and starts playing if it is granted. */
    public final void begin() {
        // Playback is wanted only once focus is granted; a refusal is reported as not playing
        // because of focus loss.
        if (((AudioManager) focus.mMetadataRepo).requestAudioFocus((android.media.AudioFocusRequest) focus.mGlyphChecker) == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            playing = new PlaybackRules$Playing(true, false);
            if (opened) {
                sound();
            }
        } else {
            playing = new PlaybackRules$Playing(false, false);
            why = androidx.media3.common.Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS;
        }
    }

    /**
     * Starts the engine's player; a missing player or a start that throws ends in failed().
     */
    public final void sound() {
        MediaPlayer media = (MediaPlayer) engine.recreatorProvider;
        if (media != null) {
            try {
                media.start();
                return;
            } catch (Throwable ignored) {
                // A player that cannot start fails the session below.
            }
        }
        failed();
    }

    /**
     * Applies what was asked to the engine, but only while it is open. The state is invalidated
     * either way so the session re-reads it.
     */
    public final void follow() {
        if (opened) {
            if (playing.wanted && !playing.heldBack) {
                sound();
            } else {
                SavedStateRegistry engine = this.engine;
                try {
                    android.media.MediaPlayer media = (android.media.MediaPlayer) engine.recreatorProvider;
                    if (media != null) media.pause();
                } catch (Throwable ignored) {
                    // A pause that throws leaves it not playing anyway.
                }
            }
        }
        invalidateState();
    }

    /**
     * Builds the session's state from the current item, what playback has been
     * asked for, and the length the engine reports.
     */
    @Override
    public final SimpleBasePlayer.State getState() {
        // Every field gets a default first; the ones that matter are overwritten below.
        State.Builder builder = new State.Builder();
        builder.availableCommands = Player.Commands.EMPTY;
        builder.playWhenReady = false;
        builder.playWhenReadyChangeReason = 1;
        builder.playbackState = androidx.media3.common.Player.STATE_IDLE;
        builder.playbackSuppressionReason = false;
        builder.playerError = null;
        builder.seekBackIncrementMs = androidx.media3.common.C.DEFAULT_SEEK_BACK_INCREMENT_MS;
        builder.seekForwardIncrementMs = androidx.media3.common.C.DEFAULT_SEEK_FORWARD_INCREMENT_MS;
        builder.maxSeekToPreviousPositionMs = androidx.media3.common.C.DEFAULT_MAX_SEEK_TO_PREVIOUS_POSITION_MS;
        builder.playbackParameters = androidx.media3.common.PlaybackParameters.DEFAULT;
        builder.trackSelectionParameters = androidx.media3.common.TrackSelectionParameters.DEFAULT;
        builder.audioAttributes = androidx.media3.common.AudioAttributes.DEFAULT;
        builder.volume = 1.0f;
        builder.unmuteVolume = 1.0f;
        builder.videoSize = androidx.media3.common.VideoSize.UNKNOWN;
        builder.currentCues = androidx.media3.common.text.CueGroup.EMPTY_TIME_ZERO;
        builder.deviceInfo = androidx.media3.common.DeviceInfo.UNKNOWN;
        builder.deviceVolume = 0;
        builder.surfaceSize = Size.UNKNOWN;
        builder.timedMetadata = new androidx.media3.common.Metadata();
        builder.playlist = com.google.common.collect.ImmutableList.of();
        builder.timeline = Timeline.EMPTY;
        builder.currentTracks = null;
        builder.currentMetadata = null;
        builder.playlistMetadata = MediaMetadata.EMPTY;
        builder.currentMediaItemIndex = -1;
        builder.currentAdGroupIndex = -1;
        builder.currentAdIndexInAdGroup = -1;
        builder.contentPositionMs = null;
        builder.contentPositionMsSupplier = androidx.media3.common.SimpleBasePlayer.PositionSupplier.getConstant((long) androidx.media3.common.C.TIME_UNSET);
        builder.adPositionMsSupplier = androidx.media3.common.SimpleBasePlayer.PositionSupplier.ZERO;
        builder.contentBufferedPositionMsSupplier = androidx.media3.common.SimpleBasePlayer.PositionSupplier.getConstant((long) androidx.media3.common.C.TIME_UNSET);
        builder.adBufferedPositionMsSupplier = androidx.media3.common.SimpleBasePlayer.PositionSupplier.ZERO;
        builder.totalBufferedDurationMsSupplier = androidx.media3.common.SimpleBasePlayer.PositionSupplier.ZERO;
        builder.positionDiscontinuityReason = androidx.media3.common.Player.DISCONTINUITY_REASON_INTERNAL;
        // These replace the defaults set above, so the session always sees the same commands and
        // attributes.
        builder.availableCommands = COMMANDS;
        builder.audioAttributes = ATTRIBUTES;

        boolean wanted = playing.wanted;
        int why = this.why;
        builder.playWhenReady = wanted;
        builder.playWhenReadyChangeReason = why;
        builder.playbackSuppressionReason = playing.heldBack;
        builder.playerError = error;
        androidx.media3.common.MediaItem item = this.item;
        // With no item, the state is idle with an empty playlist.
        if (item == null) {
            builder.playbackState = Player.STATE_IDLE;
            return new State(builder);
        }
        // A length that cannot be read counts as none.
        int length;
        try {
            MediaPlayer media = (MediaPlayer) engine.recreatorProvider;
            length = media != null ? media.getDuration() : 0;
        } catch (Throwable e) {
            length = 0;
        }
        // A length of 0, or any length while not open, is reported as unknown.
        Number millis = opened && length > 0 ? Integer.valueOf(length) : null;
        // Milliseconds to microseconds; unknown until the file is open.
        long durationUs = millis != null ? millis.intValue() * 1000L : androidx.media3.common.C.TIME_UNSET;

        androidx.media3.common.SimpleBasePlayer.MediaItemData.Builder itemData = new androidx.media3.common.SimpleBasePlayer.MediaItemData.Builder(item.mediaId);
        itemData.mediaItem = item;
        androidx.media3.common.MediaMetadata metadata = item.mediaMetadata;

        // A locked recording shows no titles of its own.
        String title = metadata.title == null ? null : metadata.title.toString();
        // A missing title becomes an empty string; a missing artist stays null.
        PlaybackRules$Titles shown = new PlaybackRules$Titles(title == null ? "" : title, metadata.artist == null ? null : metadata.artist.toString());
        // Locking replaces the title and drops the subtitle.
        if (locked) {
            shown = new PlaybackRules$Titles(LOCKED_TITLE, null);
        }

        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
        metaBuilder.title = shown.title;
        metaBuilder.artist = shown.subtitle;
        itemData.mediaMetadata = metaBuilder.build();

        // This always holds, since durationUs is TIME_UNSET or a positive value.
        androidx.media3.common.util.Assertions.checkArgument(durationUs == androidx.media3.common.C.TIME_UNSET || durationUs >= 0);
        itemData.durationUs = durationUs;
        itemData.isSeekable = true;
        // The playlist is this one item.
        java.util.List<androidx.media3.common.SimpleBasePlayer.MediaItemData> playlist = kotlin.collections.CollectionsKt.mutableListOf(new androidx.media3.common.SimpleBasePlayer.MediaItemData(itemData));
        java.util.HashSet<Object> addedUids = new java.util.HashSet<>();
        // With a single item this check always passes.
        for (androidx.media3.common.SimpleBasePlayer.MediaItemData itemUid : playlist) {
            androidx.media3.common.util.Assertions.checkArgument(addedUids.add(itemUid.uid), "Duplicate MediaItemData UID in playlist");
        }
        builder.playlist = com.google.common.collect.ImmutableList.copyOf(playlist);
        builder.timeline = new androidx.media3.common.SimpleBasePlayer.PlaylistTimeline(builder.playlist);
        builder.currentTracks = null;
        builder.currentMetadata = null;
        // An item that is loaded but failed or not open reports IDLE, not READY.
        builder.playbackState = (opened && error == null) ? Player.STATE_READY : Player.STATE_IDLE;
        // Reads the live position off the engine's player.
        PositionSupplier position = () -> {
            try {
                MediaPlayer media = (MediaPlayer) engine.recreatorProvider;
                return media != null ? media.getCurrentPosition() : 0L;
            } catch (Throwable e) {
                return 0L;
            }
        };
        builder.contentPositionMs = null;
        builder.contentPositionMsSupplier = position;
        return new State(builder);
    }

    /**
     * Releases the engine, clears the error, stops wanting playback and gives up audio focus.
     */
    public final void close() {
        engine.close();
        opened = false;
        error = null;
        playing = new PlaybackRules$Playing(false, false);
        ((AudioManager) focus.mMetadataRepo).abandonAudioFocusRequest((android.media.AudioFocusRequest) focus.mGlyphChecker);
    }

    // Drops the engine and reports the item as unplayable to the session.
    public final void failed() {
        // Unlike close(), this leaves an error set, so getState reports IDLE with it until close()
        // clears it.
        engine.close();
        opened = false;
        playing = new PlaybackRules$Playing(false, false);
        androidx.media3.common.MediaItem id = this.item;
        error = new PlaybackException("could not play " + (id != null ? id.mediaId : null), 4003);
        ((AudioManager) focus.mMetadataRepo).abandonAudioFocusRequest((android.media.AudioFocusRequest) focus.mGlyphChecker);
        invalidateState();
    }

    public static final Player.Commands COMMANDS;
    public static final Player.Commands TRANSPORT;
    public static final androidx.media3.common.AudioAttributes ATTRIBUTES;

    static {
        Player.Commands.Builder commandFlags = new Player.Commands.Builder();
        commandFlags.flagsBuilder.addAll(1, 2, 3, 5, 31, 20, 16, 17, 18, 21, 32);
        COMMANDS = commandFlags.build();
        Player.Commands.Builder transportFlags = new Player.Commands.Builder();
        transportFlags.flagsBuilder.addAll(1, 3, 5, 16, 17, 18, 21);
        TRANSPORT = transportFlags.build();
        ATTRIBUTES = new androidx.media3.common.AudioAttributes(1, 0, 1, 1, 0, false, true);
    }
}
