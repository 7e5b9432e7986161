/*
 * Presents a LifecycleRecord as a Record tagged with a caller-chosen kind byte and an optional
 * delay that defaults to 0. Key, first-seen time and payload are read from the source on each
 * call, while last-seen and lifetime are always 0.
 */
package com.normezo.sdk;

class QueueItem implements Record {
    private LifecycleRecord<?> source;
    private long delay;
    private byte kind;

    QueueItem(LifecycleRecord<?> source, byte kind) {
        this(source, kind, 0);
    }

    QueueItem(LifecycleRecord<?> source, byte kind, long delay) {
        this.source = source;
        this.kind = kind;
        this.delay = delay;
    }

    @Override
    public byte getRecordType() {
        return kind;
    }

    @Override
    public Object getPayload() {
        // The payload is the source's AppContext info, the same value getKey2 returns.
        return getKey2();
    }

    public AppContext getKey2() {
        return source.getInfo();
    }

    @Override
    public long getFirstSeen() {
        return source.getTimestamp();
    }

    @Override
    public long getLastSeen() {
        return 0;
    }

    long getDelay() {
        return delay;
    }

    @Override
    public long getLifetime() {
        return 0;
    }

    @Override
    public String getKey() {
        return source.getKey();
    }

    LifecycleRecord<?> getSource() {
        return source;
    }
}
