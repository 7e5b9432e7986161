/*
 * Holds only static final values that other code reads: service keys, storage sub-paths, broadcast
 * actions, intent extras, shared-preference keys with their stored option values, player settings
 * and list colours. Many of these values are written to preferences or carried in intents. Their
 * text and numbers therefore have to stay the same from one release to the next, or saved data and
 * senders stop matching.
 */
package ru.draralix.common;

import android.graphics.Color;

/**
 * Keys, names and fixed values shared by the app. Keys, ids and secrets of outside services are
 * placeholders.
 */
public final class Constants {

	// Outside services (placeholders)
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String LAST_FM_API_KEY = "YOUR_LAST_FM_API_KEY";
	public static final String SMS_SECRET_KEY = "YOUR_SMS_SECRET_KEY";
	public static final String NORMEZO_APP_ID = "YOUR_NORMEZO_APP_ID";
	public static final String NORMEZO_APP_KEY = "YOUR_NORMEZO_APP_KEY";
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Seven days in milliseconds: 1000 × 3600 × 24 × 7 = 604,800,000, computed in long arithmetic
	 * because of the L suffix.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000L * 3600 * 24 * 7;

	public static final String FEEDBACK_EMAIL = "feedback@music-service.example";
	public static final String URL_RECALL = "market://details?id=ru.draralix.android";
	public static final String PAGE_FACEBOOK = "http://www.facebook.com/draralix";
	public static final String PAGE_TWITTER = "http://twitter.com/draralix";
	public static final String PAGE_VK = "http://vk.com/draralix";

	/**
	 * 62 characters: lowercase letters, then uppercase letters, then digits.
	 */
	public static final String ALPHANUMERIC_SYMBOLS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	// Storage: the app's folder under the main path, its cache folder ending in a separator
	public static final String DRARALIX_SUB_PATH = "/draralix";
	/**
	 * Built on DRARALIX_SUB_PATH, giving "/draralix/cache/". The trailing separator lets a file
	 * name be joined by plain concatenation, and the ringtones path below follows the same
	 * pattern.
	 */
	public static final String CACHE_SUB_PATH = DRARALIX_SUB_PATH + "/cache/";
	public static final String RINGTONES_SUB_PATH = DRARALIX_SUB_PATH + "/ringtones/";
	/**
	 * A whole-number percentage: 30 means thirty percent, not a fraction such as 0.3.
	 */
	public static final int ALLOWED_CACHE_FOLDER_SIZE_IN_PERSENTS = 30;

	// Broadcasts and intent actions
	public static final String DB_UPDATED_BROADCAST = "ru.draralix.android.DB_UPDATED";
	/**
	 * The action strings carry the app's package as a prefix, which keeps them apart from other
	 * apps' actions. Intent filters and senders must use exactly the same text.
	 */
	public static final String WIDGET_ACTION_PLAY = "ru.draralix.android.WIDGET_PLAY";
	public static final String WIDGET_ACTION_NEXT = "ru.draralix.android.WIDGET_NEXT";
	public static final String WIDGET_ACTION_PREV = "ru.draralix.android.WIDGET_PREV";
	public static final String NOTIF_ACTION_PLAY = "ru.draralix.android.NOTIF_PLAY";
	public static final String NOTIF_ACTION_NEXT = "ru.draralix.android.NOTIF_NEXT";
	public static final String NOTIF_ACTION_PREV = "ru.draralix.android.NOTIF_PREV";
	public static final String NOTIF_ACTION_MENU = "ru.draralix.android.NOTIF_MENU";
	public static final String NOTIF_ACTION_EQ = "ru.draralix.android.NOTIF_EQ";
	public static final String NOTIF_ACTION_SHARE = "ru.draralix.android.NOTIF_SHARE";
	public static final String NOTIF_ACTION_FAVOURITE = "ru.draralix.android.NOTIF_FAVOURITE";
	public static final String NOTIF_ACTION_OFFLINE = "ru.draralix.android.NOTIF_OFFLINE";

	// Intent extras
	public static final String B_HEADER1 = "header1";
	public static final String B_HEADER2 = "header2";
	/**
	 * Extra keys: the sender and the receiver of an intent must use the same strings.
	 */
	public static final String B_IMAGE_URL = "imageUrl";

