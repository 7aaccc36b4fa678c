package com.lormevan.jemrec.ui;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 The scope for actions that outlive the screen they start on. */
public abstract class ActionsKt {

    /**
     * A supervisor job means one failing action cancels neither its siblings nor the scope. The
     * immediate main dispatcher runs work at once when already on the main thread.
     */
    public static final CoroutineScope OUTLIVING;

    static {
        CompletableJob CoroutineScope = SupervisorKt.SupervisorJob(null);
        OUTLIVING = CoroutineScopeKt.CoroutineScope(CoroutineScope.plus(Dispatchers.getMain().getImmediate()));
    }
}
