package com.lormevan.jemrec.playback;

/**
 * Reckons the playback position from a starting point and the moment it was taken, while
 * sound is running, and falls back to the player's own report when the two disagree.
 */
public final class PlayClock {

	/**
	 * A negative atMs, heldMs or dryAtMs means the value is not set. SessionPlayer sets all three
	 * to -1 on reopen and on resume.
	 */
	public long fromMs;
	public long atMs;
	public long heldMs;
	public long dryAtMs;
	public boolean resumedAhead;
	/** The target of a seek still under way; negative when none is. */
	public long soughtMs;

	/**
	 * Where the sound is at. Sound running, reckoned from [fromMs] and atMs. Paused, the held
	 * reading if there is one. Otherwise, the player's own report.
	 */
	public final long position(
			final long online, final long now, final long heldMs, final boolean playing
	) {
		if (!playing) {
			return this.heldMs >= 0 ? this.heldMs : online;
		}

		// Once the player moves past the point where it ran dry, reckoning starts again from there.
		if (atMs < 0 && dryAtMs >= 0 && online > dryAtMs) {
			fromMs  = online;
			atMs    = now;
			dryAtMs = -1;
			return online;
		}

		// There is no start moment yet, so the position never falls below fromMs while the player
		// catches up.
		if (atMs < 0) {
			return Math.max(fromMs, online);
		}

		// The reckoning must stay between the player's report and one second ahead of it; otherwise start again from the report.
		final long reckoned = fromMs + (now - atMs);

		// Example: fromMs 10 000 with 400 ms since atMs gives 10 400. A report of 10 200 keeps it,
		// while 10 500 or 9 300 restarts from the report.
		if (reckoned < online || reckoned > online + 1_000) {
			fromMs = online;
			atMs   = now;

			return online;
		}

		// A positive held reading caps the reckoning.
		return heldMs > 0 ? Math.min(reckoned, heldMs) : reckoned;
	}
}
