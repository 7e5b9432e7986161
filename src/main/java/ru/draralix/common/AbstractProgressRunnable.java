/*
 * Gives background tasks throttled progress reporting. The worker counts processed elements, and a
 * Handler loop re-posts itself every 500 ms, telling the ProgressListener the percentage only when
 * it has changed. startProgress begins the loop, onNewElementProcessed advances the count after
 * setTotalElements, and finishProgress removes pending ticks and reports the outcome.
 */
package ru.draralix.common;

import android.os.Handler;
import android.os.Message;

/**
 * Base class for runnables that can
 * report progress.
 *
 */
public abstract class AbstractProgressRunnable implements Runnable {
	private ProgressListener mListener;
    private long mCurrentElement;
    private long mTotalElements;
    private int mLatestPercent;
    private int mCurrentPercent;

    private boolean mInProgress;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the runnable, so
	 * listener calls run on that thread.
	 */
	private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	onProgressChanged();
        }
    };

    public void setProgressListener(ProgressListener listener) {
    	mListener = listener;
    }
    
    protected void onProgressChanged() {
    	if (mListener != null) {
			// startProgress sets mLatestPercent to -1, so the first tick always reports, normally
			// with 0.
			if (mLatestPercent != mCurrentPercent) {
				mLatestPercent = mCurrentPercent;
				mListener.onProgress(mCurrentPercent);
			}
    		// The loop keeps rescheduling only while a listener is set.
    		mProgressHandler.sendEmptyMessageDelayed(0, 500);
    	}
    }

    protected void onNewElementProcessed() {
        mCurrentElement++;
        // For example, 3 of 8 elements gives 37. With a total of zero the quotient is infinite,
        // and the cast and clamp turn it into 99.
        int currentPercent = (int)(((float)mCurrentElement/(float)mTotalElements)*100);
        if (currentPercent > 99) {
            currentPercent = 99; // don't send a 100% state before everything is completed
        }
        mCurrentPercent = currentPercent;
    }

    public void setTotalElements(long totalElements) {
        mTotalElements = totalElements;
        mCurrentElement = 0;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public void setInProgress(boolean isInProgress) {
        mInProgress = isInProgress;
    }

    protected void startProgress() {
    	if (mListener != null) {
    		mListener.onStart();
    	}
        mInProgress = true;
        mLatestPercent = -1;
        mCurrentPercent = 0;
        onProgressChanged();
    }

    protected void finishProgress(boolean success) {
        mProgressHandler.removeMessages(0);
        mInProgress = false;
    	if (mListener != null) {
    		mListener.onStop(success);
    	}
    }

    //
    // Interfaces
    //

    public interface ProgressListener {
    	void onProgress(int percent);
    	void onStart();
    	void onStop(boolean success);
    }
}
