/*
 * Do-nothing implementation of RowEvents. Every action method has an empty body, and positionNow
 * keeps the interface default of null.
 */
package com.lormevan.jemrec.ui;

import com.lormevan.jemrec.playback.Output;
import com.lormevan.jemrec.recordings.Recording;

public final class RowEvents$None implements RowEvents {
    /**
     * It is stateless, so one shared instance can stand in wherever a RowEvents is required but no
     * reaction is wanted.
     */
    public static final RowEvents$None INSTANCE = new RowEvents$None();

    @Override // com.lormevan.jemrec.ui.RowEvents
    public final void chooseOutput(Output output) {
    }

    @Override // com.lormevan.jemrec.ui.RowEvents
    public final void play(Recording recording) {
    }

    @Override // com.lormevan.jemrec.ui.RowEvents
    public final void seekTo(int i) {
    }

    @Override // com.lormevan.jemrec.ui.RowEvents
    public final void share(Recording recording) {
    }

    @Override // com.lormevan.jemrec.ui.RowEvents
    public final void startSelecting(Recording recording) {
    }

    @Override // com.lormevan.jemrec.ui.RowEvents
    public final void stopPlaying() {
    }

    @Override // com.lormevan.jemrec.ui.RowEvents
    public final void toggleKept(Recording recording) {
    }

    @Override // com.lormevan.jemrec.ui.RowEvents
    public final void toggleSelected(Recording recording) {
    }
}
