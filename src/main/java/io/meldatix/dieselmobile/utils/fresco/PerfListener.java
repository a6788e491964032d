/*
 * Counts image request outcomes and adds up their run times. Call reportStart when a request
 * begins and one of reportSuccess, reportFailure or reportCancellation when it ends. Averages and
 * outstanding counts are derived from these counters.
 */
package io.meldatix.dieselmobile.utils.fresco;

public class PerfListener {
    private long mSumOfWaitTime = 0;
    private long mStartedRequests = 0;
    private long mSuccessfulRequests = 0;
    private long mCancelledRequests = 0;
    private long mFailedRequests = 0;

    public void reportSuccess(long runTime) {
        mSumOfWaitTime += runTime;
        mSuccessfulRequests++;
    }

    public void reportFailure(long runTime) {
        mSumOfWaitTime += runTime;
        mFailedRequests++;
    }

    public void reportCancellation(long runTime) {
        mSumOfWaitTime += runTime;
        mCancelledRequests++;
    }

    public void reportStart() {
        mStartedRequests++;
    }

    public long getAverageWaitTime() {
        final long requestsCompleted = getCompletedRequests();
        // Uses integer division over every completed outcome, e.g. 1000 ms over 3 completions
        // gives 333. With no completions it returns 0, which avoids dividing by zero.
        return requestsCompleted > 0 ? mSumOfWaitTime / requestsCompleted : 0;
    }

    public long getOutstandingRequests() {
        // Turns negative if completions are reported without a matching reportStart.
        return mStartedRequests - getCompletedRequests();
    }

    public long getCancelledRequests() {
        return mCancelledRequests;
    }

    public long getCompletedRequests() {
        return mSuccessfulRequests + mCancelledRequests + mFailedRequests;
    }
}
