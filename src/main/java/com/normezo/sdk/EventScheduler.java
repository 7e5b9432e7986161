/*
 * Runs one background worker that turns a JSON list of event rules into decisions about when to
 * dispatch an event. Each rule holds a chain of typed steps sorted by code. The worker parses the
 * rules and the dependency JSON and drops rules that recently stored results block. It then checks
 * every rule once with no record, and again for each record taken from a blocking queue. A passing
 * step is removed from its rule's chain, and when a chain empties the rule goes to a follow-up
 * executor and rules of dependent types are dropped. Steps that must wait schedule keyed timers,
 * held per event type under a lock so they can be cancelled, and stop or restart interrupts the
 * worker, whose exit releases executors, references, rules and dependencies.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Comparator<Object> so parseRules can pass this to Collections.sort; compare casts
 * both arguments to BaseEvent, so any other type fails with ClassCastException.
 */
final class EventScheduler implements Runnable, Comparator<Object> {

    /**
     * Held weakly so the scheduler does not keep the Context alive; releaseResources sets it to
     * null and restart refills it only when it is null.
     */
    private WeakReference<Context> contextRef;
    /**
     * Kept after parsing, so each new worker started by restart can parse the same rules again.
     */
    private JSONArray rulesJson;
    /**
     * Written only through setActivityRef under activityLock; getActivity reads it without the
     * lock.
     */
    private LifecycleRecord<Activity> activityRef;
    private LifecycleRecord<NormeZoFragment> fragmentRef;
    /**
     * Runs the one-shot and periodic step timers made by scheduleTask; run creates it only once
     * rules exist, and releaseResources shuts it down and sets it to null.
     */
    private ScheduledExecutorService scheduler;
    /**
     * activityLock guards activityRef, fragmentLock guards fragmentRef and tasksLock guards
     * pendingTasks; checkOccurrenceStep nests them as activity then fragment.
     */
    private Object activityLock, fragmentLock, tasksLock;
    /**
     * The worker that currently owns this scheduler; run's finally block releases resources only
     * when it is still this thread, so a worker replaced by restart leaves the new one's state
     * alone.
     */
    private Thread workerThread;
    /**
     * Pending timers per event type, created lazily in scheduleTask; a type's entry is removed
     * once its set is emptied by cancelMatchingTasks or cancelTasksFor.
     */
    private Map<NormeZoAdvancedListener.NormeZoEventTypes, Set<PendingTask>> pendingTasks;
    /**
     * Unbounded, so offer in enqueue never blocks callers; only the worker consumes it, through
     * take.
     */
    private LinkedBlockingQueue<Record<?>> eventQueue;
    /**
     * For each event type, a SparseArray from a dependency kind (the "A" value) to the set of
     * event types that kind affects; built by parseDependencies, read by cleanupExpiredResults and
     * clearDependents.
     */
    private Map<NormeZoAdvancedListener.NormeZoEventTypes, SparseArray<Set<NormeZoAdvancedListener.NormeZoEventTypes>>> dependencies;
    /**
     * Set to null after the first parse, so a worker started later by restart rebuilds
     * dependencies from the defaults alone.
     */
    private JSONArray dependencyJson;
    /**
     * A concurrent map because enqueue (through hasRules) and removeEventType use it from other
     * threads while the worker iterates it; the per-type lists are plain ArrayLists.
     */
    private ConcurrentMap<NormeZoAdvancedListener.NormeZoEventTypes, List<EventRule>> eventRules;
    /**
     * Separate single-thread executor for EventDispatchTask, so a follow-up runs apart from the
     * step timers; run waits up to ten minutes for it to drain when the rules run out.
     */
    private ScheduledExecutorService followUpScheduler;

    @Override
    public int compare(Object o1, Object o2) {
        return compareSteps((BaseEvent) o1, (BaseEvent) o2);
    }

    /**
     * Locks and the queue are created before updateActivity, which needs eventQueue. The rules are
     * not parsed yet, so hasRules is false and the activity and fragment records offered here are
     * not queued; the worker's first dispatch with a null record reads the stored activity
     * instead.
     */
    EventScheduler(WeakReference<Context> contextRef, JSONArray rulesJson, LifecycleRecord<Activity> activity, LifecycleRecord<NormeZoFragment> fragment, JSONArray dependJson) {
        NormeZoLog.enter();

        this.contextRef = contextRef;
        this.rulesJson = rulesJson;
        activityLock = new Object();
        fragmentLock = new Object();
        tasksLock = new Object();
        eventQueue = new LinkedBlockingQueue<Record<?>>();
        this.dependencyJson = dependJson;
        updateActivity(activity);
        if (fragment != null) setFragment(fragment);

        // The worker starts last, so it sees every field set above.
        startThread();
    }

    /**
     * A record is dropped when no rules are loaded; errors are logged rather than thrown, so
     * callers never fail here.
     */
    void enqueue(Record<?> r) {
        try {
            if (eventQueue != null && hasRules()) this.eventQueue.offer(r);
        } catch (Throwable er) {
            NormeZoLog.logErrorThrowable(er);
        }
    }

    void setActivity(LifecycleRecord<Activity> activity) {
        updateActivity(activity);
    }

    /**
     * A fragment equal to the stored one changes nothing; a different one replaces it and queues a
     * type 5 record. A null argument clears the reference without queuing anything.
     */
    void setFragment(LifecycleRecord<NormeZoFragment> fragment) {
        NormeZoLog.enter();
        if (getFragment() == null || !getFragment().equals(fragment)) {
            this.setFragmentRef(fragment);
            if (eventQueue != null && fragment != null) enqueue(new QueueItem(fragment, (byte) 5));
        }
    }

    /**
     * Same rule as setFragment, for the activity: only a record that is not equal to the stored
     * one is stored and queued as a type 5 record.
     */
    private void updateActivity(LifecycleRecord<Activity> activity) {
        NormeZoLog.enter();
        if (getActivity() == null || !getActivity().equals(activity)) {
            this.setActivityRef(activity);
            if (eventQueue != null && activity != null) enqueue(new QueueItem(activity, (byte) 5));
        }
    }

    /**
     * Does nothing when no activity is stored. The reference is cleared only when the argument is
     * the stored record, but a type 9 record is queued in either case; checkOccurrenceStep
     * compares its getDelay minus getFirstSeen with the step ttl.
     */
    void detachActivityLater(LifecycleRecord<Activity> activity, long delay) {
        NormeZoLog.enter();
        if (getActivity() != null) {
            if (getActivity().equals(activity)) {
                this.setActivityRef(null);
            }
            if (eventQueue != null && activity != null)
                enqueue(new QueueItem(activity, (byte) 9, delay));
        }
    }

    /**
     * Fragment counterpart of detachActivityLater: the reference is cleared only on an equal
     * record, and a type 9 record with the delay is queued whenever a fragment is stored.
     */
    void detachFragmentLater(LifecycleRecord<NormeZoFragment> fragment, long delay) {
        NormeZoLog.enter();
        if (getFragment() != null) {
            if (getFragment().equals(fragment)) {
                setFragmentRef(null);
            }
            if (eventQueue != null && fragment != null)
                enqueue(new QueueItem(fragment, (byte) 9, delay));
        }
    }

    /**
     * Synchronized on this, the same monitor as stop, restart and the finally block in run. The
     * queue is cleared and timers are cancelled before the executors shut down, and shutdownNow
     * also interrupts any task that is running.
     */
    private synchronized void releaseResources() {
        if (eventQueue != null) eventQueue.clear();
        cancelAllTasks();
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        if (followUpScheduler != null) {
            followUpScheduler.shutdownNow();
            followUpScheduler = null;
        }

        this.setActivityRef(null);
        this.setFragmentRef(null);
        // Only restart sets the context again, and only while it is null.
        contextRef = null;
        if (eventRules != null) {
            eventRules.clear();
        }
        if (dependencies != null) {
            dependencies.clear();
        }
    }

