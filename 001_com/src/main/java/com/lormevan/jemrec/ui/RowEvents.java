/*
 * Callbacks that a recording row sends upward: play, stop, seek, share, output choice, and the
 * kept and selection toggles.
 */
package com.lormevan.jemrec.ui;

import com.lormevan.jemrec.playback.Output;
import com.lormevan.jemrec.recordings.Recording;

public interface RowEvents {
    void chooseOutput(Output output);

    void play(Recording recording);

    void seekTo(int i);

    void share(Recording recording);

    void startSelecting(Recording recording);

    void stopPlaying();

    void toggleKept(Recording recording);

    void toggleSelected(Recording recording);

    /**
     * Returns null unless an implementation overrides it, so callers must handle null.
     */
    default Integer positionNow() {
        return null;
    }
}
