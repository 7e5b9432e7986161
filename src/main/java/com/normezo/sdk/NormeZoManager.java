/*
 * Tracks the host app's activities and fragments, runs analytics sessions, and keeps the
 * rule-driven event scheduler supplied with server rules. A single shared instance must first pass
 * initialize(); every later call checks the initialized and initFailed flags and only logs and
 * returns when they are not right. Each registered activity or fragment gets an EntryRecord keyed
 * by SdkUtils.describe. Lifecycle entries go to the EventFlusher upload queue, and current records
 * go to the EventScheduler. The number of registered activities decides when a session starts and
 * stops. While a session is starting, a task polls every 60 s for rules and caches each JSON
 * section by a byte kind, falling back to that cache when the request fails. Two single-thread
 * executors share the work: taskExecutor runs persistence jobs in submission order, and
 * scheduledExecutor runs network tasks and polling.
 */
package com.normezo.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoAnnotations.NormeZoDontCollectAnalyticsOnListener;
import com.normezo.sdk.NormeZoAnnotations.NormeZoDontInvokeEventsForListener;
import com.normezo.sdk.NormeZoConfiguration.NormeZoPageConf;
import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventResult;
import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventType;

final class NormeZoManager {
	/**
	 * Set from the context during initialize and read by createEventIntent to target an activity
	 * in the host package; it stays null until initialize gets past its key checks.
	 */
	static String packageName = null;
	/**
	 * Monitor guarding activityRecord and fragmentRecord; it is created in initialize, so those
	 * accessors must not run before it.
	 */
	private Object recordLock;
	private EventFlusher eventQueue;
	private String authKey;
	private String apiKey;
	/**
	 * Number of registered activities; fragments never change it. It moves from 0 to 1 to start a
	 * session and back to 0 to stop it.
	 */
	private int registeredCount;
	/**
	 * Holds both activity and fragment entries, keyed by their describe string.
	 */
	private Map<String, EntryRecord> registrations;
	private LifecycleRecord<Activity> activityRecord;
	private LifecycleRecord<NormeZoFragment> fragmentRecord;
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static NormeZoManager ref = new NormeZoManager();
	/**
	 * True from the first activity registration until stopSession; volatile because isActive may
	 * be read off the main thread.
	 */
	private volatile boolean active;
	/**
	 * When set, and a later startSession does not begin a new session, the existing scheduler is
	 * restarted instead of re-polling.
	 */
	private volatile boolean notifyPending;
	private EventScheduler rulesProcessor;
	private NormeZoConfiguration configuration;
	private SessionRecord sessionManager;
	/**
	 * idleTask releases the scheduler ten minutes after a session stops. pollingTask is the 60 s
	 * rules fetch loop.
	 */
	private Future<Runnable> idleTask, pollingTask;
	/**
	 * The pending NetworkTask, replaced through cancelReport so that at most one is tracked at a
	 * time.
	 */
	private Future<NetworkTask> reportFuture;
	private WeakReference<Context> contextRef;
	private ScheduledThreadPoolExecutor scheduledExecutor, taskExecutor;
	/**
	 * initFailed is set only when setup throws. After that, most entry points refuse to run even
	 * though initialized may already be true.
	 */
	private boolean initFailed = false;
	private boolean initialized = false;
	/**
	 * Guards lazy creation of configuration and the parsing of page configs into it.
	 */
	private Object configLock = new Object();

	static NormeZoManager getInstance() {
		return ref;
	}

