/*
 * Uploads one kind of stored record for a session in a loop. Each pass builds a fresh post with
 * the session and credentials, loads a page of up to 50 records, sends it through the collector,
 * then hands the same page back to that kind's store call. Kind 8 is sent once without paging. An
 * empty page ends the task with true. A failed load, send or store call, or an interrupt, ends it
 * with false.
 */
package com.normezo.sdk;

import java.util.concurrent.Callable;

/**
 * Uploads one kind of stored data of a session to the collector as SessionPosts, a page at a
 * time, and removes each page once the collector has taken it. The kinds follow
 * SessionRecord's table types: 1 exceptions, 2 taps, 3 touches, 4 hardware keys, 5 keyboard,
 * 6 pages, 7 custom events, 8 rule events with the event log, 9 app events. Returns false when a
 * page could not be sent or removed.
 */
final class SyncTask implements Callable<Boolean> {

    private static final int PAGE = 50;

    private final SessionRecord session;

    private final HttpRequester collector;

    private final byte kind;

    /**
     * The kind arrives boxed and is unboxed here, so a null kind throws NullPointerException at
     * construction.
     */
    SyncTask(SessionRecord session, HttpRequester collector, Byte kind) {
        this.session = session;
        this.collector = collector;
        this.kind = kind;
    }

    @Override
    public Boolean call() {
        final String key = session.getSessionKey();
        // Checked only at the top of each pass, so an interrupt stops the upload between pages. A
        // page already sent still gets its store call.
        while (!Thread.currentThread().isInterrupted()) {
            final SessionPost post = newPost();
            Object[] page;
            switch (kind) {
                case 1: {
                    // Every load starts at offset 0, so the loop depends on each handled page
                    // dropping out of what the next load returns. With 120 rows the passes carry
                    // 50, 50 and 20 rows, and a fourth, empty load ends the task with true.
                    ExceptionRecord[] rows = ExceptionRecord.loadExceptions(key, 0, PAGE);
                    post.setExceptions(rows);
                    page = rows;
                    break;
                }
                case 2: {
                    TapEvent[] rows = TapEvent.loadBatch(key, 0, PAGE);
                    post.setTapEvents(rows);
                    page = rows;
                    break;
                }
                case 3: {
                    TouchSession[] rows = TouchSession.loadSessions(key, 0, PAGE);
                    post.setTouchEvents(rows);
                    page = rows;
                    break;
                }
                case 4: {
                    EventRecord[] rows = EventRecord.queryEvents(key, 0, PAGE);
                    post.setPhysicalKeyEvents(rows);
                    page = rows;
                    break;
                }
                case 5: {
                    KeyboardEvent[] rows = KeyboardEvent.queryRange(key, 0, PAGE);
                    post.setKeyboardEvents(rows);
                    page = rows;
                    break;
                }
                case 6: {
                    EntryRecord[] rows = EntryRecord.loadEntries(key, 0, PAGE);
                    post.setPages(rows);
                    page = rows;
                    break;
                }
                case 7: {
                    CustomEventRecord[] rows = CustomEventRecord.loadEvents(key, 0, PAGE);
                    post.setCustomEvents(rows);
                    page = rows;
                    break;
                }
                case 8: {
                    // Rule events and the event log are state kept across uploads: sent once, never
                    // removed.
                    post.setRuleEvents(StoredEvent.loadAll());
                    post.setAdvertisingId(EventLogRecord.loadLatest());
                    return send(post);
                }
                case 9: {
                    StoredEvent2[] rows = StoredEvent2.loadAll(key, 0, PAGE);
                    post.setAppEvents(rows);
                    page = rows;
                    break;
                }
                // Kinds outside 1 to 9 have nothing to upload and count as success.
                default:
                    return true;
            }
            // A null page means the load failed. An empty page means nothing is left.
            if (page == null) {
                return false;
            }
            if (page.length == 0) {
                return true;
            }
            // The order of the checks matters: the page reaches the store call only after the
            // collector has accepted it. A failed send therefore leaves the rows for a later
            // upload.
            if (!send(post) || !remove(page)) {
                return false;
            }
        }
        // Reached only when the thread was interrupted.
        return false;
    }

    /**
     * Credentials are read from the manager for every page, so a value changed during an upload
     * applies from the next page on.
     */
    private SessionPost newPost() {
        final NormeZoManager manager = NormeZoManager.getInstance();
        final SessionPost post = new SessionPost();
        post.setSession(session);
        post.setAppId(manager.getApiKey());
        post.setAuthKey(manager.getAuthKey());
        post.setUdid(manager.getUserId());
        return post;
    }

    /**
     * A missing response counts as a failure, the same as an unsuccessful one.
     */
    private boolean send(SessionPost post) {
        final Response response = collector.send(post);
        return response != null && response.isSuccess();
    }

    private boolean remove(Object[] page) {
        // Only kinds 1 to 7 and 9 reach here, so default serves kind 9. Each cast matches the
        // array type loaded for the same kind in call().
        switch (kind) {
            case 1:
                return ExceptionRecord.deleteExceptions((ExceptionRecord[]) page);
            case 2:
                return TapEvent.saveBatch((TapEvent[]) page);
            case 3:
                return TouchSession.saveAll((TouchSession[]) page);
            case 4:
                return EventRecord.saveEvents((EventRecord[]) page);
            case 5:
                return KeyboardEvent.saveEvents((KeyboardEvent[]) page);
            case 6:
                // Pages stay for the rules that measure them; they are only flagged as sent.
                EntryRecord.deleteSent((EntryRecord[]) page);
                return true;
            case 7:
                return CustomEventRecord.saveAll((CustomEventRecord[]) page);
            default:
                return StoredEvent2.saveAll((StoredEvent2[]) page);
        }
    }
}
