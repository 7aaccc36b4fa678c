package com.lormevan.jemrec.ui;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide shared state; the atomic and concurrent types let any thread read and change it.
 */
public abstract class AnswerControllerKt {

    public static final AtomicBoolean testArming = new AtomicBoolean(false);

    public static final AtomicLong armingsBegun = new AtomicLong();

    public static final ConcurrentHashMap refusals = new ConcurrentHashMap<>();
}
