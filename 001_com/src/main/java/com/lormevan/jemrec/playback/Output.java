package com.lormevan.jemrec.playback;

/**
 * Where the player sends its sound.
 */
public enum Output {

	/** Loudspeaker, media sound. */
	SPEAKER,

	/** Earpiece, voice communication sound. */
	EARPIECE

}
