package com.ixnovio.canwenetwork.network.impl;

/**
 * Keeps the time to wait before a request is sent: it doubles after each failure, up to a cap,
 * and halves after each success, down to no wait at all.
 */
public class BackoffManager {

    private static final long INITIAL_BACKOFF = 1000;
    private static final long MAX_BACKOFF = 30000;

    private long mBackoff = 0;

    public void increaseBackoff() {
        // From zero, failures give 1000, 2000, 4000, 8000 and 16000 ms, then 32000 is capped to
        // 30000.
        mBackoff = Math.min(MAX_BACKOFF, mBackoff == 0 ? INITIAL_BACKOFF : mBackoff * 2);
    }

    public void decreaseBackoff() {
        // From 30000, successes give 15000, 7500, 3750, 1875 and 937, then 0, since 937 is at most
        // 1000.
        mBackoff = mBackoff <= INITIAL_BACKOFF ? 0 : mBackoff / 2;
    }

    public long getBackoffValue() {
        return mBackoff;
    }
}