    /**
     * Interrupting makes the worker's take or sleep throw InterruptedException. workerThread is
     * set to null first, so the old worker's finally sees a different thread and does not release
     * a second time.
     */
    synchronized void stop() {
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        releaseResources();
    }

    /**
     * Cancels every timer but keeps all loaded rules.
     */
    void clearPendingTasks() {
        cancelAllTasks();
    }

    /**
     * Expects eventRules to exist, which holds only after the worker has parsed a non-empty rule
     * list.
     */
    void removeEventType(NormeZoEventTypes type) {
        eventRules.remove(type);
        cancelTasksFor(type);
    }

    /**
     * When the old worker is alive it is interrupted and resources are released, and then a new
     * worker parses rulesJson again. Replacing workerThread inside the same synchronized block
     * makes the old worker's finally skip its release. When the old worker has already ended, only
     * a new one is started.
     */
    void restart(WeakReference<Context> context) {
        try {
            synchronized (this) {
                if (workerThread.isAlive()) {
                    workerThread.interrupt();
                    releaseResources();
                }
                startThread();
            }

            if (this.contextRef == null) this.contextRef = context;
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }
    }

    /**
     * Each future is cancelled with interruption, then the whole map is cleared; errors are logged
     * and not rethrown.
     */
    private void cancelAllTasks() {
        try {
            synchronized (tasksLock) {
                NormeZoLog.enter();
                if (pendingTasks != null && !pendingTasks.isEmpty()) {
                    for (Set<PendingTask> eventTasks : pendingTasks.values()) {
                        for (PendingTask task : eventTasks) {
                            task.cancel();
                        }
                    }
                    pendingTasks.clear();
                }
            }
        } catch (Exception err) {
            NormeZoLog.logErrorThrowable(err);
        }
    }

    /**
     * Cancels every timer of one type and removes that type's entry; other types are untouched.
     */
    private void cancelTasksFor(NormeZoAdvancedListener.NormeZoEventTypes type) {
        try {
            synchronized (tasksLock) {
                NormeZoLog.enter();
                if (pendingTasks != null && pendingTasks.containsKey(type)) {
                    for (PendingTask task : pendingTasks.get(type)) {
                        task.cancel();
                    }
                    pendingTasks.remove(type);
                }
            }
        } catch (Exception err) {
            NormeZoLog.logErrorThrowable(err);
        }
    }

    /**
     * Each entry carries "C" for an event type id, "A" for a dependency kind (-1 or 1 to 7) and
     * "B" for an array of event type ids. An entry with a bad C, a bad A or an empty B is logged
     * and skipped, and a bad id inside B is skipped alone. For C = x, A = 2, B = [y, z] the result
     * is dependencies[x][2] = {y, z}, and a later entry with the same C and A replaces that set.
     */
    private void parseDependencies() {
        try {
            // The existing map is reused only when new JSON is present; otherwise a fresh map is
            // made.
            if (dependencyJson != null && dependencies != null) {
                dependencies.clear();
            } else {
                dependencies = new HashMap<NormeZoAdvancedListener.NormeZoEventTypes, SparseArray<Set<NormeZoAdvancedListener.NormeZoEventTypes>>>();
            }

            if (dependencyJson != null && dependencyJson.length() > 0) {
                for (int i = 0; i < dependencyJson.length(); i++) {
                    try {
                        JSONObject rule = dependencyJson.getJSONObject(i);
                        // optInt yields 0 for a missing "C", and that value must then pass
                        // isValidType.
                        int eventType = rule.optInt("C");
                        if (!NormeZoEventTypes.isValidType(eventType)) {
                            NormeZoLog.reportWarningWithCause(rule.toString(), new Throwable());
                            continue;
                        }

                        NormeZoEventTypes event = NormeZoEventTypes.getById(eventType);

                        boolean validRule = false;
                        int ruleType = rule.optInt("A");
                        switch (ruleType) {
                            case -1:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                validRule = true;
                                break;
                            default:
                                validRule = false;
                                break;
                        }

                        if (!validRule) {
                            NormeZoLog.reportWarningWithCause(rule.toString(), new Throwable());
                            continue;
                        }

                        JSONArray onDependencies = rule.optJSONArray("B");

                        if (onDependencies == null || onDependencies.length() == 0) {
                            // The warning text is only the kind followed by "-[0]".
                            NormeZoLog.reportWarningWithCause(new StringBuilder().append(ruleType).append('-').append("[0]").toString(), new Throwable());
                            continue;
                        }

                        Set<NormeZoEventTypes> depends = new HashSet<NormeZoEventTypes>(onDependencies.length());

                        for (int x = 0; x < onDependencies.length(); x++) {
                            int ondType = onDependencies.optInt(x);
                            if (!NormeZoEventTypes.isValidType(ondType)) {
                                NormeZoLog.reportWarningWithCause(rule.toString(), new Throwable());
                                continue;
                            }
                            NormeZoEventTypes onEvent = NormeZoEventTypes.getById(ondType);
                            depends.add(onEvent);
                        }

                        // An entry whose ids all failed adds nothing, so its kind stays absent for
                        // that event.
                        if (!depends.isEmpty()) {
                            if (!dependencies.containsKey(event)) {
                                dependencies.put(event, new SparseArray<Set<NormeZoAdvancedListener.NormeZoEventTypes>>());
                            }
                            dependencies.get(event).put(ruleType, depends);
                        }
                    } catch (Throwable t) {
                        NormeZoLog.logErrorThrowable(t);
                    }
                }
            }
            // The JSON is dropped once it has been read, so it is parsed a single time.
            dependencyJson = null;
            // Every type without an entry gets kind 1 mapping to all types, itself included.
            // cleanupExpiredResults skips kind 1, so these defaults never block rules at startup.
            // clearDependents removes the type's own entry from a kind 1 set, so dispatching such
            // a type drops the rules of every other type.
            for (NormeZoAdvancedListener.NormeZoEventTypes ev : NormeZoEventTypes.values()) {
                if (!dependencies.containsKey(ev)) {
                    SparseArray<Set<NormeZoAdvancedListener.NormeZoEventTypes>> ruleSparse = new SparseArray<Set<NormeZoAdvancedListener.NormeZoEventTypes>>();
                    Set<NormeZoAdvancedListener.NormeZoEventTypes> deps = new HashSet<NormeZoAdvancedListener.NormeZoEventTypes>();

                    for (NormeZoAdvancedListener.NormeZoEventTypes ev1 : NormeZoEventTypes.values()) {
                        deps.add(ev1);
                    }
                    ruleSparse.put(1, deps);
                    dependencies.put(ev, ruleSparse);
                }
            }

        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }
    }

