package cn.m4399.operate.control.update;

/**
 * Counts retries against a fixed cap, 20 by default. The count is never reset, so it lasts as long
 * as the object.
 */
public class RetryPolicy {
    /*尝试请求次数*/
    private static final int DEFAULT_MAX_RETRY_TIMES = 20;

    /*当前尝试次数*/
    private int mCurrentRetryCount;

    /*最大尝试次数*/
    private final int mMaxNumRetries;


    /**
     * Construct a new retry policy using the specified maxNumRetries
     */
    public RetryPolicy(int maxRertyTimes) {
        mMaxNumRetries = maxRertyTimes;
    }

    public RetryPolicy() {
        this(DEFAULT_MAX_RETRY_TIMES);
    }

    /**
     * Returns the current retry count.
     */
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    public boolean hasAttemptRemaining() {
        // With a cap of 20, attempts remain while the count is 0 to 19. So retry() can be called
        // 20 times before this returns false.
        return mCurrentRetryCount < mMaxNumRetries;
    }

    /**
     * Counts one more retry attempt.
     */
    public void retry() {
        mCurrentRetryCount++;
    }
}
