package com.normezo.sdk;

/**
 * A record delivered to the manager when run, carrying an event type, a run time in milliseconds
 * and a start time.
 */
final class TimedTask implements Record, Runnable {
    private long startTime;
    private long runTime;
    private byte eventType;
    private String eventName;

    TimedTask(final byte eventType, final long timeSpendInMillis, final long claimedTime,
              final String eventName) {
        this.eventType = eventType;
        this.runTime = timeSpendInMillis;
        this.eventName = eventName;
        this.startTime = claimedTime;
    }

    @Override
    public byte getRecordType() {
        return eventType;
    }

    @Override
    public long getFirstSeen() {
        return 0;
    }

    /**
     * getLastSeen returns the run time and getLifetime returns the start time; these are swapped
     * relative to what the names suggest.
     */
    @Override
    public long getLastSeen() {
        return runTime;
    }

    public Void resolve() {
        return null;
    }

    @Override
    public long getLifetime() {
        return startTime;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public Object getPayload() {
        return resolve();
    }

    @Override
    public void run() {
        // Thread.interrupted() clears the flag, so an interrupted run skips dispatch without
        // leaving the thread marked as interrupted.
        if(!Thread.interrupted()) {
            if (NormeZoLog.isEnabled()) {
                NormeZoLog.logInfo("Running time event [t] " + eventType + " [r] "+runTime +" [s] "+ startTime +" [e] "+eventName);
            }
            NormeZoManager.getInstance().dispatchEvent(TimedTask.this);
        }
    }
}