    /**
     * With empty rule JSON the method returns before touching eventRules, which stays null on a
     * first run, and run then exits at its hasRules check. Each rule must come back active from
     * EventRuleFactory and must have a non-empty "steps" array. Every step needs stepType,
     * stepLevel and id, and may carry params.
     */
    private void parseRules() {
        if (rulesJson == null || rulesJson.length() == 0) return;
        try {
            if (eventRules == null) {
                // Initial capacity 0 with concurrency level 2, meant for the worker and a second
                // caller thread.
                eventRules = new ConcurrentHashMap<NormeZoAdvancedListener.NormeZoEventTypes, List<EventRule>>(0, 0.75f, 2);
            } else {
                eventRules.clear();
            }

            int eventLen = rulesJson.length();

            for (int index = 0; index < eventLen; index++) {
                JSONObject json = rulesJson.getJSONObject(index);
                EventRule rule = EventRule.EventRuleFactory.fromJson(json);

                if (rule == null || !rule.isActive()) {
                    NormeZoLog.reportWarningWithCause(json == null ? "" : json.toString(), new Throwable());
                    continue;
                }

                boolean valid = true;

                if (json.isNull("steps")) {
                    valid = false;
                } else {
                    JSONArray conditions = json.getJSONArray("steps");
                    if (conditions == null || conditions.length() <= 0) {
                        valid = false;
                    } else {
                        int len = conditions.length();

                        List<BaseEvent> rules = new ArrayList<BaseEvent>(len);

                        for (int x = 0; x < len; x++) {
                            JSONObject condition = conditions.getJSONObject(x);
                            Map<Short, String> params = null;
                            if (!condition.isNull("params")) {
                                JSONArray jsonParams = condition.getJSONArray("params");
                                // A params map is built only for a non-empty array; otherwise the
                                // step constructors receive null.
                                if (condition != null && jsonParams.length() > 0) {
                                    params = new HashMap<Short, String>(jsonParams.length());
                                    int parLen = jsonParams.length();
                                    for (int j = 0; j < parLen; j++) {
                                        JSONObject param = jsonParams.getJSONObject(j);
                                        // A repeated paramType keeps the last value, since put
                                        // overwrites it.
                                        params.put((short) param.getInt("paramType"), param.optString("value"));
                                    }
                                }
                            }

                            int type = condition.getInt("stepType");

                            int level = condition.getInt("stepLevel");

                            long ruleID = condition.getLong("id");

                            BaseEvent ru = null;

                            // Types 6 and 7 share RequiredConfigRule and differ only by the
                            // boolean; 10, 11 and 17 are CustomEventData, and 15 and 16 share
                            // IdSetEventData. Any other type leaves ru null and invalidates the
                            // rule.
                            switch ((short) type) {
                                case 1:
                                    ru = new LongValueRule(ruleID, (short) type, level, params);
                                    break;
                                case 2:
                                    ru = new SyncIntervalRule(ruleID, (short) type, level, params);
                                    break;
                                case 3:
                                    ru = new TimeoutRule(ruleID, (short) type, level, params);
                                    break;
                                case 4:
                                    ru = new TtlRule(ruleID, (short) type, level, params);
                                    break;
                                case 5:
                                    ru = new RetryDelayRule(ruleID, (short) type, level, params);
                                    break;
                                case 6:
                                    ru = new RequiredConfigRule(ruleID, (short) type, level, params, contextRef, false);
                                    break;
                                case 7:
                                    ru = new RequiredConfigRule(ruleID, (short) type, level, params, contextRef, true);
                                    break;
                                case 8:
                                    ru = new RangeRule(ruleID, (short) type, level, params);
                                    break;
                                case 9:
                                    ru = new ConfigRule(ruleID, (short) type, level, params, contextRef);
                                    break;
                                case 10:
                                    ru = new CustomEventData(ruleID, (short) type, level, params, true);
                                    break;
                                case 11:
                                    ru = new CustomEventData(ruleID, (short) type, level, params, false);
                                    break;
                                case 12:
                                    ru = new LongValueEventData(ruleID, (short) type, level, params);
                                    break;
                                case 13:
                                    ru = new ExpiryRule(ruleID, (short) type, level, params);
                                    break;
                                case 14:
                                    ru = new ListRule(ruleID, (short) type, level, params);
                                    break;
                                case 15:
                                case 16:
                                    ru = new IdSetEventData(ruleID, (short) type, level, params);
                                    break;
                                case 17:
                                    ru = new CustomEventData(ruleID, (short) type, level, params);
                                    break;
                            }

                            // The first missing or invalid step drops the whole rule and stops
                            // reading its remaining steps.
                            if (ru == null || !ru.isValid()) {
                                valid = false;
                                NormeZoLog.reportWarning(condition.toString());
                                break;
                            } else {
                                rules.add(ru);
                            }
                        }

                        if (valid) {
                            // dispatchEvents only ever tests the step at index 0, so sorting by
                            // code fixes the order in which steps must pass.
                            Collections.sort(rules, this);
                            rule.setConditions(rules);
                        }
                    }
                }

                // Rules are grouped by event type in the order they appear in the JSON.
                if (valid) {
                    List<EventRule> byEvent = eventRules.get(rule.getEventType());
                    if (byEvent == null) {
                        byEvent = new ArrayList<EventRule>();
                        eventRules.put(rule.getEventType(), byEvent);
                    }
                    byEvent.add(rule);
                }
            }
        } catch (Throwable t1) {
            NormeZoLog.logErrorThrowable(t1);
        }
    }

    /**
     * Returns null, not an empty map, when there are no rules or no stored events; if two stored
     * events share a type, the last one loaded wins.
     */
    private Map<NormeZoAdvancedListener.NormeZoEventTypes, StoredEvent> getResultsByType() {
        Map<NormeZoAdvancedListener.NormeZoEventTypes, StoredEvent> results = null;
        if (eventRules != null && !eventRules.isEmpty()) {
            StoredEvent[] storedEvents = StoredEvent.loadAll();
            if (storedEvents != null && storedEvents.length > 0) {
                results = new HashMap<NormeZoAdvancedListener.NormeZoEventTypes, StoredEvent>(storedEvents.length);
                for (StoredEvent ev : storedEvents) {
                    results.put(ev.getEventType(), ev);
                }
            }
        }

        return results;
    }

    /**
     * Null steps sort first. Equal codes return 0, and because Collections.sort is stable such
     * steps keep their JSON order.
     */
    public int compareSteps(BaseEvent o1, BaseEvent o2) {
        if (o1 == null && o2 != null) return -1;
        if (o1 != null && o2 == null) return 1;
        if (o1 == null && o2 == null) return 0;

        if (o1.getCode() < o2.getCode()) return -1;

        if (o1.getCode() > o2.getCode()) return 1;

        return 0;
    }

    private boolean hasRules() {
        return eventRules != null && !eventRules.isEmpty();
    }

    /**
     * Empties the map without setting it to null, so hasRules turns false and the worker loop
     * ends.
     */
    private void clearRules() {
        if (eventRules != null) {
            NormeZoLog.enter();
            eventRules.clear();
        }
    }

    private void removeRulesFor(NormeZoAdvancedListener.NormeZoEventTypes type) {
        if (eventRules != null) {
            NormeZoLog.enter();
            eventRules.remove(type);
        }
    }

    /**
     * Each call makes a new thread and overwrites the reference to the previous one.
     */
    private void startThread() {
        workerThread = new Thread(this);
        workerThread.start();
    }

    private LifecycleRecord<Activity> getActivity() {
        return activityRef;
    }

    private void setActivityRef(LifecycleRecord<Activity> activityRef) {
        synchronized (activityLock) {
            this.activityRef = activityRef;
        }
    }

    private LifecycleRecord<NormeZoFragment> getFragment() {
        return fragmentRef;
    }

    private void setFragmentRef(LifecycleRecord<NormeZoFragment> fragmentRef) {
        synchronized (fragmentLock) {
            this.fragmentRef = fragmentRef;
        }
    }

