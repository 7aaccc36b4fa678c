package com.lormevan.jemrec.playback;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nullable;

/**
 * Holds one process-wide source. The constructor is private and INSTANCE is the only object.
 */
public final class SoundPosition {

	public static final SoundPosition INSTANCE = new SoundPosition();

	private SoundPosition(
	) {
	}


	/** The latest playback source. */
	public static @Nullable Function1<? super String, ?> source;

	/** Where the sound of [path] is, in ms, when it is the one playing; null otherwise. */
	public static @Nullable Integer of(final String path) {
		final var source = SoundPosition.source;
		return source != null ? (Integer) source.invoke(path) : null;
	}

}
