package org.android.volley;

/**
 * A timed-out request is sent again up to maxNumRetries times, its timeout grown each time by
 * timeout x backoffMultiplier.
 */
public class DefaultRetryPolicy {

    private int mCurrentTimeoutMs;
    private int mCurrentRetryCount;
    private final int mMaxNumRetries;
    private final float mBackoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;
    }

    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /** Prepares the next attempt, or throws the error when no retry is left. */
    public void retry(VolleyError error) throws VolleyError {
        if (mCurrentRetryCount++ >= mMaxNumRetries) {
            throw error;
        }
        mCurrentTimeoutMs += (int) (mCurrentTimeoutMs * mBackoffMultiplier);
    }
}
