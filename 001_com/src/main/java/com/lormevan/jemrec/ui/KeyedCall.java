/*
 * Pairs a list key with a call record and gives the pair value semantics, so two entries match
 * only when both the key and the call are equal.
 */
package com.lormevan.jemrec.ui;

import com.lormevan.jemrec.calls.CallHistory;

/**
 A call together with the key the list knows it by. */
public final class KeyedCall {

    public final String key;

    public final CallHistory.Call call;

    public KeyedCall(String key, CallHistory.Call call) {
        this.key = key;
        this.call = call;
    }

    @Override
    public boolean equals(Object other) {
        if (other  == this) return true;
        if (!(other  instanceof KeyedCall)) return false;
        // given cannot be null here, because every object that is not a KeyedCall has already
        // returned false above.
        KeyedCall given = (other instanceof KeyedCall)?
          (KeyedCall) other : null;
        if (given != null && key.equals(given.key) && call.equals(given.call))
        {
            return true;
        } else return false;
    }


    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal entries land in the same hash
        // bucket.
        return key.hashCode() * 31 + call.hashCode();
    }


    @Override
    public String toString() {
        return "KeyedCall(key=" + key + ", call=" + call + ')';
    }
}
