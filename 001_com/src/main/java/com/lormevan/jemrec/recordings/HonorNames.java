package com.lormevan.jemrec.recordings;

import kotlin.text.Regex;

/** File-name patterns of recordings that carry a phone number and a 14-digit timestamp. */
public abstract class HonorNames {
    /** "{name}@{number}_{14 digits}.{ext}" */
    public static final Regex WITH_NAME = new Regex("^(.*)@(\\+?\\d+)_(\\d{14})\\.\\w+$");

    /** "{number}_{14 digits}.{ext}" */
    public static final Regex NUMBER_ONLY = new Regex("^(\\+?\\d+)_(\\d{14})\\.\\w+$");

    /** Names that begin with "{number}_{14 digits}", whatever follows. */
    public static final Regex NUMBER_FIRST = new Regex("^\\+?\\d+_\\d{14}");
}
