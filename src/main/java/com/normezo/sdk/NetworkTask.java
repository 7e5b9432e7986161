/*
 * Background job that uploads stored session data. run waits for connectivity, loads every stored
 * session and chooses a set of table ids from the mode and the active network. For each session it
 * submits one SyncTask per table to a fixed thread pool and waits for all of them. In mode 1 a
 * session whose tasks all succeeded, and that holds no data outside the chosen tables, is cleared;
 * mode 2 never clears anything. The requester and pool are created per run and released in the
 * finally block, and interruption is checked between steps so the job can stop early.
 */
package com.normezo.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Uploads the stored session data on a background thread.
 * Mode 1 waits for connectivity with a back-off, mode 2 gives up when offline.
 */
final class NetworkTask implements Runnable {

    private HttpRequester collector;

    private ExecutorService executor;

    /**
     * Pool size for every run, read once when the class loads.
     */
    private static int processorCount = Runtime.getRuntime().availableProcessors();

    // back-off counter while waiting for connectivity
    private int retryCount = 0;

    /**
     * Either 1 or 2. Any other value retries like mode 1 while offline but selects no tables, so
     * the run ends before any upload.
     */
    private byte mode;

    private WeakReference<Context> contextRef;

    /**
     * @param _mode 1 retries until connected, 2 only syncs the sessions of this device and does not wait
     * @param _contextRef reference to the application context
     */
    NetworkTask(byte _mode, final WeakReference<Context> _contextRef) {
        this.mode = _mode;
        this.contextRef = _contextRef;
    }

