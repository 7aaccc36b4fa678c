package com.lormevan.jemrec.recordings;

import androidx.core.content.FileProvider;

/** A FileProvider for sharing recording files. */
public final class RecordingsFileProvider extends FileProvider {}
