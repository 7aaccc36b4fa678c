package com.lormevan.jemrec.ui;

import kotlin.time.DurationKt;

import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorJobImpl;
import kotlinx.coroutines.internal.ContextScope;
import kotlinx.coroutines.internal.MainDispatcherLoader;
import kotlinx.coroutines.scheduling.DefaultScheduler;

/**
 The scope for actions that outlive the screen they start on. */
public abstract class ActionsKt {

    /**
     * A supervisor job means one failing action cancels neither its siblings nor the scope. The
     * immediate main dispatcher runs work at once when already on the main thread.
     */
    public static final ContextScope OUTLIVING;

    static {
        SupervisorJobImpl CoroutineScope = DelayKt.SupervisorJob$default();
        DefaultScheduler defaultDispatcher = Dispatchers.Default;
        OUTLIVING = DelayKt.CoroutineScope(DurationKt.plus(CoroutineScope, MainDispatcherLoader.dispatcher.immediate));
    }
}
