/*
 * run() calls executeOnExecutor with AsyncTask.THREAD_POOL_EXECUTOR, a method that needs API level
 * 11 or later.
 */
package ru.draralix.common;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool, so tasks started together run side by side
 * instead of one after another.
 */
public abstract class ConcurrentAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final void run(Params... params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
