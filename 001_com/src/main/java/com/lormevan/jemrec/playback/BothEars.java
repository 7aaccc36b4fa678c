package com.lormevan.jemrec.playback;

import androidx.media3.common.AudioAttributes;

import org.jetbrains.annotations.NotNull;

/**
 * When the document asks for both ears, we sum the two channels into one and send the same
 * sound to both sides.
 */

public abstract class BothEars {

	/** Summing the two channels and sending it to both sides. */
	@NotNull
	public static final float[] MATRIX = {0.70710677f, 0.70710677f, 0.70710677f, 0.70710677f};

	/** Audio attributes for the chosen output. */
	public static @NotNull AudioAttributes attributes(@NotNull final Output output) {
		// Adding a value to Output breaks compilation until it gets its own attributes, since this
		// switch has no default branch.
		return switch (output) {
			case SPEAKER  -> SessionPlayer.SPEAKER_ATTRIBUTES;
			case EARPIECE -> SessionPlayer.EARPIECE_ATTRIBUTES;
		};
	}
}