    /**
     * Worker loop. It parses rules and dependencies, does one initial dispatch with no record,
     * then dispatches each queued record. Any exit, including an interrupt, releases all resources
     * in the finally block, unless a newer worker has already replaced this one.
     */
    @Override
    public void run() {
        try {
            // Background priority keeps parsing and rule checks from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Thread.interrupted clears the flag while testing it; these checks between stages let
            // stop end a run that is still parsing.
            if (Thread.interrupted()) return;

            parseRules();

            if (Thread.interrupted()) return;

            parseDependencies();

            // Results are loaded after parseRules because getResultsByType returns null while
            // there are no rules.
            Map<NormeZoAdvancedListener.NormeZoEventTypes, StoredEvent> results = getResultsByType();

            if (Thread.interrupted()) return;

            // Must follow parseDependencies, since blocking windows come from the dependency map;
            // this may remove rules, hence the hasRules check after it.
            cleanupExpiredResults(results);

            if (!hasRules()) {
                return;
            }

            if (Thread.interrupted()) return;

            // The executors exist only from here on; earlier returns leave them null for
            // releaseResources.
            scheduler = Executors.newSingleThreadScheduledExecutor();
            followUpScheduler = Executors.newSingleThreadScheduledExecutor();

            // Loaded once per worker and passed to every dispatch, so later changes to the stored
            // record are not seen until restart.
            EventLogRecord lastRate = EventLogRecord.loadLatest();

            // The first pass has no record, so only steps that read stored data or the current
            // activity can pass.
            dispatchEvents(results, null, lastRate);

            boolean exit = false;

            while (!exit) {
                try {
                    // While the manager is inactive the loop polls every five seconds without
                    // taking records, so records build up in the queue.
                    if (!NormeZoManager.getInstance().isActive()) {
                        Thread.sleep(5000);

                        if (Thread.interrupted()) {
                            return;
                        } else {
                            continue;
                        }
                    }

                    // Dispatches remove rules, so the loop ends once none are left, after giving
                    // follow-up tasks up to ten minutes to finish.
                    if (!hasRules()) {
                        exit = true;
                        if (followUpScheduler != null) {
                            followUpScheduler.shutdown();
                            followUpScheduler.awaitTermination(10, TimeUnit.MINUTES);
                        }
                        break;
                    }
                    // Blocks until a record arrives; an interrupt here throws, is rethrown by the
                    // catch below and ends the run.
                    Record<?> record = eventQueue.take();

                    if (Thread.interrupted()) {
                        return;
                    }

                    dispatchEvents(results, record, lastRate);

                    if (Thread.interrupted()) {
                        return;
                    }
                } catch (Throwable loopError) {
                    // only an interruption ends the loop, other failures are skipped
                    if (loopError instanceof InterruptedException) throw loopError;
                }
            }
        } catch (Throwable err) {
            // Interruption is the normal way to stop, so it is not logged.
            if (!(err instanceof InterruptedException)) NormeZoLog.logErrorThrowable(err);
        } finally {
            synchronized (this) {
                if (workerThread == Thread.currentThread()) releaseResources();
            }
        }
    }

    /**
     * Passes when there is no stored result, when its result is NONE or when its timestamp is 0.
     * Otherwise the step timeout must have elapsed since the result timestamp, or a flag 3 timer
     * is scheduled. The flags argument is the rule id, which becomes the key's event timestamp
     * part.
     */
    private boolean checkTimedStep(NormeZoAdvancedListener.NormeZoEventTypes eventType, long flags, TimeoutRule step, StoredEvent result) {
        boolean success = true;

        if (result != null && !NormeZoEventResult.NONE.equals(result.getResult()) && result.getTimestamp() != 0) {
            success = scheduleEventIfDue(eventType, flags, step.getTimestamp(), step.getTimeout(), result.getTimestamp(), (byte) 3);
        }

        return success;
    }

    /**
     * Counts one more than the stored sequence: a stored sequence of 4 gives 5, which passes for
     * any step value up to 5. With no stored record it fails, and dispatchEvents then drops the
     * rule for good.
     */
    private boolean checkCountStep(LongValueRule step, EventLogRecord lastRate) {
        if (lastRate == null) {
            return false;
        }

        long sequence = 1;

        if (lastRate.isValid() && lastRate.getSequence() != 0) {
            sequence += lastRate.getSequence();
        }

        return sequence >= step.getValue();
    }

    /**
     * An empty id set passes. DAY_OF_WEEK runs from 1 to 7 and goes through clampLevel before the
     * lookup.
     */
    private boolean checkWeekdayStep(IdSetEventData step) {
        boolean success = true;
        if (step.hasIds()) {
            Calendar c = Calendar.getInstance();
            int weekday = IdSetEventData.clampLevel(c.get(Calendar.DAY_OF_WEEK));

            success = step.getIds().contains(weekday);
        }

        return success;
    }

    /**
     * An empty id set passes; otherwise the current HOUR_OF_DAY (0 to 23, default time zone) must
     * be in the set, so at 14:30 the ids must contain 14.
     */
    private boolean checkHourStep(IdSetEventData step) {
        boolean success = true;
        if (step.hasIds()) {
            Calendar c = Calendar.getInstance();
            int weekday = c.get(Calendar.HOUR_OF_DAY);
            success = step.getIds().contains(weekday);
        }

        return success;
    }

    /**
     * Passes as soon as any one listed package is installed; an empty list fails.
     */
    private boolean checkInstalledStep(ListRule step) {
        boolean installed = false;
        Iterator<String> iterator = step.getValues().iterator();
        while (iterator.hasNext()) {
            if (SdkUtils.isPackageInstalled(contextRef.get(), iterator.next())) {
                installed = true;
                break;
            }
        }

        return installed;
    }

    /**
     * The start time comes from the session when the stored record is not valid, and from its row
     * id otherwise. A zero start fails; otherwise the interval must have elapsed from that start
     * under flag 1.
     */
    private boolean checkInstallStepLegacy(NormeZoEventTypes eventType, long eventTimestamp, SyncIntervalRule step, EventLogRecord lastRate) {
        if (lastRate == null) {
            return false;
        }

        long sessionStart = 0;

        if (!lastRate.isValid()) {
            SessionRecord session = NormeZoManager.getInstance().getSessionManager();
            if (session != null) {
                sessionStart = session.getSessionStart();
            }
        } else {
            sessionStart = lastRate.getRowId();
        }

        if (sessionStart == 0) {
            return false;
        }

        return scheduleEventIfDue(eventType, eventTimestamp, step.getTimestamp(), step.getInterval(), sessionStart, (byte) 1);
    }

    private boolean scheduleEventIfDue(NormeZoAdvancedListener.NormeZoEventTypes eventType, long eventTimestamp, long ruleTimestamp, long duration, long timestamp, byte flag) {
        return scheduleEventWithKey(eventType, eventTimestamp, ruleTimestamp, duration, timestamp, flag, null);
    }

    /**
     * Example: a timestamp 40000 ms ago with a duration of 60000 gives interval 40000, so a
     * one-shot timer is set for 20000 ms and the result is false. At 70000 ms it passes and
     * cancels the matching timers: only the exact key when one is given, or every key sharing the
     * prefix when it is null.
     */
    private boolean scheduleEventWithKey(NormeZoAdvancedListener.NormeZoEventTypes eventType, long eventTimestamp, long ruleTimestamp, long duration, long timestamp, byte flag, String key) {
        long interval = SdkUtils.now() - timestamp;

        boolean success = false;

        if (interval >= duration) {
            // the interval has passed, rule can match
            success = true;

            cancelMatchingTasks(eventType, flag, eventTimestamp, ruleTimestamp, key);

        } else {
            scheduleTask(eventType, duration - interval, flag, eventTimestamp, ruleTimestamp, key, false, 0);
        }

        return success;
    }

