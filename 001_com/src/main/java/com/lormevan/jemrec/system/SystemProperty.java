/*
 * Fetches one system property by running getprop as a child process, polling until it exits within
 * two seconds, then reading its merged output.
 */
package com.lormevan.jemrec.system;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class SystemProperty {

	public static final SystemProperty INSTANCE = new SystemProperty();

	private SystemProperty() {}

	/**
	 * Reads one system property by running `/system/bin/getprop` with the
	 * name as its only argument and taking its whole output.
	 *
	 * @return the trimmed output, or null if the process could not be started,
	 *     did not finish in time or its output could not be read.
	 */
	public static String read(String name) {
		Process process;
		try {
			// Merging stderr into stdout means any error text from getprop comes back as the
			// value.
			process = new ProcessBuilder("/system/bin/getprop", name)
					.redirectErrorStream(true).start();
		} catch (Throwable cannot) {
			return null;
		}
		try {
			// Wait up to two seconds for getprop to exit.
			long deadline = System.nanoTime() + 2_000_000_000L;
			while (process.isAlive()) {
				// The finally block still destroys the process after a timeout.
				if (System.nanoTime() > deadline) return null;
				Thread.sleep(2);
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream(), Charsets.UTF_8), 8192)) {
				String value = TextStreamsKt.readText(reader);
				// Trimming drops the trailing newline getprop prints.
				return StringsKt.trim(value).toString();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared, so callers can still see it.
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path after start, so no getprop process is left behind.
			process.destroy();
		}
	}
}
