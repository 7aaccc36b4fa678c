/*
 * Caps a map of float lists keyed by string; the map asks removeEldestEntry after each insertion
 * and evicts its eldest entry when the answer is true.
 */
package com.lormevan.jemrec.recordings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Access-ordered map that forgets the least recently used waveform beyond 100. */
public final class WaveformCache$inMemory$1 extends LinkedHashMap<String, List<Float>> {

    public WaveformCache$inMemory$1(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<String, List<Float>> eldest) {
        // On a put that makes 101 entries, the eldest goes, leaving 100.
        return size() > 100;
    }
}