    /**
     * Does nothing while the manager is inactive. A timer whose key already exists is not added
     * again, so repeated dispatches of an unmet step keep a single timer. With glance set, the
     * timer repeats every duration ms after a first delay of start.
     */
    private void scheduleTask(NormeZoAdvancedListener.NormeZoEventTypes eventType, long duration, byte flag, long eventTimestamp, long ruleTimestamp, String key, boolean glance, long start) {
        if (!NormeZoManager.getInstance().isActive()) {
            return;
        }

        String taskKey = buildKey(flag, eventTimestamp, ruleTimestamp, key);

        synchronized (tasksLock) {
            if (pendingTasks == null) {
                pendingTasks = new HashMap<NormeZoAdvancedListener.NormeZoEventTypes, Set<PendingTask>>(0);
            }

            if (!pendingTasks.containsKey(eventType)) {
                pendingTasks.put(eventType, new HashSet<PendingTask>());
            }

            boolean exists = false;
            for (PendingTask existing : pendingTasks.get(eventType)) {
                if (existing.matchesKey(taskKey)) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                ScheduledFuture<?> future;
                if (glance) {
                    NormeZoLog.enter();
                    future = scheduler.scheduleAtFixedRate(new TimedTask(flag, eventTimestamp, ruleTimestamp, key), start, duration, TimeUnit.MILLISECONDS);
                } else {
                    NormeZoLog.enter();
                    future = scheduler.schedule(new TimedTask(flag, eventTimestamp, ruleTimestamp, key), duration, TimeUnit.MILLISECONDS);
                }

                PendingTask task = new PendingTask(taskKey, future);
                pendingTasks.get(eventType).add(task);
            }
        }
    }

    /**
     * A null key cancels by prefix, so every keyed variant for this flag and rule goes too.
     */
    private void cancelEvent(NormeZoAdvancedListener.NormeZoEventTypes eventType, byte flag, long eventTimestamp, long ruleTimestamp) {
        cancelMatchingTasks(eventType, flag, eventTimestamp, ruleTimestamp, null);
    }

    /**
     * With a null key, every task whose key begins with the built prefix is cancelled; with a key,
     * only the first exact match is cancelled. A type whose set ends up empty is removed from the
     * map.
     */
    private void cancelMatchingTasks(NormeZoAdvancedListener.NormeZoEventTypes eventType, byte flag, long eventTimestamp, long ruleTimestamp, String key) {
        synchronized (tasksLock) {
            if (pendingTasks != null && pendingTasks.containsKey(eventType)) {
                List<PendingTask> matching = new ArrayList<PendingTask>();
                String taskKey = buildKey(flag, eventTimestamp, ruleTimestamp, key);

                for (PendingTask task : pendingTasks.get(eventType)) {
                    if (key == null) {
                        if (task.startsWithKey(taskKey)) {
                            task.cancel();
                            matching.add(task);
                        }
                    } else if (task.matchesKey(taskKey)) {
                        task.cancel();
                        matching.add(task);
                        break;
                    }

                }

                if (matching != null && !matching.isEmpty()) {
                    NormeZoLog.enter();

                    pendingTasks.get(eventType).removeAll(matching);
                    if (pendingTasks.get(eventType) != null && pendingTasks.get(eventType).isEmpty()) {
                        pendingTasks.remove(eventType);
                    }
                }
            }
        }
    }

    /**
     * Zero timestamps and a null key are left out. Flag 10, event 42, rule 7 and key "a" give
     * "10#42#7#a#", and without the key "10#42#7#", which is a prefix of the first. A zero part
     * and a missing part produce the same key.
     */
    private String buildKey(byte flag, long eventTimestamp, long ruleTimestamp, String key) {
        StringBuilder taskKey = new StringBuilder().append(flag).append('#');
        if (eventTimestamp != 0) taskKey.append(eventTimestamp).append('#');
        if (ruleTimestamp != 0) taskKey.append(ruleTimestamp).append('#');
        if (key != null) taskKey.append(key).append('#');
        return taskKey.toString();
    }

    /**
     * Widens each event in the last ttl ms to [createdAt - start, createdAt + end]. A window
     * starting inside the previous one, as TimeWindow.contains decides, extends it. Example: ttl
     * 100000, start 0, end 15000, events at 10000 and 20000 give one window [10000, 35000], so
     * 25000 ms covers 25%, which passes when getKind is at most 25.
     */
    private boolean checkFrequencyStep(RangeRule step) {
        boolean success = false;

        long end = SdkUtils.now();
        long start = end - step.getTtl();

        TimedEvent[] events = TimedEvent.loadInRange(NormeZoManager.getInstance().getSessionKey(), start, end);
        if (events == null || events.length == 0) return success;

        // merge the windows around each event, then compare the covered share of the ttl
        List<TimedEvent.TimeWindow> windows = new ArrayList<TimedEvent.TimeWindow>();

        TimedEvent.TimeWindow lastWindow = null;
        for (TimedEvent ev : events) {
            long ruleStart = ev.createdAt - step.getStart();
            long ruleEnd = ev.createdAt + step.getEnd();

            // The first event opens a window; the check below then finds its own start inside it
            // and sets the same end again.
            if (lastWindow == null) {
                lastWindow = new TimedEvent.TimeWindow(ruleStart, ruleEnd);
                windows.add(lastWindow);
            }

            if (lastWindow.contains(ruleStart)) {
                lastWindow.setEnd(ruleEnd);
            } else {
                lastWindow = new TimedEvent.TimeWindow(ruleStart, ruleEnd);
                windows.add(lastWindow);
            }
        }

        if (windows != null && !windows.isEmpty()) {
            double millis = 0;
            for (TimedEvent.TimeWindow win : windows) {
                millis += win.getEnd() - win.getStart();
            }

            double match = (millis / step.getTtl()) * 100;

            success = match >= step.getKind();
        }

        return success;
    }

    /**
     * The && binds before the ||, so the step passes on a type 5 record whose payload equals the
     * config, or on a stored entry for that config in the current session.
     */
    private boolean checkInstallStep(ConfigRule step, long timestamp, Record<?> r) {
        return r != null && r.getRecordType() == 5 && step.getConfig().equals(r.getPayload()) || EntryRecord.exists(NormeZoManager.getInstance().getSessionKey(), step.getConfig());
    }

    /**
     * Like checkInstallStepLegacy, but a valid stored record gives its last rate time, and the
     * expiry must pass under flag 2.
     */
    private boolean checkDurationStep(NormeZoAdvancedListener.NormeZoEventTypes eventType, ExpiryRule step, long timestamp, EventLogRecord lastRate) {
        if (lastRate == null) {
            return false;
        }

        long sessionStart = 0;

        if (!lastRate.isValid()) {
            SessionRecord session = NormeZoManager.getInstance().getSessionManager();
            if (session != null) {
                sessionStart = session.getSessionStart();
            }
        } else {
            sessionStart = lastRate.getLastRateTime();
        }

        if (sessionStart == 0) {
            return false;
        }

        return scheduleEventIfDue(eventType, timestamp, step.getTimestamp(), step.getExpiry(), sessionStart, (byte) 2);
    }

    /**
     * The delay must have elapsed since the session start under flag 4; with no session the step
     * fails.
     */
    private boolean checkSessionStep(NormeZoAdvancedListener.NormeZoEventTypes eventType, RetryDelayRule step, long timestamp) {
        SessionRecord session = NormeZoManager.getInstance().getSessionManager();

        if (session == null) {
            return false;
        }

        return scheduleEventIfDue(eventType, timestamp, step.getTimestamp(), step.getDelay(), session.getSessionStart(), (byte) 4);
    }