    @Override
    public void run() {

        SessionRecord[] sessions = null;

        try {

            if (NormeZoLog.isEnabled()) {
                NormeZoLog.logInfo(NetworkTask.class.getName() + '-' + mode);
            }

            // A null reference ends the run immediately, before any network check.
            if (Thread.interrupted() || contextRef == null) return;

            boolean connected = false;
            // Thread.interrupted clears the interrupt flag, so an interrupt seen here ends the
            // loop with connected false and the run returns. An interrupt during sleep instead
            // throws and is caught below.
            while (!Thread.interrupted()) {
                if (NetworkUtil.isConnected(contextRef.get())) {
                    connected = true;
                    break;
                }
                boolean retry = true;
                switch (mode) {
                    case 1:
                        retry = true;
                        break;
                    case 2:
                        retry = false;
                        break;
                    default:
                        retry = true;
                        break;
                }
                if (retry) {
                    long sleepTime = 0L;
                    // Back-off grows with retryCount, an instance field that run never resets.
                    // There are four waits of 30 s, then six of 1 min, then ten of 20 min, then 2
                    // h per try; for example the 11th wait (retryCount 10) is 20 min.
                    if (retryCount < 4) {
                        sleepTime = 30 * 1000L; // 30 seconds
                    } else if ((retryCount >= 4) && (retryCount < 10)) {
                        sleepTime = 60 * 1000L; // 1 minute
                    } else if ((retryCount >= 10) && (retryCount < 20)) {
                        sleepTime = 20 * 60 * 1000L; // 20 minutes
                    } else {
                        sleepTime = 120 * 60 * 1000L; // 2 hours
                    }
                    retryCount++;
                    NormeZoLog.logInfo(getClass().getName() + " sleeping " + sleepTime);
                    Thread.sleep(sleepTime);
                } else {
                    break;
                }
            }
            if (!connected) {
                return;
            }

            // No stored sessions means nothing to upload, and the pool is never created.
            sessions = SessionRecord.loadAll();
            if (sessions == null || sessions.length == 0) return;

            collector = new HttpRequester();

            executor = Executors.newFixedThreadPool(processorCount);

            if (Thread.interrupted()) return;

            Set<Byte> tables = new HashSet<Byte>();

            // With no context, or on Wi-Fi, all nine ids are chosen; roaming gets only 8. Mobile
            // gets 8 and 6, plus 2, 1, 4, 5, 7 and 9 when isNetworkTypeAllowed returns true, so 3
            // is never chosen on mobile. A missing or unconnected network, or any other type,
            // leaves the set empty.
            switch (mode) {

                case 1:
                    if (contextRef == null || contextRef.get() == null) {
                        // no context to check the network: upload every table
                        tables.add((byte) 8);
                        tables.add((byte) 6);
                        tables.add((byte) 2);
                        tables.add((byte) 1);
                        tables.add((byte) 3);
                        tables.add((byte) 4);
                        tables.add((byte) 5);
                        tables.add((byte) 7);
                        tables.add((byte) 9);
                    } else {
                        NetworkInfo networkInfo = NetworkUtil.getActiveNetworkInfo(contextRef.get());

                        if (networkInfo != null && networkInfo.isConnected()) {

                            // Roaming is checked before the network type, so a roaming mobile
                            // connection gets table 8 only.
                            if (networkInfo.isRoaming()) {
                                tables.add((byte) 8);
                            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                                tables.add((byte) 8);
                                tables.add((byte) 6);
                                tables.add((byte) 2);
                                tables.add((byte) 1);
                                tables.add((byte) 3);
                                tables.add((byte) 4);
                                tables.add((byte) 5);
                                tables.add((byte) 7);
                                tables.add((byte) 9);

                            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                                boolean expensive = NetworkUtil.isNetworkTypeAllowed(networkInfo.getType(), networkInfo.getSubtype());

                                tables.add((byte) 8);
                                tables.add((byte) 6);

                                if (expensive) {
                                    tables.add((byte) 2);
                                    tables.add((byte) 1);
                                    tables.add((byte) 4);
                                    tables.add((byte) 5);
                                    tables.add((byte) 7);
                                    tables.add((byte) 9);
                                }
                            }
                        }
                    }
                    break;

                case 2:
                    // Mode 2 uploads table 8 only, whatever the network.
                    tables.add((byte) 8);
                    break;

                default:
                    break;
            }

            if (Thread.interrupted()) return;

            // if tables are empty we cannot be on the network
            if (tables.isEmpty()) return;

            SessionRecord sessionRecord = null;
            boolean mustClean = false;
            boolean allEventsSuccessful = true;

            for (SessionRecord _sessionRecord : sessions) {

                if (mode == 2 && !_sessionRecord.matchesDevice()) {
                    // in mode 2 only the sessions of this device are synced
                    continue;
                }

                sessionRecord = _sessionRecord;

                // Both flags are reset for each session, so one session's result never decides
                // another's.
                mustClean = false;

                allEventsSuccessful = true;

                if (NormeZoLog.isEnabled()) {
                    NormeZoLog.logInfo(getClass().getSimpleName() + '-' + sessionRecord.getSessionKey());
                }

                if (Thread.interrupted()) return;

                CompletionService<Boolean> completionService = new ExecutorCompletionService<Boolean>(executor);

                // One task is submitted per table, and the loop below takes exactly tables.size()
                // results, so it waits for every submitted task.
                for (Byte key : tables) {
                    completionService.submit(new SyncTask(sessionRecord, collector, key));
                    if (Thread.interrupted()) return;
                }

                for (int i = 0; i < tables.size(); i++) {
                    Future<Boolean> f = completionService.take();
                    // A null result is ignored and a false one makes the session unsuccessful. A
                    // task that threw makes f.get throw, which ends the whole run in the Throwable
                    // handler.
                    Boolean b = f.get();
                    if (b != null) allEventsSuccessful = allEventsSuccessful & b;
                    if (Thread.interrupted()) return;
                }

                if (mode == 1) {

                    if (allEventsSuccessful) {
                        // A session is cleared only if every table task succeeded and none of the
                        // tables left out of this run holds data for its key.
                        mustClean = !SessionRecord.hasDataOutsideTables(sessionRecord.getSessionKey(), tables);
                    }
                    if (!mustClean) {
                        // data is still pending, keep the session
                        continue;
                    }

                    if (Thread.interrupted()) return;

                    // if we have a session matching this device do a wait
                    if (sessionRecord.matchesDevice()) {

                        // wait until 10 minutes have passed since the session was last seen
                        long delta = SdkUtils.now() - sessionRecord.getLastSeen();
                        // For example, a session last seen 4 minutes ago gives delta 240000, so
                        // the thread sleeps 360000 ms before clearing. A last-seen of 0, or an age
                        // of 10 minutes or more, clears at once.
                        if ((sessionRecord.getLastSeen() > 0l) && delta < 600000L) {
                            delta = 600000L - delta;
                            if (NormeZoLog.isEnabled()) NormeZoLog.logInfo("[s]-" + NetworkTask.class.getName() + "-" + delta);
                            Thread.sleep(delta);
                        }

                        if (Thread.interrupted()) return;
                        sessionRecord.clearAllTables();
                    } else {
                        if (Thread.interrupted()) return;
                        sessionRecord.clearAllTables();
                    }
                }
            }

        } catch (InterruptedException e) {
            if (NormeZoLog.isEnabled()) NormeZoLog.logInfo("[i]-" + getClass().getName());
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }
        finally {
            // Runs on every exit, including the early returns and errors above.
            release();
        }
    }

    /**
     * Release the resources held by the instance variables
     */
    void release() {
        // Shuts down the requester, interrupts pool threads through shutdownNow and drops both
        // references; a later run builds new ones.
        if (NormeZoLog.isEnabled()) NormeZoLog.logInfo("[d]-" + NetworkTask.class.getName());
        if (collector != null) {
            collector.shutdown();
        }
        shutdownExecutor();
        collector = null;
        executor = null;
    }

    /**
     * Stops the running tasks of the executor.
     */
    void shutdownExecutor() {
        try {
            if (executor != null) executor.shutdownNow();
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }
    }

}