	// Shared preferences
	public static final String SHARED_PREFERENCES_NAME = "DraralixPrefs";
	/**
	 * Each value is the key a setting is stored under. Renaming a value makes settings saved under
	 * the old text unreadable; renaming only the constant is harmless.
	 */
	public static final String USER_ID = "userId";
	public static final String USER_FREE_SPACE_IN_CLOUD = "userFreeSpaceInCloud";
	public static final String ACTUAL_CACHE_FOLDER_SIZE_IN_MBS = "actualCacheFolderSizeInMbs";
	public static final String LAST_INSTALLED_VERSION_CODE = "lastInstalledVersionCode";
	public static final String SHOULD_FORCE_SYNC = "shouldForceSync";
	public static final String NEED_CLEAN_OLD_CACHED_COVERS = "needCleanOldCachedCovers";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	public static final String APP_FIRST_LAUNCH_TIME = "appFirstLaunchTime";
	public static final String APP_LAUNCHES_COUNT = "appLaunchesCount";
	public static final String APP_IS_BEGGAR_WINDOW_SHOWN = "appIsBeggarWindowShown";
	public static final String APP_SHOULD_SHOW_BEGGAR_WINDOW = "appShouldShowBeggarWindow";
	public static final String APP_SHOULD_DELETE_ALL_FILES = "appShouldDeleteAllFiles";
	public static final String APP_SHOULD_OFFER_HELP_PAGES = "appShouldOfferHelpPages";
	public static final String APP_SHOULD_SEARCH_OFFLINE_SONGS = "appShouldSearchOfflineSongs";
	public static final String APP_SHOULD_SHOW_GESTURES_HELP = "appShouldShowGesturesHelp";
	public static final String APP_SHOULD_SHOW_SHAKE_TOAST = "appShouldShowShakeToast";
	public static final String APP_SHOULD_START_SPACE_CHECK = "appShouldStartSpaceCheck";
	public static final String APP_SPACE_CHECK_LAST_TIME = "appSpaceCheckLastTime";
	public static final String APP_USER_FIRST_TIME_LAUNCHED_APPLICATION = "appUserFirstTimeLaunchedApplication";
	public static final String APP_USER_FIRST_TIME_LAUNCHED_MAIN_SCREEN = "appUserFirstTimeLaunchedMainScreen";
	public static final String SP_ENTITY_NAME = "entityName";
	public static final String SP_ENTITY_ID = "entityId";
	public static final String SP_ENTITY_PATH = "entityPath";
	public static final String SP_SHOULD_OPEN_MENU = "shouldOpenMenu";
	public static final String SP_MAIN_PATH = "mainPath";
	public static final String SP_MANUAL_OFFLINE = "manualOffline";
	public static final String SP_NOTIFICATIONS_ENABLED = "notificationsEnabled";
	public static final String SP_SCROBBLING_ENABLED = "scrobblingEnabled";
	public static final String SP_SHOULD_PLAY_ON_HEADSET_PLUG = "shouldPlayOnHeadsetPlug";
	public static final String SP_SONG_INDEX_LAST_PLAYED = "songIndexLastPlayed";
	public static final String SP_SORT_TYPE = "sortType";
	public static final String SP_COVERS_DOWNLOAD_MODE = "coversDownloadMode";
	/**
	 * Stored under SP_COVERS_DOWNLOAD_MODE. The numbers themselves are saved, so changing them
	 * reinterprets settings already on the device.
	 */
	public static final int SP_COVERS_DOWNLOAD_AT_FAST_CONNECTION = 1;
	public static final int SP_COVERS_DOWNLOAD_AT_ANY_CONNECTION = 2;
	public static final String SP_SHAKE_MODE = "shakeMode";
	/**
	 * Values for SP_SHAKE_MODE, stored as numbers in the same way as the cover modes.
	 */
	public static final int SP_SHAKE_NEXT = 1;
	public static final int SP_SHAKE_PAUSE_TOGGLE = 2;
	public static final String SP_SHAKE_SENSITIVITY = "shakeSensitivity";
	/**
	 * A value for SP_SHAKE_SENSITIVITY.
	 */
	public static final int SP_SHAKE_SENS_MEDIUM = 30;

	// Player
	public static final String P_REPEAT_TYPE = "repeatType";
	public static final String P_IS_SHUFFLE = "isShuffle";
	/**
	 * Values of P_REPEAT_TYPE: none, the whole playlist, or a single song.
	 */
	public static final int P_REPEAT_NONE = 0;
	public static final int P_REPEAT_PLAYLIST = 1;
	public static final int P_REPEAT_SONG = 2;

	// List text colours: normal, and dimmed for what can't play offline
	public static final int LV_TEXT1_COLOR_NORMAL = Color.rgb(0x22, 0x22, 0x22);
	/**
	 * Color.rgb gives an opaque ARGB int: (0x22, 0x22, 0x22) becomes 0xFF222222. The offline
	 * colours use higher components, so they are lighter.
	 */
	public static final int LV_TEXT2_COLOR_NORMAL = Color.rgb(0x66, 0x66, 0x66);
	public static final int LV_TEXT1_COLOR_OFFLINE = Color.rgb(0xAA, 0xAA, 0xAA);
	public static final int LV_TEXT2_COLOR_OFFLINE = Color.rgb(0xCC, 0xCC, 0xCC);
}