    /**
     * The record decides the path: type 6 with payload 2 measures a finished press, type 6 with
     * payload 1 starts a timer from its first-seen time, and type 7 passes at once. Any other
     * record or none reads the stored key events.
     */
    private boolean checkSequenceStep(NormeZoAdvancedListener.NormeZoEventTypes eventType, LongValueEventData step, long timestamp, Record<Byte> r) {
        boolean success = false;

        if (r != null && r.getRecordType() == 6 && r.getPayload().byteValue() == 2) {

            KeyboardEvent[] events = KeyboardEvent.queryByKey(NormeZoManager.getInstance().getSessionKey());

            if (events != null && events.length != 0 && r instanceof KeyboardEvent) {

                KeyboardEvent lastKey = (KeyboardEvent) r;
                // Only the newest stored event from the same source counts; the loop stops after
                // it, and the press passes when the gap from a status 1 event just before it is at
                // least the step value.
                for (int x = events.length - 1; x >= 0; x--) {
                    KeyboardEvent key = events[x];
                    if (!key.source.equals(lastKey.source)) continue;

                    if (x - 1 >= 0 && events[x - 1].status == 1) {
                        long duration = lastKey.createdAt - events[x - 1].createdAt;

                        if (duration >= step.getValue()) {
                            success = true;
                        } else {
                            success = false;
                        }
                    }

                    break;
                }

                // Flag 7 timers for this rule are cancelled whether or not the press was long
                // enough.
                cancelEvent(eventType, (byte) 7, timestamp, step.getTimestamp());
                return success;
            }

        } else if (r != null && r.getRecordType() == 6 && r.getPayload().byteValue() == 1) {
            success = scheduleEventIfDue(eventType, timestamp, step.getTimestamp(), step.getValue(), r.getFirstSeen(), (byte) 7);

        } else if (r != null && r.getRecordType() == 7) {
            success = true;

            cancelEvent(eventType, (byte) 7, timestamp, step.getTimestamp());

        } else {
            KeyboardEvent[] events = KeyboardEvent.queryByKey(NormeZoManager.getInstance().getSessionKey());

            if (events != null && events.length != 0) {

                // When the newest stored event has status 1, the wait is timed from its createdAt.
                // Otherwise the scan looks back for a status 2 event right after a status 1 one:
                // status 1 at 1000 and status 2 at 3500 give 2500, which passes a value of 2000.
                if (events[events.length - 1].status != 1) {
                    // look back for a key press long enough between a down and an up
                    for (int x = events.length - 1; x > 0; x--) {
                        KeyboardEvent key = events[x];
                        if (key.status == 2 && x - 1 >= 0 && events[x - 1].status == 1
                                && key.createdAt - events[x - 1].createdAt >= step.getValue()) {
                            success = true;
                            break;
                        }
                    }

                } else {
                    success = scheduleEventIfDue(eventType, timestamp, step.getTimestamp(), step.getValue(), events[events.length - 1].createdAt, (byte) 7);
                }

                if (success) {
                    cancelMatchingTasks(eventType, (byte) 7, timestamp, step.getTimestamp(), null);
                }
            }
        }

        return success;
    }

    /**
     * The record decides the path: type 5, type 9, type 10, or anything else including null. A
     * null config matches any key2. Types 5 and 9 also go through matchesTarget, and the required
     * variant consults stored entries through EntryRecord. Any success cancels every flag 10 timer
     * for this rule at the end.
     */
    private boolean checkOccurrenceStep(NormeZoAdvancedListener.NormeZoEventTypes eventType, RequiredConfigRule step, long timestamp, Record<AppContext> r) {
        boolean success = false;
        if (r != null && r.getRecordType() == 5) {
            QueueItem item = (QueueItem) r;
            if (step.getConfig() != null) {
                success = item.getKey2().equals(step.getConfig()) ? true : false;
            } else {
                success = true;
            }

            if (success) {
                success = matchesTarget(step, success, item.getSource());
            }

            if (success) {
                if (step.isRequired()) {
                    success = EntryRecord.isExpired(NormeZoManager.getInstance().getSessionKey(), step.getTtl(), step.getConfig());
                    if (!success) {
                        // Not expired yet, so a flag 10 timer keyed by the record key waits out
                        // the ttl from when the record was first seen.
                        success = scheduleEventWithKey(eventType, timestamp, step.getTimestamp(), step.getTtl(), r.getFirstSeen(), (byte) 10, r.getKey());
                    }
                } else {
                    success = scheduleEventWithKey(eventType, timestamp, step.getTimestamp(), step.getTtl(), r.getFirstSeen(), (byte) 10, r.getKey());
                }
            }
        } else if (r != null && r.getRecordType() == 9) {
            QueueItem item = (QueueItem) r;
            // Passes only when the span from first seen to the delay value is at least the ttl;
            // the keyed flag 10 timer for this record is cancelled either way.
            long duration = item.getDelay() - item.getFirstSeen();

            if (duration >= step.getTtl()) {
                if (step.getConfig() != null) {
                    success = item.getKey2().equals(step.getConfig()) ? true : false;
                } else {
                    success = true;
                }
            }

            if (success) {
                success = matchesTarget(step, success, item.getSource());
            }

            if (!success) {
                if (step.isRequired()) {
                    success = EntryRecord.isExpired(NormeZoManager.getInstance().getSessionKey(), step.getTtl(), step.getConfig());
                }
            }

            cancelMatchingTasks(eventType, (byte) 10, timestamp, step.getTimestamp(), r.getKey());
        } else if (r != null && r.getRecordType() == 10) {
            // A type 10 record: the non-required step passes outright, and the required one passes
            // only once the stored entry has expired; either success cancels the flag 10 timers.
            if (step.isRequired()) {
                success = EntryRecord.isExpired(NormeZoManager.getInstance().getSessionKey(), step.getTtl(), step.getConfig());
                if (success) {
                    cancelEvent(eventType, (byte) 10, timestamp, step.getTimestamp());
                }
            } else {
                success = true;
                cancelEvent(eventType, (byte) 10, timestamp, step.getTimestamp());
            }
        } else {
            if (step.isRequired()) {
                success = EntryRecord.isExpiredCached(NormeZoManager.getInstance().getSessionKey(), step.getTtl(), step.getConfig(), step.isFlagged());

                if (success) {
                    cancelEvent(eventType, (byte) 12, timestamp, step.getTimestamp());

                } else {
					/*
					 * Predicate not ok, if occurrence key is present,
					 * start a periodic lookup
					 */

                    if (EntryRecord.exists(NormeZoManager.getInstance().getSessionKey(), step.getConfig())) {
                        // Example: a ttl of 60000 gives a first check after 45000 ms and then one
                        // every 15000 ms under flag 12; the key has no extra part, so a rule gets
                        // one periodic timer.
                        long start = (step.getTtl() * 3L) / 4L;
                        scheduleTask(eventType, 15000L, (byte) 12, timestamp, step.getTimestamp(), null, true, start);
                    }
                }
            } else {
                success = EntryRecord.hasPendingEntries(NormeZoManager.getInstance().getSessionKey(), Long.valueOf(step.getTtl()), step.isFlagged()) ? true : false;

				/*
				 * If entries are not present, check whether the current
				 * fragment or activity can satisfy the occurrence
				 */

                synchronized (activityLock) {
                    if (!success && getActivity() != null) {
                        synchronized (fragmentLock) {
                            if (getFragment() != null) {
                                // The fragment path does not call matchesTarget; only the activity
                                // path does.
                                success = scheduleEventWithKey(eventType, timestamp, step.getTimestamp(), step.getTtl(), getFragment().getTimestamp(), (byte) 10, getFragment().getKey());
                            } else if (matchesTarget(step, true, getActivity())) {
                                success = scheduleEventWithKey(eventType, timestamp, step.getTimestamp(), step.getTtl(), getActivity().getTimestamp(), (byte) 10, getActivity().getKey());
                            }
                        }
                    }
                }
            }
        }

        if (success) {
            cancelMatchingTasks(eventType, (byte) 10, timestamp, step.getTimestamp(), null);
        }

        return success;
    }

