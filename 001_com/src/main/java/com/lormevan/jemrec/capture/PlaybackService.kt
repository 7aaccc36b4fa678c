package com.lormevan.jemrec.capture

import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.Prefs
import com.lormevan.jemrec.R
import com.lormevan.jemrec.playback.PlaybackRules
import com.lormevan.jemrec.playback.RecordingPlayer
import com.lormevan.jemrec.playback.SessionPlayer
import com.lormevan.jemrec.playback.SoundPosition

class PlaybackService : MediaSessionService() {

    private var player: SessionPlayer? = null
    private var session: MediaSession? = null

    /**
     * Cancels the "both ears" preference watch.
     */
    private var stopWatchingBothEars: () -> Unit = {}

    override fun onCreate() {
        super.onCreate()
        // Set before anything else in onCreate and cleared last in onDestroy.
        running = true

        // The player runs on the main thread and reads the "both ears"
        // preference through a closure.
        val focus = AndroidAudioFocus(this)
        val player =
            SessionPlayer(
                mainLooper,
                RecordingPlayer(this) {},
                focus,
            ) {
                // With no stored value, "both ears" counts as on.
                getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("both_ears", true)
            }

        // Reopen an open session as soon as the "both ears" preference changes.
        stopWatchingBothEars =
            Prefs.watch(this, "both_ears") {
                // This reads the field, not the local, so a change after onDestroy clears it does
                // nothing, and one before the field is set is ignored.
                this.player?.let {
                    if (it.opened) {
                        it.reopen()
                        it.invalidate()
                    }
                }
            }

        // Audio focus changes go straight to the player.
        focus.listener = player::onFocusChange

        // The screen may already be locked when the service starts.
        val keyguardAtStart =
            getSystemService(KeyguardManager::class.java)!!
                .isKeyguardLocked
        // State is invalidated only on a real change, here and in both receivers, so repeated
        // broadcasts cause no extra updates.
        if (player.locked != keyguardAtStart) {
            player.locked = keyguardAtStart
            player.invalidate()
        }
        // Stored only after the lock state is synced, so the preference watcher cannot reopen a
        // player that is still being set up.
        this.player = player

        // Lets others ask the player for its position in a file.
        SoundPosition.source = player::positionOf

        // FLAG_IMMUTABLE is required for targets on Android 12 and later; FLAG_UPDATE_CURRENT
        // refreshes an existing intent with request code 0.
        val builder = MediaSession.Builder(this, player)
        // Tapping the session opens the app's home screen.
        builder
            .setSessionActivity(
                PendingIntent.getActivity(
                    this,
                    0,
                    DeepLink.home(this),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setCallback(
                object : MediaSession.Callback {
                    // The controller's requested start index and position are not passed on; both
                    // come back unset, and only the items are kept.
                    override fun onSetMediaItems(
                        mediaSession: MediaSession,
                        controller: MediaSession.ControllerInfo,
                        mediaItems: MutableList<MediaItem>,
                        startIndex: Int,
                        startPositionMs: Long,
                    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
                        Futures.immediateFuture(
                            MediaSession.MediaItemsWithStartPosition(
                                mediaItems,
                                C.INDEX_UNSET,
                                C.TIME_UNSET,
                            ),
                        )

                    // Items that arrive without a local configuration are rebuilt so that
                    // their request metadata's URI becomes the playable URI.
                    override fun onAddMediaItems(
                        mediaSession: MediaSession,
                        controller: MediaSession.ControllerInfo,
                        mediaItems: MutableList<MediaItem>,
                    ): ListenableFuture<MutableList<MediaItem>> =
                        Futures.immediateFuture(
                            mediaItems.mapTo(ArrayList(mediaItems.size)) {
                                if (it.localConfiguration == null) {
                                    it.buildUpon().setUri(it.requestMetadata.mediaUri).build()
                                } else {
                                    it
                                }
                            },
                        )

                    override fun onConnect(
                        mediaSession: MediaSession,
                        controller: MediaSession.ControllerInfo,
                    ): MediaSession.ConnectionResult {
                        val user = controller
                        // The media notification controller is accepted at once with transport-only player
                        // commands, before any package check.
                        if (mediaSession.isMediaNotificationController(controller)) {
                            return MediaSession.ConnectionResult.AcceptedResultBuilder(mediaSession)
                                .setAvailableSessionCommands(MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS)
                                .setAvailablePlayerCommands(SessionPlayer.TRANSPORT)
                                .build()
                        }

                        // A controller counts as this app only if both its package name and its uid match this
                        // process, so another app reusing the package name but running under a different uid is
                        // not matched.
                        val isSelf =
                            user.packageName == this@PlaybackService.packageName &&
                                    user.uid == android.os.Process.myUid()
                        // Controllers that are neither this app nor trusted fall through to NONE.
                        val isSystem = controller.isTrusted

                        // Branches on the ordinal, so they line up with ALL, TRANSPORT and NONE only while those
                        // constants keep ordinals 0, 1 and 2; reordering the enum would hand out different
                        // commands.
                        return when (
                            (
                                    if (isSelf) {
                                        PlaybackRules.Access.ALL
                                    } else if (isSystem) {
                                        PlaybackRules.Access.TRANSPORT
                                    } else {
                                        PlaybackRules.Access.NONE
                                    }
                                    ).ordinal
                        ) {
                            0 -> {
                                MediaSession.ConnectionResult.AcceptedResultBuilder(mediaSession)
                                    .setAvailableSessionCommands(MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS)
                                    .setAvailablePlayerCommands(MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS)
                                    .build()
                            }

                            1 -> {
                                MediaSession.ConnectionResult.AcceptedResultBuilder(mediaSession)
                                    .setAvailableSessionCommands(MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS)
                                    .setAvailablePlayerCommands(SessionPlayer.TRANSPORT)
                                    .build()
                            }

                            2 -> {
                                // Rejected connections are logged with the caller's package, then refused with
                                // empty session and player commands and empty lists and extras.
                                android.util.Log.w("JemRec", "playback: turned away ${user.packageName}")
                                MediaSession.ConnectionResult.reject()
                            }

                            else -> {
                                throw NoWhenBranchMatchedException()
                            }
                        }
                    }
                },
            )

        session = builder.build()

        // Media3's default notification on our own channel, with the plain
        // system play glyph as the small icon.
        val provider =
            DefaultMediaNotificationProvider.Builder(this)
                .setChannelId("playback")
                .setChannelName(R.string.playback_channel)
                .build()
        provider.setSmallIcon(android.R.drawable.ic_media_play)
        setMediaNotificationProvider(provider)
        // No notification is shown while the player is idle.
        setShowNotificationForIdlePlayer(SHOW_NOTIFICATION_FOR_IDLE_PLAYER_NEVER)

        ContextCompat.registerReceiver(
            this,
            events,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                // Audio is about to move to the speaker.
                addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(
            this,
            unlocked,
            IntentFilter(Intent.ACTION_USER_PRESENT),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    private val events =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                // A broadcast may still arrive after onDestroy has cleared the player.
                val player = player ?: return
                when (intent.action) {
                    Intent.ACTION_SCREEN_OFF ->
                        if (!player.locked) {
                            player.locked = true
                            player.invalidate()
                        }
                    Intent.ACTION_SCREEN_ON -> {
                        // ON is not "unlocked" (a lock screen sits on top of a
                        // lit screen) so we ASK instead of assuming.
                        val keyguardLocked =
                            getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked
                        if (player.locked != keyguardLocked) {
                            player.locked = keyguardLocked
                            player.invalidate()
                        }
                    }
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY ->
                        // Stop wanting playback, note why, and pause an open session.
                        if (player.playing.wanted) {
                            val playing = PlaybackRules.Playing(false, false)
                            player.playing = playing
                            player.why = 3
                            if (player.opened) {
                                if (playing.wanted && !playing.heldBack) {
                                    player.sound()
                                } else {
                                    player.engine.pause()
                                }
                            }
                            player.invalidate()
                        }
                }
            }
        }

    /**
     * Clears the locked flag once the user is past the lock screen.
     */
    private val unlocked =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                val player = player ?: return
                if (intent.action == Intent.ACTION_USER_PRESENT && player.locked) {
                    player.locked = false
                    player.invalidate()
                }
            }
        }

    /**
     * Null before onCreate builds the session and after onDestroy.
     */
    override fun onGetSession(info: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // Stopped first, so a preference change during teardown cannot reopen the player.
        stopWatchingBothEars()
        // Cleared before release, so position lookups stop reaching a player that is going away.
        SoundPosition.source = null
        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // runCatching keeps teardown going, for instance if onCreate stopped before registering.
        runCatching { unregisterReceiver(events) }
        runCatching { unregisterReceiver(unlocked) }

        // The session was built on the player, so it is released before the player.
        session?.release()

        player?.release()

        session = null
        player = null
        running = false
        super.onDestroy()
    }

    companion object {
        /**
         * Whether the service is currently alive in this process.
         */
        @Volatile
        var running: Boolean = false
            /**
             * Only the service changes this flag.
             */
            private set
    }
}
