/*
 * Runnable that delivers one event rule to the activity currently tracked by the NormeZoManager
 * singleton. run first checks that the manager is active and holds a live activity record;
 * otherwise it marks a notification as pending. The recorded activity becomes the invoking
 * component if it matches the event's own activity, in which case the fragment becomes the
 * context, or if that record reports itself active. Types already listed as occurred are only
 * logged. Rate and feedback events are recorded and then shown, and share events go through
 * launchShareIntent, which picks an installed package and records the outcome.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

final class EventDispatchTask implements Runnable
{
	private EventRule eventSource;
	/**
	 * Compared with the manager's current record to decide whether the fragment supplies the
	 * context.
	 */
	private LifecycleRecord<Activity> activityRef;
	/**
	 * May be null; the current activity then stays the context.
	 */
	private LifecycleRecord<NormeZoFragment> fragmentRef;

	EventDispatchTask(LifecycleRecord<Activity> component, LifecycleRecord<NormeZoFragment> fragmentRef,EventRule eventSource)
	{
		super();
		this.activityRef=component;
		this.eventSource=eventSource;
		this.fragmentRef=fragmentRef;
	}

	@Override
	public void run()
	{
		try
		{
			// While the manager is inactive the event is not shown, only flagged as a pending
			// notification.
			if (!NormeZoManager.getInstance().isActive())
			{
				NormeZoManager.getInstance().setNotifyPending(true);
				return;
			}

			Activity invokingComponent=null;
			Object contextComponent=null;
			// The manager's current record, not the activity captured in this task, decides where
			// the event is shown.
			final LifecycleRecord<Activity> targetComponentRef= NormeZoManager.getInstance().getActivityRecord();

			// With no live activity, invokingComponent stays null, so nothing is dispatched after
			// the pending flag is set.
			if (targetComponentRef==null || targetComponentRef.getTarget()==null)
			{
				NormeZoManager.getInstance().setNotifyPending(true);
			}
			else
			{
				contextComponent=targetComponentRef.getTarget();
				// when the event belongs to the current activity, its fragment (if any) is used as the context
				if (targetComponentRef.equals(activityRef))
				{
					invokingComponent = targetComponentRef.getTarget();
					if(fragmentRef!=null) {
						// If the fragment's target is null, contextComponent becomes null and no
						// AppContext is built later.
						contextComponent = fragmentRef.getTarget();
					}
				}
				else if (targetComponentRef.isActive())
				{
					// A different activity is used only while its record reports active; otherwise
					// invokingComponent stays null and the event is neither shown nor flagged
					// pending.
					invokingComponent=targetComponentRef.getTarget();
				}
			}

			if(invokingComponent!=null) {
				// Second activity check; if it now fails, the event is deferred as pending.
				if (!NormeZoManager.getInstance().isActive()) {
					NormeZoManager.getInstance().setNotifyPending(true);
				} else {

					// Types listed as already occurred are only logged with a [dom] suffix and are
					// never recorded or shown.
					if (NormeZoManager.getInstance().getConfiguration().getOccuredEventTypes() != null && NormeZoManager.getInstance().getConfiguration().getOccuredEventTypes().contains(eventSource.getEventType())) {
						if (NormeZoLog.isEnabled()) {
							NormeZoLog.logInfo(invokingComponent.getClass().getName() + '-' + eventSource.getEventType() + '-' + "[dom]");
						}
					} else {
						if (NormeZoLog.isEnabled()) {
							NormeZoLog.logInfo(invokingComponent.getClass().getName() + '-' + eventSource.getEventType());
						}

						AppContext appContext = null;
						// AppContext holds only the context object's class, so the record gets
						// null when there is no context.
						if (contextComponent != null) {
							appContext = new AppContext(contextComponent.getClass());
						}


						NormeZoAdvancedListener.NormeZoEventTypes eventTypeToReport = eventSource.getEventType();
						switch (eventTypeToReport) {
							case FEEDBACK_EVENT:
							case REQUEST_FOR_RATE_EVENT:
								// The record is stored before the page is shown, with no target
								// package, a time limit of 0 and no target ids.
								StoredEvent.record(eventTypeToReport, NormeZoManager.getInstance().getSessionKey(), eventSource.getId(), appContext, NormeZoManager.getInstance().getConfiguration().getUiConfByEventType(eventTypeToReport).getConfId(), NormeZoManager.getInstance().getConfiguration().getUiConfByEventType(eventTypeToReport).isCustomizedByUser(), null, 0L, null);
								// A listener activity handles the event itself; otherwise an
								// intent is started only if queryIntentActivities finds an
								// activity for it.
								if (invokingComponent instanceof NormeZoAdvancedListener) {
									((NormeZoAdvancedListener) invokingComponent).onNormeZoEvent(eventTypeToReport, null);
								} else {
									Intent intent = NormeZoManager.getInstance().createEventIntent(eventTypeToReport, (Bundle) null);
									List<ResolveInfo> list = NormeZoManager.getInstance().getContextRef().get().getPackageManager().queryIntentActivities(intent, 0);
									if (list != null && !list.isEmpty()) {
										invokingComponent.startActivity(intent);
									} else {
										NormeZoLog.reportWarning("com.normezo.view.base.NormeZoActivitynot defined for " + NormeZoManager.packageName);
									}
								}
								break;
							case SHARE_APP_TO_TWITTER_EVENT:
							case SHARE_APP_TO_FACEBOOK_EVENT:
							case SHARE_APP_TO_WHATSAPP_EVENT:
							case SHARE_APP_TO_WECHAT_EVENT:
							case SHARE_APP_TO_KAKAO_EVENT:
							case SHARE_APP_TO_VK_EVENT:
								launchShareIntent(eventTypeToReport, invokingComponent, appContext);
								break;
							// Any other event type is ignored.
							default:
								break;
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure here, including in recording or intent calls, is reported under the
			// event type's name.
			NormeZoLog.reportWarningWithCause(eventSource.getEventType().name(),e);
		}
	}

	/**
	 * Chooses the first installed package from getHashtags, else the app type's default package if
	 * installed. With no package it records the event and saves ERROR with
	 * ERROR_APP_PACKAGE_DOESNT_EXIST. Otherwise it records the package and then delivers the share
	 * text in a bundle, or saves ERROR_MSG_NULL when the text is empty.
	 */
	private void launchShareIntent(NormeZoAdvancedListener.NormeZoEventTypes eventType,Activity invokingComponent,AppContext appContext) throws UnsupportedEncodingException {
		if(!(eventSource instanceof ReferralShare)) {
			// A source that is not a ReferralShare is only logged; nothing is recorded.
			NormeZoLog.logErrorThrowable(new Throwable());
		} else {
			ReferralShare withApp = (ReferralShare) eventSource;
			String targetAppPackage = null;
			// use the first listed package that is installed
			if(withApp.hasHashtags()) {
				Iterator<String> it = withApp.getHashtags().iterator();
				while(it.hasNext()) {
					String candidate = it.next();
					if(SdkUtils.isPackageInstalled(NormeZoManager.getInstance().getContextRef().get(), candidate)) {
						targetAppPackage = candidate;
						break;
					}
				}
			}

			// Example: with candidates A and B and only B installed, B is used; with neither
			// installed, the default package is tried.
			if(TextUtils.isEmpty(targetAppPackage) && SdkUtils.isPackageInstalled(NormeZoManager.getInstance().getContextRef().get(), withApp.getAppType().getDefaultPackage())) {
				targetAppPackage = withApp.getAppType().getDefaultPackage();
			}
			if(TextUtils.isEmpty(targetAppPackage)) {
				// The failure is recorded and given a result, so it is tracked even though nothing
				// is shown.
				StoredEvent.record(eventType, NormeZoManager.getInstance().getSessionKey(), withApp.getId(), appContext, NormeZoManager.getInstance().getConfiguration().getUiConfByEventType(eventType).getConfId(), NormeZoManager.getInstance().getConfiguration().getUiConfByEventType(eventType).isCustomizedByUser(), null, withApp.getTimeLimit(),withApp.getTargetIds());
				StoredEvent.saveResult(eventType, NormeZoAdvancedListener.NormeZoEventResult.ERROR,NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
			}
			else {
				StoredEvent.record(eventType, NormeZoManager.getInstance().getSessionKey(), withApp.getId(), appContext, NormeZoManager.getInstance().getConfiguration().getUiConfByEventType(eventType).getConfId(), NormeZoManager.getInstance().getConfiguration().getUiConfByEventType(eventType).isCustomizedByUser(), targetAppPackage, withApp.getTimeLimit(),withApp.getTargetIds());
				String textToShare = withApp.buildShareText();
				if(TextUtils.isEmpty(textToShare)) {
					StoredEvent.saveResult(eventType,NormeZoAdvancedListener.NormeZoEventResult.ERROR,NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_MSG_NULL);
				}
				else {
					// The keys match those documented on
					// NormeZoAdvancedListener.onNormeZoEvent for share events.
					Bundle extra = new Bundle(3);
					extra.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", targetAppPackage);
					extra.putInt("TR_INTENT_APP_TYPE_PARAM", withApp.getAppType().getId());
					extra.putString("TR_INTENT_TEXT_TO_SHARE_PARAM", textToShare);

					if (invokingComponent instanceof NormeZoAdvancedListener) {
						((NormeZoAdvancedListener) invokingComponent).onNormeZoEvent(eventType, extra);
					} else {
						// Same delivery as rate and feedback: the intent is started only when some
						// activity resolves it.
						Intent intent = NormeZoManager.getInstance().createEventIntent(eventType, extra);

						List<ResolveInfo> list = NormeZoManager.getInstance().getContextRef().get().getPackageManager().queryIntentActivities(intent, 0);
						if (list != null && !list.isEmpty()) {
							invokingComponent.startActivity(intent);
						} else {
							NormeZoLog.reportWarning("com.normezo.view.base.NormeZoActivitynot defined for " + NormeZoManager.packageName);
						}
					}
				}
			}

		}
	}

}