    /**
     * Flagged steps keep the incoming value. Otherwise, for a target that is not the current
     * fragment, the result becomes false when the current fragment's alternate key matches it or
     * when its info is already stored for the session.
     */
    private boolean matchesTarget(RequiredConfigRule step, boolean success, LifecycleRecord<?> target) {
        if (!step.isFlagged() && (getFragment() == null || !getFragment().equals(target))) {
            boolean altMatch = getFragment() != null && getFragment().matchesAltKey(target);

            if (altMatch || EntryRecord.contains(NormeZoManager.getInstance().getSessionKey(), target.getInfo())) {
                success = false;
            }
        }

        return success;
    }

    /**
     * Passes on a type 8 record whose name equals the label and whose result equals the step's
     * result, when the step sets one. Otherwise the stored session events are searched through
     * hasEvent.
     */
    private boolean checkSimpleStep(CustomEventData step, long timestamp, Record<?> r) {
        CustomEventRecord rec = null;

        if (r != null && r.getRecordType() == 8) {
            rec = (CustomEventRecord) r;
        }

        boolean success = rec != null && step.isEnabled() && (rec.getEventName().equals(step.getLabel())) && (step.getCustomResult() == null || step.getCustomResult() != null && rec.getResult().equals(step.getCustomResult()));

        return success ? success : CustomEventRecord.hasEvent(NormeZoManager.getInstance().getSessionKey(), step);
    }

    /**
     * Matches only on the result, without checking the event name against a label.
     */
    @Deprecated
    private boolean checkSimpleStepLegacy(CustomEventData step, long timestamp, Record<?> r) {
        CustomEventRecord rec = null;

        if (r != null && r.getRecordType() == 8) {
            rec = (CustomEventRecord) r;
        }

        boolean success = rec != null && step.isEnabled() && (rec.getResult().equals(step.getCustomResult()));

        return success ? success : CustomEventRecord.hasEventResult(step.isEnabled(), NormeZoManager.getInstance().getSessionKey(), step.getCustomResult());
    }

    /**
     * Types listed in getOccuredEventTypes are treated as disabled and never get a follow-up.
     */
    private boolean isTypeDisabled(NormeZoAdvancedListener.NormeZoEventTypes type) {
        return NormeZo.getConf().getOccuredEventTypes() != null &&
                NormeZo.getConf().getOccuredEventTypes().contains(type);
    }

    /**
     * Checks every rule's first step and consumes steps while they pass. The first rule whose
     * chain empties ends the scan and is handed to followUpScheduler. Rules marked invalid are
     * removed unless the scan stopped on a completed rule.
     */
    private void dispatchEvents(Map<NormeZoAdvancedListener.NormeZoEventTypes, StoredEvent> results, Record r, EventLogRecord lastRate) {
        if (!NormeZoManager.getInstance().isActive()) return;

        // Rules and timers of every type listed in getOccuredEventTypes are dropped on each
        // dispatch.
        if (NormeZo.getConf().getOccuredEventTypes() != null) {
            for (NormeZoAdvancedListener.NormeZoEventTypes ev : NormeZo.getConf().getOccuredEventTypes()) {
                NormeZoLog.enter();
                cancelTasksFor(ev);
                removeRulesFor(ev);
            }
        }

        boolean dispatched = false;

        EventRule followUpRule = null;

        // A ConcurrentHashMap keySet iterates weakly consistently, so the removals made during
        // this loop do not throw.
        for (NormeZoAdvancedListener.NormeZoEventTypes eventType : eventRules.keySet()) {
            StoredEvent result = results != null ? results.get(eventType) : null;
            List<EventRule> invalid = new ArrayList<EventRule>();

            // A record's last-seen value carries a rule id; when it is non-zero only that rule is
            // checked for each type.
            long dispatchOnly = r != null && r.getLastSeen() != 0 ? r.getLastSeen() : 0;

            for (EventRule rule : eventRules.get(eventType)) {

                if (dispatchOnly != 0 && dispatchOnly != rule.getId()) {
                    continue;
                }

                // A rule whose chain emptied earlier without a follow-up is skipped here.
                if (!rule.hasConditions()) {
                    continue;
                }

                boolean done = false;
                // A passing step is removed and the next one is tested in the same pass; the first
                // failing step ends the loop and stays at index 0 for later records.
                while (!done) {
                    BaseEvent step = rule.getConditions().get(0);

                    // For a record aimed at this rule, its first-seen value must equal the current
                    // step's timestamp, or checking stops.
                    if (r != null && r.getFirstSeen() != 0 && r.getFirstSeen() != step.getTimestamp() && dispatchOnly != 0 && dispatchOnly == rule.getId()) {
                        break;
                    }

                    boolean success;
                    // Types 1, 4, 14 and unknown types mark the rule invalid when they fail, which
                    // removes it for good; the other types simply wait for a later record or
                    // timer.
                    switch (step.getType()) {
                        case 1:
                            success = checkCountStep((LongValueRule) step, lastRate);
                            if (!success) invalid.add(rule);
                            break;
                        case 2:
                            success = checkInstallStepLegacy(eventType, rule.getId(), (SyncIntervalRule) step, lastRate);
                            break;
                        case 3:
                            success = checkTimedStep(eventType, rule.getId(), (TimeoutRule) step, result);
                            break;
                        case 4:
                            success = checkPostponeStep(result, (TtlRule) step);
                            if (!success) invalid.add(rule);
                            break;
                        case 5:
                            success = checkSessionStep(eventType, (RetryDelayRule) step, rule.getId());
                            break;
                        case 6:
                            success = checkOccurrenceStep(eventType, (RequiredConfigRule) step, rule.getId(), r);
                            break;
                        case 7:
                            success = checkOccurrenceStep(eventType, (RequiredConfigRule) step, rule.getId(), r);
                            break;
                        case 8:
                            success = checkFrequencyStep((RangeRule) step);
                            break;
                        case 9:
                            success = checkInstallStep((ConfigRule) step, rule.getId(), r);
                            break;
                        case 10:
                            success = checkSimpleStepLegacy((CustomEventData) step, rule.getId(), r);
                            break;
                        case 11:
                            success = checkSimpleStepLegacy((CustomEventData) step, rule.getId(), r);
                            break;
                        case 12:
                            success = checkSequenceStep(eventType, (LongValueEventData) step, rule.getId(), r);
                            break;
                        case 13:
                            success = checkDurationStep(eventType, (ExpiryRule) step, rule.getId(), lastRate);
                            break;
                        case 14:
                            success = checkInstalledStep((ListRule) step);
                            if (!success) invalid.add(rule);
                            break;
                        case 15:
                            success = checkHourStep((IdSetEventData) step);
                            break;
                        case 16:
                            success = checkWeekdayStep((IdSetEventData) step);
                            break;
                        case 17:
                            success = checkSimpleStep((CustomEventData) step, rule.getId(), r);
                            break;
                        default:
                            success = false;
                            invalid.add(rule);
                            break;
                    }

					/*
					 * Check if event has activity data
					 * and if the activity is active
					 */
                    synchronized (activityLock) {
                        // Without an active activity no step passes. On a rule's last step the
                        // activity info must also match the rule.
                        if (success && (getActivity() == null || !getActivity().isActive() ||
                                (rule.getConditions().size() == 1 && !rule.matches(getActivity().getInfo())))) {
                            success = false;
                        }
                    }

                    // The active state is checked again because a check above may have taken time.
                    if (success && NormeZoManager.getInstance().isActive()) {
                        rule.getConditions().remove(0);
                        if (!rule.hasConditions()) {
                            dispatched = true;
                            done = true;
                        }
                        // Once the record aimed at this rule has been used, r becomes null, so
                        // later steps and rules follow the no-record paths.
                        if (r != null && r.getLastSeen() != 0 && r.getLastSeen() == rule.getId()) {
                            r = null;
                        }
                        continue;
                    }

                    done = true;
                }

                // Only one rule completes per dispatch; this break and the one below leave both
                // loops.
                if (dispatched) {
                    followUpRule = rule;
                    break;
                }
            }

            if (dispatched && followUpRule != null) {
                break;
            }

            if (!invalid.isEmpty() && eventRules.containsKey(eventType)) {
                eventRules.get(eventType).removeAll(invalid);
                if (eventRules.get(eventType).isEmpty()) {
                    eventRules.remove(eventType);
                }
            }
        }

        // A follow-up needs the type enabled, the manager active and an activity present. All
        // rules of the type are removed, the dispatch task runs after getTimeToActivate seconds
        // with the current activity and fragment, then the type's timers and its dependents are
        // cleared. When a condition fails, the rule stays with an empty chain.
        if (dispatched && followUpRule != null && !isTypeDisabled(followUpRule.getEventType()) && NormeZoManager.getInstance().isActive() && getActivity() != null) {
            try {
                eventRules.remove(followUpRule.getEventType());

                followUpScheduler.schedule(new EventDispatchTask(getActivity(), getFragment(), followUpRule), followUpRule.getTimeToActivate(), TimeUnit.SECONDS);

                cancelTasksFor(followUpRule.getEventType());
                clearDependents(followUpRule);
            } catch (Throwable throwable) {
                NormeZoLog.logErrorThrowable(throwable);
            }
        }
    }

