package ru.draralix.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.dao.Dao;

import ru.draralix.common.BackgroundSync;
import ru.draralix.common.DbUpdater;
import ru.draralix.common.GcmBroadcastReceiver;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.entities.DBVersion;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Runs once per incoming GCM intent on the service's worker thread. Every path ends in
	 * completeWakefulIntent, so the wake lock taken by the receiver is always released, even for
	 * empty or unrecognized messages.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		Log.i("ru.draralix.android", "testGCM :in GcmIntentService.onHandleIntent!");

		if (extras != null && !extras.isEmpty()) // has effect of unparcelling Bundle
		{
			// Filter messages based on message type; unrecognized types are
			// ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.i("ru.draralix.android", "testGCM :in GcmIntentService.onHandleIntent: message Send error = "
						+ intent.getExtras().toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.i("ru.draralix.android",
						"testGCM :in GcmIntentService.onHandleIntent: message Deleted messages on server = "
								+ intent.getExtras().toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

				Log.i("ru.draralix.android", "testGCM :in GcmIntentService.onHandleIntent: message = "
						+ extras.toString());

				String collapse_key = extras.getString("collapse_key");
				// Defaults to a full sync: any missing or non-numeric field below throws out of
				// the try and leaves this true.
				boolean should_do_full_db_sync = true;

				if (collapse_key != null && collapse_key.equals("full_database_update")) {
					should_do_full_db_sync = true;
				} else {
					try {

						String object_type_s = extras.getString("object_type");
						String db_update_type_s = extras.getString("db_update_type");

						int object_type = Integer.valueOf(object_type_s);
						int db_update_type = Integer.valueOf(db_update_type_s);

						// Zero for both fields carries no incremental change, so nothing is
						// applied here and the message falls through to a full sync.
						if ((object_type != 0) || (db_update_type != 0)) {

							String db_version_s = extras.getString("db_version");

							int db_version = Integer.valueOf(db_version_s);

							String id = extras.getString("id");
							String extra_data = extras.getString("extra_data");

							BackgroundSync backgroundSync = BackgroundSync.getSharedInstance();
							// While a background sync is running no incremental update is applied,
							// and the flag stays true, so a full sync is requested instead.
							if (!backgroundSync.isInProgress()) {

								Dao<DBVersion, Integer> dbVersionDao = TTDatabaseHelper.getSharedInstance()
										.getDbVersionDao();
								int localDbVersion = (int) DbUpdater.getLocalDbVersion(dbVersionDao);

								// Only a server version one or two ahead of the local one is
								// applied incrementally; for example local 10 accepts 11 or 12. An
								// older or equal version clears the flag, so neither an update nor
								// a full sync runs; a further-ahead version keeps the full sync.
								if (db_version > localDbVersion && (db_version - localDbVersion) <= 2) {
									// A false result from processUpdateMessage keeps the full-sync
									// fallback.
									if (DbUpdater.processUpdateMessage(db_version, object_type, db_update_type,
											id, extra_data, true)) {
										should_do_full_db_sync = false;
									}
								} else if (db_version <= localDbVersion) {
									should_do_full_db_sync = false;
								}
							}
						}
					} catch (Exception exp) {
						// ignored, falls back to a full sync
					}
				}

				if (should_do_full_db_sync) {
					DbUpdater.fullSync();
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