	/**
	 * Validates the keys, the context and the manifest permissions, then builds the executors, the
	 * maps, the session record and the queue. Each validation failure returns before either flag
	 * changes, so init can be called again with corrected input. Once initialized is true, a
	 * second call is refused. Any Throwable during setup marks initFailed, which blocks most other
	 * calls. getConfiguration runs last because it returns null unless initialized is already true
	 * and initFailed is false.
	 */
	void initialize(String apiKey, String authKey,
			WeakReference<Context> releaserView, String appName) {
		try {
			if (initialized) {
				NormeZoLog
						.logError("The service is already initialized, no need to initialize twice");
				return;
			}
			if (apiKey == null || apiKey.length() == 0) {
				NormeZoLog.logError("NormeZo - Please use valid API KEY");
				return;
			}
			if (authKey == null || authKey.length() == 0) {
				NormeZoLog.logError("NormeZo - Please use valid AUTH KEY");
				return;
			}

			if (releaserView == null) {
				NormeZoLog
						.logError("NormeZo - Please use not null application context");
				return;
			}

			// The package name is needed both for the permission checks below and for
			// createEventIntent.
			packageName = releaserView.get().getPackageName();
			// Internet permission
			
			int suc = releaserView.get().getPackageManager().checkPermission(Manifest.permission.INTERNET, packageName);
			if (suc== PackageManager.PERMISSION_DENIED) {
				NormeZoLog.logError("Please add the required permission in your manifest file. Missing Permission is " + Manifest.permission.INTERNET);
				return;
			}

			// Network state
			suc = releaserView.get().getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, packageName);
			if (suc== PackageManager.PERMISSION_DENIED) {
				NormeZoLog.logError("Please add the required permission in your manifest file. Missing Permission is " + Manifest.permission.ACCESS_NETWORK_STATE);
				return;
			}

			// Flags are set before the rest of setup, so a failure after this point leaves
			// initialized true and initFailed true.
			initialized = true;
			initFailed = false;
			// Keeps the application context rather than the caller's, so no activity is held
			// through this reference.
			this.contextRef = new WeakReference<Context>(releaserView.get()
					.getApplicationContext());

			taskExecutor = new ScheduledThreadPoolExecutor(1);
			scheduledExecutor = new ScheduledThreadPoolExecutor(1);
			registrations = new HashMap<String, EntryRecord>(2);
			registeredCount = 0;
			sessionManager = new SessionRecord();
			this.apiKey = apiKey;
			this.authKey = authKey;
			this.rulesProcessor = null;
			this.idleTask = null;
			DatabaseManager.initialize(contextRef);
			eventQueue = new EventFlusher();
			recordLock = new Object();
			active = false;
			getConfiguration().setAppName(appName);
		} catch (Throwable eb) {
			this.initFailed = true;
			NormeZoLog.logErrorWithCause(
					"Failed to initialize Tap Reason sdk", eb);
		}
	}

	/**
	 * A second registration of the same activity, meaning the same describe key, returns without
	 * changes. startSession runs before registeredCount is incremented; it returns early when the
	 * count is above zero, so only the first activity of a run starts a session. Activities
	 * annotated to skip analytics still become the current activity record, but they get no window
	 * hooks and no upload entry.
	 */
	void registerActivity(Activity listener) {
		try {
			if (initFailed) {
				NormeZoLog
						.logError("Error occured while performing the NormeZo.init() method. Please fix them before proceeding");
				return;
			}
			if (listener == null) {
				NormeZoLog.logError("NormeZo - Please use not null Activity");
				return;
			}
			if (!initialized) {
				NormeZoLog
						.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to register NormeZo for "
								+ listener.getClass().getName());
				return;
			}

			String description = SdkUtils.describe((Object) listener);
			EntryRecord registration = registrations.get(description);
			if (registration != null) {
				return;
			}

			// elected is false only when the class carries NormeZoDontInvokeEventsForListener.
			boolean elected = shouldInvokeEvents(listener);
			long lastLaunch = SdkUtils.now();

			this.setActivityRecord(new LifecycleRecord<Activity>(listener,
					elected, lastLaunch, description));

			this.active = true;
			startSession();
			registeredCount++;
			// Entry type 3 marks a floating-window activity and 1 any other; fragments use 2.
			int type = listener.getWindow().isFloating() ? 3
					: 1;
			registration = new EntryRecord(this.getActivityRecord().getInfo(),
					(byte) type, description);
			registrations.put(description, registration);
			boolean trace = shouldCollectAnalytics(listener);
			// The entry takes analytics only when neither opt-out annotation is present.
			registration.update(lastLaunch, listener.getResources()
					.getConfiguration().orientation, trace && elected);
			if (getRulesProcessor() != null) {
				getRulesProcessor().setActivity(this.getActivityRecord());
			}
			if (trace) {
				WindowCallbackWrapper observer;
				this.enqueueEvent(new EntryBinder(registration,
						(byte) 8));
				// The window callback wrapper is chosen by API level: below 11, exactly 11, or 12
				// and up. It is saved as the secondary releaser so unregisterActivity can release
				// it.
				if (Build.VERSION.SDK_INT < 11) {
					observer = new WindowCallbackWrapper(this
							.getActivityRecord().getInfo(), listener);
				}
				else if (Build.VERSION.SDK_INT == 11) {
					observer = new HoneycombCallbackWrapper(this
							.getActivityRecord().getInfo(), listener);
				}
				else {
					observer = new HoneycombMr1CallbackWrapper(this
							.getActivityRecord().getInfo(), listener);
				}
				registration.setSecondaryReleaser(observer);

				listener.getWindow().setCallback(observer);
				// The layout listener is attached only while the decor view's tree observer is
				// alive. It is stored as the primary releaser so unregister can detach it from the
				// same observer.
				if (listener.getWindow().getDecorView().getViewTreeObserver()
						.isAlive()) {
					KeyboardVisibilityListener layoutListener;
					if (Build.VERSION.SDK_INT < 16) {
						layoutListener = new LegacyLayoutListener(this
								.getActivityRecord().getInfo(), listener);
					}
					else {
						layoutListener = new JellyBeanLayoutListener(this
								.getActivityRecord().getInfo(), listener);
					}
					registration.setPrimaryReleaser(layoutListener);
					listener.getWindow().getDecorView().getViewTreeObserver()
							.addOnGlobalLayoutListener(layoutListener);
				}
			}
		}
		catch (Throwable eb) {
			NormeZoLog.logErrorWithCause("Registering activity failed", eb);
		}
	}

	/**
	 * Puts the activity back as its own window callback first, even when no entry exists, so no
	 * wrapper stays installed. The current activity record is cleared only when it equals a record
	 * built from this activity's key, so a record set by another activity in the meantime
	 * survives. The count is clamped at 0 after stopSession, so an unbalanced unregister cannot
	 * drive it negative.
	 */
	void unregisterActivity(Activity listener) {
		try {
			if (initFailed) {
				NormeZoLog
						.logError("Error occured while performing the NormeZo.init() method. Please fix them before proceeding");
				return;
			}
			if (listener == null) {
				NormeZoLog.logError("NormeZo - Please use not null Activity");
				return;
			}
			if (!initialized) {
				NormeZoLog
						.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to unRegister NormeZo for "
								+ listener.getClass().getName());
				return;
			}

			listener.getWindow().setCallback(listener);
			String key = SdkUtils.describe((Object) listener);
			EntryRecord registration = registrations.get(key);
			if (registration == null) {
				NormeZoLog
						.logError("You didn't register "
								+ listener.getClass()
										.getName()
								+ ". Please do it at onStart method, before calling unregister");
			}
			else {
				boolean trace = shouldCollectAnalytics(listener);
				registration.updateCheck(SdkUtils.now(), listener.getResources()
						.getConfiguration().orientation);
				// Event 9 mirrors the event 8 that registerActivity sends, and it is queued before
				// the hooks are released.
				if (trace) {
					this.enqueueEvent(new EntryBinder(registration,
							(byte) 9));
					EntryRecord.Releasable releaser = registration
							.getPrimaryReleaser();
					if (releaser != null
							&& listener.getWindow().getDecorView()
									.getViewTreeObserver().isAlive()) {
						((KeyboardVisibilityListener) releaser)
								.detachFrom(listener.getWindow().getDecorView()
										.getViewTreeObserver());
					}
					registration.release();
				}

				LifecycleRecord<Activity> wrapper = new LifecycleRecord<Activity>(
						listener, true, registration.getTimestamp(), key);
				if (this.getActivityRecord() != null
						&& this.getActivityRecord().equals(wrapper)) {
					this.setActivityRecord(null);
				}
				if (getRulesProcessor() != null) {
					getRulesProcessor().detachActivityLater(wrapper,
							registration.getLastChecked());
				}

				registrations.remove(key);
				registeredCount--;
				if (registeredCount <= 0) {
					stopSession();
					registeredCount = 0;
				}
			}
		}
		catch (Throwable eb) {
			NormeZoLog.logErrorWithCause("Unregister activity failed", eb);
		}
	}

	/**
	 * Unlike registerActivity, a repeated registration reuses the existing entry and still
	 * refreshes it and sends another event 8. Fragments always take analytics and never affect
	 * registeredCount or the session. The new record always replaces the current fragment record.
	 */
	void registerFragment(NormeZoFragment listener, Activity aListener) {
		try {
			if (initFailed) {
				NormeZoLog
						.logError("Error occured while performing the NormeZo.init() method. Please fix them before proceeding");
				return;
			}
			if (aListener == null) {
				NormeZoLog.logError("NormeZo - Please use not null Activity");
				return;
			}
			if (listener == null) {
				NormeZoLog
						.logError("NormeZo - Please use not null NormeZoFragment");
				return;
			}
			if (!initialized) {
				NormeZoLog
						.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to register NormeZo for "
								+ listener.getClass().getName());
				return;
			}
			long lastLaunch = SdkUtils.now();
			LifecycleRecord<NormeZoFragment> record = new LifecycleRecord<NormeZoFragment>(
					listener, true, lastLaunch, SdkUtils.describe(listener),
					SdkUtils.describe((Object) aListener));
			this.setFragmentRecord(record);
			EntryRecord registration = registrations.get(record.getKey());
			if (registration == null) {
				registration = new EntryRecord(record.getInfo(),
						(byte) 2, record.getKey());
				registrations.put(record.getKey(), registration);
			}
			registration.update(lastLaunch, aListener.getResources()
					.getConfiguration().orientation, true);
			registration.setOwner(new AppContext(aListener.getClass()));
			this.enqueueEvent(new EntryBinder(registration,
					(byte) 8));
			if (getRulesProcessor() != null) {
				getRulesProcessor().setFragment(record);
			}
		}
		catch (Throwable eb) {
			NormeZoLog.logErrorWithCause("Registering fragment failed", eb);
		}
	}

	/**
	 * The owning activity must still have its entry; the check keys on describe(aListener). The
	 * fragment entry is then looked up by describe(listener). As with activities, the current
	 * fragment record is cleared only when it equals the record rebuilt here. Detaching from the
	 * scheduler is deferred by passing the entry's last-checked time.
	 */
	void unregisterFragment(NormeZoFragment listener, Activity aListener) {
		try {
			if (initFailed) {
				NormeZoLog
						.logError("Error occured while performing the NormeZo.init() method. Please fix them before proceeding");
				return;
			}
			if (listener == null) {
				NormeZoLog
						.logError("NormeZo - Please use not null NormeZoFragment");
				return;
			}
			if (aListener == null) {
				NormeZoLog.logError("NormeZo - Please use not null Activity");
				return;
			}
			if (!initialized) {
				NormeZoLog
						.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to unRegister NormeZo for "
								+ listener.getClass().getName());
				return;
			}
			String key = SdkUtils.describe((Object) aListener);
			EntryRecord fragmentRegistration = registrations.get(key);
			if (fragmentRegistration == null) {
				NormeZoLog
						.logError("Please register the activity with NormeZo before unregistering it's fragment of type "
								+ listener.getClass().getName());
				return;
			}
			else {
				key = SdkUtils.describe(listener);
				EntryRecord registration = registrations.get(key);
				if (registration == null) {
					NormeZoLog
							.logError("You didn't register "
									+ listener.getClass()
											.getName()
									+ ". Please do it at onStart method, before calling unregister");
				}
				else {
					registration.updateCheck(SdkUtils.now(), aListener
							.getResources().getConfiguration().orientation);
					this.enqueueEvent(new EntryBinder(registration,
							(byte) 9));
					LifecycleRecord<NormeZoFragment> record = new LifecycleRecord<NormeZoFragment>(
							listener, true, registration.getTimestamp(), key,
							SdkUtils.describe((Object) aListener));
					if (this.getFragmentRecord() != null
							&& this.getFragmentRecord().equals(record)) {
						this.setFragmentRecord(null);
					}
					if (getRulesProcessor() != null) {
						getRulesProcessor().detachFragmentLater(record,
								registration.getLastChecked());
					}
					registrations.remove(key);
				}
			}
		}
		catch (Throwable eb) {
			NormeZoLog.logErrorWithCause("Unregister fragment failed", eb);
		}
	}

	void reportEvent(final NormeZoEventTypes type,
			final NormeZoEventResult result) {
		reportEventDetailed(type, result, NormeZoEventSubResult.NONE);
	}

	/**
	 * Only the argument checks run on the caller's thread. Saving the result, dropping the event
	 * type from the scheduler and replacing the pending type-2 network task all run in order on
	 * taskExecutor, after earlier queued persistence jobs.
	 */
	void reportEventDetailed(final NormeZoEventTypes type,
			final NormeZoEventResult result,
			final NormeZoEventSubResult subResult) {
		try {
			if (type == null) {
				NormeZoLog.logErrorWithCause(
						"Please use not null NormeZoEventTypes", null);
				return;
			}
			if (result == null) {
				NormeZoLog.logErrorWithCause(
						"Please use not null NormeZoEventResult", null);
				return;
			}

			taskExecutor.submit(new Runnable() {
				public void run() {
					StoredEvent.saveResult(type, result, subResult);
					if (getRulesProcessor() != null) {
						getRulesProcessor().removeEventType(type);
					}
					cancelReport(true);
					setReportFuture((Future) scheduledExecutor.submit(new NetworkTask(
							(byte) 2, contextRef)));
				}
			});
		}
		catch (Throwable eb) {
			NormeZoLog.logErrorWithCause("Report Event Result failed with error:", eb);
		}
	}

	/**
	 * Falls back to "NA" when there is no current activity; any error while reading the record is
	 * ignored so the event is still sent.
	 */
	void reportCustomEvent(NormeZoCustomEventType customEventName) {
		String activityName = "NA";

		try {
			if (getActivityRecord() != null) {
				activityName = getActivityRecord().getInfo().getKey();
			}
		}
		catch (Throwable e) {

		}
		sendCustomEvent(customEventName, activityName);
	}

	/**
	 * Report custom event and tell which activity reported.
	 */
	void reportCustomEventForActivity(NormeZoCustomEventType customEventName,
			Activity activity) {
		try {
			if (activity == null) {
				NormeZoLog.logError("NormeZo - Please use not null Activity");
				return;
			}

			sendCustomEvent(customEventName, activity.getClass().getName());
		}
		catch (Throwable e) {
			NormeZoLog.logErrorWithCause("Report Custom Event failed with error:", e);
		}
	}

	/**
	 * Each event type listed by getPreventsEventType is marked as occurred before the record is
	 * built. The record goes both to the upload queue and to the scheduler; the scheduler step
	 * does nothing when no scheduler exists.
	 */
	private void sendCustomEvent(final NormeZoCustomEventType customEventName,
			final String activityName) {
		try {
			if (!initialized) {
				NormeZoLog
						.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to report custom event");
				return;
			}

			if (initFailed) {
				NormeZoLog
						.logError("Error occured while performing the NormeZo.init() method. Please fix them before proceeding");
				return;
			}

			if (customEventName == null) {
				NormeZoLog
						.logError("NormeZo - Please use not null NormeZoCustomEventType");
				return;
			}

			if (customEventName.getPreventsEventType() != null) {
				for (NormeZoEventTypes preventedEvent : customEventName
						.getPreventsEventType()) {
					markEventOccurred(preventedEvent);
				}
			}
			CustomEventRecord rec = new CustomEventRecord(new AppContext(
					activityName), SdkUtils.now(), customEventName.name(),
					NormeZoCustomEventResult.NEUTRAL);
			enqueueEvent(rec);
			dispatchEvent(rec);
		}
		catch (Throwable e) {
			NormeZoLog.logErrorWithCause("Report Custom Event failed with error:",e);
		}
	}

	/**
	 * Same fallback as reportCustomEvent: "NA" when no activity record can be read.
	 */
	void reportNamedEvent(String customEventName,
			NormeZoCustomEventResult eventResult) {
		String activityName = "NA";

		try {
			if (getActivityRecord() != null) {
				activityName = getActivityRecord().getInfo().getKey();
			}
		}
		catch (Throwable e) {

		}
		sendNamedEvent(customEventName, eventResult, activityName);
	}

	/**
	 * Report custom event and tell which activity reported.
	 */
	void reportNamedEventForActivity(String customEventName,
			NormeZoCustomEventResult eventResult, Activity activity) {
		try {
			if (activity == null) {
				NormeZoLog.logError("NormeZo - Please use not null Activity");
				return;
			}

			sendNamedEvent(customEventName, eventResult,
					activity.getClass().getName());
		}
		catch (Throwable e) {
			NormeZoLog.logErrorWithCause("Report Custom Event failed with error:", e);
		}
	}

	/**
	 * Unlike sendCustomEvent, the name is free text: null or empty is rejected, and no prevented
	 * types are marked.
	 */
	private void sendNamedEvent(final String customEventName,
			final NormeZoCustomEventResult eventResult,
			final String activityName) {
		try {
			if (!initialized) {
				NormeZoLog
						.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to report custom event");
				return;
			}

			if (initFailed) {
				NormeZoLog
						.logError("Error occured while performing the NormeZo.init() method. Please fix them before proceeding");
				return;
			}

			if (TextUtils.isEmpty(customEventName)) {
				NormeZoLog
						.logError("NormeZo - Please use not null custom event name");
				return;
			}

			if (eventResult == null) {
				NormeZoLog
						.logError("NormeZo - Please use not null NormeZoCustomEventResult");
				return;
			}

			CustomEventRecord rec = new CustomEventRecord(new AppContext(
					activityName), SdkUtils.now(), customEventName, eventResult);
			enqueueEvent(rec);
			dispatchEvent(rec);
		}
		catch (Throwable e) {
			NormeZoLog.logErrorWithCause("Report Custom Event failed with error:", e);
		}
	}

	/**
	 * Requires initialize to have built eventQueue.
	 */
	void enqueueEvent(SessionStore rec) {
		eventQueue.enqueue(rec);
	}

	// Warnings logged before initialize() has built the queue are dropped.
	void reportException(ExceptionRecord record) {
		if (eventQueue != null) {
			enqueueEvent(record);
		}
	}

	/**
	 * Returns null before initialize has built the session record.
	 */
	String getSessionKey() {
		return (getSessionManager() == null) ? null : getSessionManager()
				.getSessionKey();
	}

	/**
	 * Runs only from registerActivity while no activity is counted yet. It cancels the pending
	 * report and the idle release task, and purges the cancelled tasks, so that a scheduler kept
	 * from the last session survives. tryStartSession decides whether this is a new session.
	 * Polling is scheduled only for a new session or when no scheduler exists; when a session
	 * resumes within the idle window with its scheduler kept, no fetch happens.
	 */
	private void startSession() {
		if (registeredCount > 0) {
			return;
		}
		eventQueue.setActive(true);

		cancelReport(true);
		cancelIdleTask();
		purgeExecutors();
		final boolean start = getSessionManager().tryStartSession();
		taskExecutor.submit(new Runnable() {
			public void run() {
				getSessionManager().upload();
			}
		});

		// Resumed session with a pending notify: restart the kept scheduler instead of fetching
		// rules again.
		if (!start && notifyPending && getRulesProcessor() != null) {
			setNotifyPending(false);
			getRulesProcessor().restart(contextRef);
		}
		if (start) {
			taskExecutor.submit(new Runnable() {
				public void run() {
					EventLogRecord.recordEvent(getSessionManager());
				}
			});

			setNotifyPending(false);
		}
		// Fixed-rate polling: the first run is immediate, then every 60000 ms until a fetch or
		// cache load succeeds and cancels it.
		if (start || getRulesProcessor() == null) {
			setPollingTask((Future) scheduledExecutor.scheduleAtFixedRate(
					new Runnable() {
						public void run() {
							try {
								if (Thread.interrupted()) {
									cancelPolling(false);
								}
								else {
									// Polling stops for good once the application context has been
									// collected.
									if (contextRef.get()==null){
										cancelPolling(false);
										return;
									}
									// Each attempt drops the current scheduler so that
									// fetchAndStoreRules, which creates one only when none exists,
									// builds a fresh one. When offline, nothing more happens until
									// the next tick.
									releaseRulesProcessor();
									if (NetworkUtil.isConnected(contextRef.get())) {
										fetchAndStoreRules();
									}
								}
							}
							catch (Throwable eb) {
								NormeZoLog.logErrorThrowable(eb);
							}
						}

						// The stored token defaults to -1. A successful response marks the session
						// enabled and updates each cache kind from its JSON key: "A" to kind 2,
						// "C" to kind 4, "rules" to kind 1 and "B" to kind 3. A null or empty
						// section purges its kind. Any success, even with no body, cancels
						// polling. A failed request falls back to the cache; otherwise it clears
						// all four kinds and lets polling retry. The requester is shut down in
						// every case.
						private void fetchAndStoreRules() throws JSONException {
							HttpRequester requester=null;
							try {
						 		long activeToken = loadUserToken();
		
								String locale = contextRef.get()
										.getResources().getConfiguration().locale
										.toString();
								AppUserRulesRequest request = new AppUserRulesRequest(
										activeToken, getUserId(),
										contextRef.get(), locale);
								// Checked before the network call so that an interrupted polling
								// task does no I/O.
								if (Thread.interrupted()) {
									cancelPolling(false);
									return;
								}
					 			
								requester = new HttpRequester();
								Response restResponse = requester
										.send(request);
								if (restResponse != null
										&& restResponse.isSuccess()) {
									updateSessionState(true);
									if (restResponse.hasBody()) {
										
										JSONObject all = restResponse
												.toJson();
										if (NormeZoLog.isEnabled()) {
											NormeZoLog
													.logInfo((all == null) ? null
															: all.toString());
										}
		
										if (all != null) {
											if (!all.isNull("token")) {
												long newToken = all
														.getLong("token");
												// Zero and an unchanged token are ignored; for
												// example, active -1 and response 42 stores 42.
												if (newToken != 0
														&& newToken != activeToken) {
													saveUserToken(newToken);
												}
											}
		
											// Parse event UI configurations
											if (all.isNull("A")) {
												CachedEntry.purge((byte) 2);
											}
											else {
												processEventConfigs(all.getJSONArray("A"), locale);
											}
		
											// Parse application specific rules
											if (all.isNull("C")) {
												CachedEntry.purge((byte) 4);
											}
											else {
												final JSONArray mobileHint = all.getJSONArray("C");
												if (mobileHint == null
														|| mobileHint.length() == 0) {
													CachedEntry.purge((byte) 4);
												}
												else {
														// The launch is logged on taskExecutor only when "C"
														// has entries.
														taskExecutor.submit(new Runnable() {
															public void run() {
																EventLogRecord
																		.recordLaunch();
															}
														});
													CachedEntry.store(
															mobileHint
																	.toString(),
															(byte) 4,
															locale);
												}
											}
		
											// Parse user based rules
											JSONArray userHints = null;
											if (all.isNull("rules")) {
												CachedEntry.purge((byte) 1);
												CachedEntry.purge((byte) 3);
											}
											else {
												userHints = all
														.getJSONArray("rules");
												if (userHints == null
														|| userHints.length() == 0) {
													CachedEntry.purge((byte) 1);
													CachedEntry.purge((byte) 3);
												}
												else {
													// "B" is read only when "rules" has entries; when
													// "rules" is missing or empty, kind 3 is purged
													// along with kind 1.
													JSONArray dropped = null;
													if (all.isNull("B")) {
														CachedEntry.purge((byte) 3);
													}
													else {
														dropped = all
																.getJSONArray("B");
														if (dropped == null
																|| dropped.length() == 0) {
															CachedEntry.purge((byte) 3);
														}
														else {
															CachedEntry
																	.store(dropped
																			.toString(),
																			(byte) 3,
																			locale);
														}
													}
		
													// A scheduler that already exists is kept; the fresh
													// rules are only cached.
													if (getRulesProcessor() == null) {
														setRulesProcessor(new EventScheduler(
																contextRef,
																userHints,
																getActivityRecord(),
																getFragmentRecord(),
																dropped)
														);
													}
		
													CachedEntry
															.store(userHints
																	.toString(),
																	(byte) 1,
																	locale);
												}
											}
										}
									}
									cancelPolling(false);
								}
								else {
									// The cache is used only when kinds 1, 3 and 2 all exist and
									// are fresh for the current locale. If any one is missing or
									// stale, all are dropped.
									CachedEntry entry = CachedEntry
											.load((byte) 1);
									CachedEntry entry2 = CachedEntry
											.load((byte) 3);
									CachedEntry uiEntry = CachedEntry
											.load((byte) 2);
									// Using cache, if exists
									if (entry != null
											&& entry.isValueFresh(locale)
											&& entry2 != null
											&& entry2.isValueFresh(locale)
											&& uiEntry != null
											&& uiEntry.isValueFresh(locale)) {
										if (getRulesProcessor() == null) {
											setRulesProcessor(new EventScheduler(
													contextRef,
													new JSONArray(entry
															.getValue()),
													getActivityRecord(),
													getFragmentRecord(),
													new JSONArray(entry2
															.getValue())));
										}
		
										updateSessionState(true);
		
										processEventConfigs(new JSONArray(uiEntry.getValue()), locale);
		
										cancelPolling(false);
									}
									else {
										// Marks the session disabled and leaves polling running,
										// so the next tick retries in 60 s.
										updateSessionState(false);
		
										CachedEntry
												.purge((byte) 1);
										CachedEntry
												.purge((byte) 3);
										CachedEntry
												.purge((byte) 2);
										CachedEntry
												.purge((byte) 4);
									}
								}
							}
							finally {
								if (requester!=null){
									requester.shutdown();
								}
							}
						}
		
						// Holds configLock so configuration is not created or read mid-parse. An
						// entry missing "A", "id" or "B" is logged and clears persist, but the
						// loop still applies the other entries. An event type with no page config
						// counts as parsed. The array is cached as kind 2 only when every entry
						// parsed. Otherwise nothing is stored or purged, so an earlier cached kind
						// 2 stays.
						private void processEventConfigs(JSONArray eventUi, String locale) {
							try {
								if (eventUi == null || eventUi.length() == 0) {
									CachedEntry.purge((byte) 2);
									return;
								}
		
								synchronized (configLock) {
									boolean persist = true;
									for (int i = 0; i < eventUi.length(); i++) {
										JSONObject eventUiRule = eventUi.getJSONObject(i);
										if (eventUiRule == null
												|| !eventUiRule.has("A")
												|| !eventUiRule.has("id")
												|| !eventUiRule.has("B")) {
											if (eventUiRule != null) {
												NormeZoLog
														.reportWarning(eventUiRule.toString());
											}
											persist = false;
										}
										else {
											NormeZoPageConf conf = getConfiguration()
													.getUiConfByEventType(
															NormeZoEventTypes
																	.getById(eventUiRule
																			.getInt("A")));
											persist &= (conf != null) ? conf
													.parseFromJson(eventUiRule)
													: true;
										}
		
									}
		
									if (persist) {
										CachedEntry
												.store(eventUi.toString(),
														(byte) 2,
														locale);
									}
		
								}
							}
							catch (Throwable r) {
								NormeZoLog.logErrorThrowable(r);
							}
						}
		
					}, 0, 60000L, TimeUnit.MILLISECONDS));
		}
		setReportFuture((Future) scheduledExecutor
				.submit(new NetworkTask((byte) 2, contextRef)));
	}

	/**
	 * Synchronized with the other accessors on this instance, so cancelling and clearing the
	 * future happen together. When forced is true, the task is interrupted if it is running.
	 */
	private synchronized void cancelReport(boolean forced) {
		if (getReportFuture() != null) {
			try {
				getReportFuture().cancel(forced);
				setReportFuture(null);
			}
			catch (Throwable eb) {
				NormeZoLog.logErrorThrowable(eb);
			}
		}
	}

	/**
	 * Interrupting the idle task keeps it from releasing the scheduler during a resumed session.
	 */
	private void cancelIdleTask() {
		if (getIdleTask() != null) {
			getIdleTask().cancel(true);
			setIdleTask(null);
		}
	}

	/**
	 * Polling is cancelled with interruption, and the scheduler is stopped but kept. A type-1
	 * network task is scheduled 15000 ms later, after any type-2 task is cancelled. The idle task
	 * releases the scheduler after 600000 ms (10 minutes) unless startSession cancels it first.
	 */
	private void stopSession() {
		if (registeredCount > 0) {
			return;
		}
		this.active = false;
		cancelPolling(true);
		eventQueue.setActive(false);
		purgeExecutors();

		if (getRulesProcessor() != null) {
			getRulesProcessor().stop();
		}
		getSessionManager().touch();
		taskExecutor.submit(new Runnable() {
			public void run() {
				getSessionManager().updateLastSeen();
			}
		});
		cancelReport(true);
		setReportFuture((Future) scheduledExecutor.schedule(new NetworkTask(
				(byte) 1, contextRef), 15000L,
				TimeUnit.MILLISECONDS));
		setIdleTask((Future) taskExecutor.schedule(new Runnable() {
			public void run() {
				try {
					if (Thread.interrupted())
						return;

					releaseRulesProcessor();
					setIdleTask(null);
				}
				catch (Throwable eb) {
					NormeZoLog.logErrorThrowable(eb);
				}
			}
		}, 600000L, TimeUnit.MILLISECONDS));
	}

	private void cancelPolling(boolean forced) {
		if (getPollingTask() != null) {
			getPollingTask().cancel(forced);
			setPollingTask(null);
		}
	}

	/**
	 * The unsynchronized read handles the common case. Only a missing id takes the synchronized
	 * path, which reads again so two racing threads do not generate two ids. Returns "" once the
	 * context is gone.
	 */
	String getUserId() {
		if (contextRef.get() == null) {
			return "";
		}
		SharedPreferences prefs = contextRef.get()
				.getSharedPreferences("NormeZoSharedPreferences",
						Context.MODE_PRIVATE);
		String result = prefs.getString("NormeZoUserIdParam", null);
		if (result == null || result.length() == 0) {
			result = loadOrCreateUserId();
		}
		return result;
	}

	private synchronized String loadOrCreateUserId() {
		if (contextRef.get() == null) {
			return "";
		}
		SharedPreferences prefs = contextRef.get()
				.getSharedPreferences("NormeZoSharedPreferences",
						Context.MODE_PRIVATE);
		String result = prefs.getString("NormeZoUserIdParam", null);
		if (result == null || result.length() == 0) {
			// SerialIdentifier is used on API 9 and up; older levels use FallbackIdentifier.
			AbstractIdentifier identifier = (Build.VERSION.SDK_INT >= 9) ? new SerialIdentifier(
					contextRef.get()) : new FallbackIdentifier(contextRef.get());
			result = identifier.generateId();
			Editor ed = prefs.edit();
			ed.putString("NormeZoUserIdParam", result);
			// commit writes synchronously, so the id is on disk before it is returned.
			ed.commit();
		}
		return result;
	}

	private void saveUserToken(long token) {
		if (contextRef.get() == null) {
			return;
		}
		Editor ed = contextRef.get()
				.getSharedPreferences("NormeZoSharedPreferences",
						Context.MODE_PRIVATE)
				.edit();
		ed.putLong("NormeZoUserToken", token);
		ed.commit();
	}

	/**
	 * Returns -1 both when the context is gone and when no token has been saved.
	 */
	private long loadUserToken() {
		if (contextRef.get() == null) {
			return -1;
		}
		SharedPreferences prefs = contextRef.get()
				.getSharedPreferences("NormeZoSharedPreferences",
						Context.MODE_PRIVATE);
		return prefs.contains("NormeZoUserToken") ? prefs.getLong(
				"NormeZoUserToken", -1) : -1;
	}

	synchronized String getApiKey() {
		return apiKey;
	}

	synchronized String getAuthKey() {
		return authKey;
	}

	/**
	 * Unsynchronized, but only called from the synchronized cancelReport.
	 */
	private Future<NetworkTask> getReportFuture() {
		return reportFuture;
	}

	private synchronized void setReportFuture(Future<NetworkTask> reportFuture) {
		this.reportFuture = reportFuture;
	}

	private synchronized EventScheduler getRulesProcessor() {
		return rulesProcessor;
	}

	private synchronized void setRulesProcessor(EventScheduler rulesProcessor) {
		this.rulesProcessor = rulesProcessor;
	}

	private synchronized Future<Runnable> getPollingTask() {
		return pollingTask;
	}

	private synchronized void setPollingTask(Future<Runnable> pollingTask) {
		this.pollingTask = pollingTask;
	}

	SessionRecord getSessionManager() {
		return sessionManager;
	}

	private synchronized Future<Runnable> getIdleTask() {
		return idleTask;
	}

	private synchronized void setIdleTask(Future<Runnable> idleTask) {
		this.idleTask = idleTask;
	}

	/**
	 * Does nothing when no scheduler exists, so such events reach only the upload queue.
	 */
	void dispatchEvent(Record<?> dateSession) {
		if (getRulesProcessor() != null) {
			getRulesProcessor().enqueue(dateSession);
		}
	}

	/**
	 * Checked on the runtime class of the activity.
	 */
	private boolean shouldInvokeEvents(Activity listener) {
		return !listener.getClass().isAnnotationPresent(
				NormeZoDontInvokeEventsForListener.class);
	}

	private boolean shouldCollectAnalytics(Activity listener) {
		return !listener
				.getClass()
				.isAnnotationPresent(
						NormeZoDontCollectAnalyticsOnListener.class);
	}

	WeakReference<Context> getContextRef() {
		return contextRef;
	}

	LifecycleRecord<Activity> getActivityRecord() {
		synchronized (recordLock) {
			return activityRecord;
		}
	}

	private void setActivityRecord(LifecycleRecord<Activity> activityRecord) {
		synchronized (recordLock) {
			this.activityRecord = activityRecord;
		}
	}

	LifecycleRecord<NormeZoFragment> getFragmentRecord() {
		synchronized (recordLock) {
			return fragmentRecord;
		}
	}

	private void setFragmentRecord(LifecycleRecord<NormeZoFragment> fRecord) {
		synchronized (recordLock) {
			this.fragmentRecord = fRecord;
		}
	}
	/**
	 * Returns null before a successful initialize or after it failed. Otherwise it creates the
	 * configuration once, under configLock.
	 */
	final NormeZoConfiguration getConfiguration() {
		if (!initialized) {
			NormeZoLog
					.logError("Please call NormeZo.init() method before getting configuration");
			return null;
		}

		if (initFailed) {
			NormeZoLog
					.logError("Error occured while performing the NormeZo.init() method. Please fix them before proceeding");
			return null;
		}
		synchronized (configLock) {
			if (this.configuration == null) {
				this.configuration = new NormeZoConfiguration();
			}
		}

		return this.configuration;
	}

	boolean isActive() {
		return active;
	}

	void setNotifyPending(boolean pending) {
		this.notifyPending = pending;
	}

	/**
	 * Stops the scheduler before dropping it, so no stopped instance keeps running once the field
	 * is cleared.
	 */
	private void releaseRulesProcessor() {
		if (getRulesProcessor() != null) {
			getRulesProcessor().stop();
			setRulesProcessor(null);
		}
	}

	/**
	 * Runs on taskExecutor so the write stays in order with the other session persistence jobs.
	 */
	private void updateSessionState(final boolean value) {
		taskExecutor.submit(new Runnable() {
			public void run() {
				getSessionManager().persistEnabled(value);
			}
		});
	}

	/**
	 * Fields missing from the JSON come through opt* as "" or 0. For example, JSON without
	 * "purchaseTime" gives 0, which the details check rejects.
	 */
	void reportInAppPurchase(JSONObject purchaseData, String signature,
			String developerPayload) {
		if (purchaseData == null) {
			NormeZoLog.logError("Please use not null purchase data json");
			return;
		}

		reportInAppPurchaseDetails(
				purchaseData.optString("productId"),
				signature,
				purchaseData.optLong("purchaseTime"),
				purchaseData.optInt("purchaseState"),
				developerPayload);
	}

	/**
	 * Rejects a SKU that is empty or only whitespace, a timestamp of 0 or less, and any state code
	 * that StoredEvent2.isValidType refuses. A valid purchase only goes to the upload queue, not
	 * to the scheduler.
	 */
	void reportInAppPurchaseDetails(String productSKU, String signature,
			long purchaseTimestampMS, int purchaseStateCode,
			String developerPayload) {
		if (initFailed) {
			NormeZoLog
					.logError("Error occured while performing the NormeZo.init() method. Please fix them before proceeding");
			return;
		}
		if (!initialized) {
			NormeZoLog
					.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to report in app billing event");
			return;
		}

		if (TextUtils.isEmpty(productSKU) || productSKU.trim().length() == 0) {
			NormeZoLog.logError("Please use not null/empty product SKU value");
			return;
		}

		if (purchaseTimestampMS <= 0) {
			NormeZoLog.logError("Please use valid purchaseTimestamp value");
			return;
		}

		if (!StoredEvent2.isValidType(purchaseStateCode)) {
			NormeZoLog.logError("Please use valid purchaseState value");
			return;
		}

		enqueueEvent(new StoredEvent2(SdkUtils.now(), productSKU,
				developerPayload, signature, purchaseTimestampMS,
				purchaseStateCode));
	}

	/**
	 * Builds an explicit intent for the named activity class in the host package, with
	 * FLAG_ACTIVITY_CLEAR_TOP. The event type id is written into the caller's bundle, which is
	 * created when it is null, and that bundle is nested under a single extra.
	 */
	Intent createEventIntent(NormeZoEventTypes type, Bundle extra) {
		Intent popupIntent = new Intent();
		popupIntent.setClassName(packageName,
				"com.normezo.view.base.NormeZoActivity");
		popupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (extra == null) {
			extra = new Bundle();
		}

		extra.putInt("TR_INTENT_EVENT_TYPE_PARAM",
				type.getId());
		popupIntent.putExtra(
				"TR_INTENT_BUNDLE_PARAM", extra);
		return popupIntent;
	}

	String getReleaseVersion() {
		return String.format("NormeZo - Release version: %s", "1.0.14");
	}

	/**
	 * Only the first occurrence of a type, by the configuration's occurred set, is recorded and
	 * logged on taskExecutor; repeats do nothing.
	 */
	void markEventOccurred(final NormeZoEventTypes type) {

		if (getConfiguration().getOccuredEventTypes() == null
				|| !getConfiguration().getOccuredEventTypes().contains(type)) {
			getConfiguration().indicateEventOccuredIndependentlyAtApp(type);
			taskExecutor.submit(new Runnable() {
				public void run() {
					EventLogRecord.recordEventType(type);
				}
			});
		}
	}
	/**
	 * Removes cancelled tasks from both executor queues so they do not wait there until their
	 * delay passes.
	 */
	private void purgeExecutors(){
		try {
			scheduledExecutor.purge();
			taskExecutor.purge();
		} catch (Exception e) {
			NormeZoLog.logErrorThrowable(e);
		}
	}
 }