    /**
     * For each stored result, every kind other than -1 and 1 blocks its listed types while the
     * result timestamp plus the kind's window is still at or after now. Example: kind 2 with a
     * result stored one hour ago expires 23 hours from now, so rules of every type in that set,
     * possibly the result's own type, are removed.
     */
    private void cleanupExpiredResults(Map<NormeZoAdvancedListener.NormeZoEventTypes, StoredEvent> results) {
        if (results == null || results.isEmpty()) return;

        Set<NormeZoAdvancedListener.NormeZoEventTypes> removeTypes = new HashSet<NormeZoAdvancedListener.NormeZoEventTypes>();

        for (NormeZoAdvancedListener.NormeZoEventTypes ev : results.keySet()) {
            if (dependencies != null && dependencies.containsKey(ev)) {
                NormeZoLog.enter();

                SparseArray<Set<NormeZoAdvancedListener.NormeZoEventTypes>> depRules = dependencies.get(ev);
                for (int i = 0; i < depRules.size(); i++) {
                    int rule = depRules.keyAt(i);
                    if (rule == -1 || rule == 1) continue;

                    long duration;

                    // blocking window per rule: 1, 2, 3, 7, 14 or 30 days
                    if (rule == 6) {
                        duration = 1209600000L;
                    } else if (rule == 2) {
                        duration = 86400000L;
                    } else if (rule == 7) {
                        duration = 2592000000L;
                    } else if (rule == 3) {
                        duration = 172800000L;
                    } else if (rule == 4) {
                        duration = 259200000L;
                    } else if (rule == 5) {
                        duration = 604800000L;
                    } else {
                        duration = -1;
                    }

                    if (duration == -1) {
                        NormeZoLog.logErrorThrowable(new Throwable());
                        continue;
                    }

                    long expiryDate = results.get(ev).getTimestamp() + duration;
                    long now = SdkUtils.now();

                    if (expiryDate >= now) {
                        removeTypes.addAll(depRules.valueAt(i));
                    }
                }
            }
        }

        if (!removeTypes.isEmpty()) {
            for (NormeZoAdvancedListener.NormeZoEventTypes ev : removeTypes) {
                removeRulesFor(ev);
            }
        }
    }

    /**
     * With no dependency map, no entry for the type or an empty entry, every rule is cleared. Kind
     * -1 selects every type not listed and not the rule's own; any other kind selects its listed
     * types without the own type. Example: kind -1 listing {A} for type T cancels the timers and
     * rules of every type except T and A.
     */
    private void clearDependents(EventRule rule) {
        boolean cleanAll = dependencies == null || dependencies.size() == 0;

        if (!cleanAll) {
            if (dependencies.containsKey(rule.getEventType())) {
                SparseArray<Set<NormeZoAdvancedListener.NormeZoEventTypes>> depRules = dependencies.get(rule.getEventType());

                if (depRules == null || depRules.size() == 0) {
                    cleanAll = true;
                } else {
                    Set<NormeZoAdvancedListener.NormeZoEventTypes> dependentTypes = new HashSet<NormeZoAdvancedListener.NormeZoEventTypes>();
                    for (int keyIndex = 0; keyIndex < depRules.size(); keyIndex++) {
                        int ruleType = depRules.keyAt(keyIndex);
                        Set<NormeZoAdvancedListener.NormeZoEventTypes> onEventTypes = depRules.valueAt(keyIndex);

                        if (ruleType == -1) {
							/*
							 * Add all types not listed in the rule
							 */
                            for (NormeZoAdvancedListener.NormeZoEventTypes type : NormeZoEventTypes.values()) {
                                if (!type.equals(rule.getEventType()) && !onEventTypes.contains(type)) {
                                    dependentTypes.add(type);
                                }
                            }
                        } else {
                            dependentTypes.addAll(onEventTypes);
                            dependentTypes.remove(rule.getEventType());
                        }
                    }

                    if (!dependentTypes.isEmpty()) {
                        for (NormeZoAdvancedListener.NormeZoEventTypes type : dependentTypes) {
                            cancelTasksFor(type);
                            removeRulesFor(type);
                        }
                    }
                }
            } else {
                cleanAll = true;
            }
        }


        if (cleanAll) {
            clearRules();
        }

    }

    /**
     * No stored result, or NONE, passes. POSTPONED and DISMISSED_BY_BACK_BUTTON pass once now
     * minus getDuration reaches the ttl, and the latter fails whenever the step is disabled. Any
     * other result fails, so dispatchEvents removes the rule.
     */
    private boolean checkPostponeStep(StoredEvent result, TtlRule step) {
        boolean success = true;

        if (result != null && !NormeZoEventResult.NONE.equals(result.getResult())) {
            success = false;
            if (NormeZoEventResult.POSTPONED.equals(result.getResult())) {
                long interval = SdkUtils.now() - result.getDuration();

                if (interval >= step.getTtl()) {
                    success = true;
                }
            } else if (NormeZoEventResult.DISMISSED_BY_BACK_BUTTON.equals(result.getResult())) {
                if (!step.isEnabled()) {
                    return false;
                }

                long interval = SdkUtils.now() - result.getDuration();
                if (interval >= step.getTtl()) {
                    success = true;
                } else {
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Pairs a timer key with its future; equality and hash use only the key, so a HashSet holds at
     * most one task per key.
     */
    private static class PendingTask {
        private Future<?> future;
        private String key;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PendingTask other = (PendingTask) obj;
            if (key == null) {
                if (other.key != null)
                    return false;
            } else if (!key.equals(other.key))
                return false;
            return true;
        }

        PendingTask(String key, Future<?> future) {
            this.future = future;
            this.key = key;
        }

        boolean matchesKey(String key) {
            return this.key.equals(key);
        }

        /**
         * Used for null-key cancellation, where the built key is a prefix of every keyed variant.
         */
        boolean startsWithKey(String key) {
            return this.key.startsWith(key);
        }

        /**
         * cancel(true) also interrupts the task when it is already running.
         */
        void cancel() {
            if (future != null) {
                future.cancel(true);
            }
        }
    }

}
