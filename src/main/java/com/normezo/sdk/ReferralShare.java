package com.normezo.sdk;

import android.text.TextUtils;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoGeneralCons.NormeZoAppType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents the rules for sharing referrals.
 */
final class ReferralShare extends EventRule {

	/** Share app type. */
	private NormeZoAppType appType;
	/** Hash tags to include in the message. */
	private List<String> hashtags;
	/** The referral message template. */
	private String messageTemplate;
	/** Referral time limit. */
	private long timeLimit;
	/** Target IDs. */
	private long[] targetIds;

	@Override
	protected void parseFields(NormeZoEventTypes eventType, JSONObject json) {
		super.parseFields(eventType, json);
		// An unknown or missing app type deactivates the rule; the other fields then stay unset.
		appType = NormeZoAppType.getById(json.optInt("A"));
		if (appType == null) {
			setActive(false);
		} else {
			if (!json.isNull("B")) {
				final JSONArray htArray = json.optJSONArray("B");
				if (htArray != null && htArray.length() > 0) {
					hashtags = new ArrayList<String>(htArray.length());
					for (int i = 0; i < htArray.length(); i++) {
						// A null entry in the array becomes an empty string rather than being
						// dropped.
						hashtags.add(i, htArray.optString(i));
					}
				}
			}
			String msgTemplate = json.optString("C");
			if (TextUtils.isEmpty(msgTemplate)) {
				// The fallback template keeps the [url] tag, so the link is placed inline instead
				// of appended.
				msgTemplate = "Check out #[app_name] for #Android [url]";
			}
			String appName = NormeZo.getConf().getAppName();
			// Spaces are removed so the app name works as a single hashtag, for example "My App"
			// becomes "MyApp".
			appName = appName.replace(" ", "");
			messageTemplate = SdkUtils.replaceAppName(msgTemplate, appName);
			if (json.has("F") && !json.isNull("F")) {
				// 0 means no time limit was given.
				timeLimit = json.optLong("F");
			} else {
				timeLimit = 0;
			}
			if (json.has("G") && !json.isNull("G")) {
				final JSONArray idArray = json.optJSONArray("G");
				if (idArray != null && idArray.length() > 0) {
					targetIds = new long[idArray.length()];
					for (int i = 0; i < idArray.length(); i++) {
						// Entries that are not numbers become 0.
						targetIds[i] = idArray.optLong(i, 0);
					}
				}
			}
		}
	}

	/**
	 * @return share application type or NULL if none supported
	 */
	NormeZoAppType getAppType() {
		return appType;
	}

	/**
	 * @return the hash tags that should be added to the share message.
	 */
	List<String> getHashtags() {
		return hashtags;
	}

	/**
	 * @return the referral time limit.
	 */
	long getTimeLimit() {
		return timeLimit;
	}

	/**
	 * @return the targetIds
	 */
	long[] getTargetIds() {
		return targetIds;
	}

	boolean hasHashtags() {
		return hashtags != null && !hashtags.isEmpty();
	}

	private boolean supportsLink() {
		boolean rcode = true;
		// Only VK is treated as unable to take a link; every other app type gets a shortened link.
		switch (appType) {
		case VK:
			rcode = false;
			break;
		default:
			break;
		}
		return rcode;
	}

	/**
	 * Builds the share text to share the current app. It performs calculations and calls a network service which requires it to be executed
	 * in a background thread. So please make sure to run this method in other thread than the main UI one.
	 * 
	 * @return The share text or null on failure.
	 */
	String buildShareText() {
		String rcode = null;
		try {
			// First create the token
			final String tokenData = "" + NormeZoManager.getInstance().getUserId() + ';' + NormeZoManager.getInstance().getApiKey() + ';'
					+ SdkUtils.randomUuid();
			// A null token ends the build early and the method returns null.
			final String token = SdkUtils.encrypt(tokenData);
			if (token != null) {
				String shortUrl = null;
				if (supportsLink()) {
					HttpRequester requester = null;
					try {
						requester = new HttpRequester();
						final String decodedLink = String.format("http://r.referral-links.example/?token=%s&a=%s&b=%s&",
								URLEncoder.encode(token, "UTF-8"), NormeZoManager.getInstance().getApiKey(), getEventType().getId());
						final Response response = requester.send(new BitlyShortenRequest(decodedLink));
						if (response != null && response.isSuccess()) {
							final JSONObject responseJson = response.toJson();
							if (responseJson != null) {
								final int statusCode = responseJson.optInt("status_code");
								// The shortening service reports errors in the body's status_code,
								// so an HTTP success alone is not enough.
								if (statusCode != 200) {
									NormeZoLog.reportWarning(EventDispatchTask.class.getName() + '-' + responseJson.toString());
								} else {
									final JSONObject dataJson = responseJson.optJSONObject("data");
									if (dataJson != null) {
										shortUrl = dataJson.optString("url");
									}
								}
							}
						}
					} catch (Throwable t) {
						NormeZoLog.logErrorThrowable(t);
					} finally {
						if (requester != null) {
							// The requester is shut down on every path, including failures.
							requester.shutdown();
						}
					}
				} else {
					// Format+Encode it
					shortUrl = buildShortUrl(token);
				}
				if (shortUrl == null) {
					// When shortening fails or returns nothing, the long link is used so the share
					// text always has a URL.
					shortUrl = buildShortUrl(token);
				}
				StringBuilder shareText;
				if (TextUtils.isEmpty(messageTemplate)) {
					shareText = new StringBuilder(shortUrl);
				} else {
					// Replace tag with short url
					shareText = new StringBuilder(messageTemplate);
					final int urlIndex = shareText.indexOf("[url]");
					if (urlIndex != -1) {
						// Only the first [url] tag is replaced; any later ones stay in the text.
						shareText.replace(urlIndex, urlIndex + "[url]".length(), shortUrl);
					} else {
						// Attach it to the end
						shareText.append(' ').append(shortUrl);
					}

					// Per App-Type specific text changes:
					switch (appType) {
					case TWITTER:
						// The mention is appended after the URL, so it is added even when the
						// template had no [url] tag.
						shareText.append(" @ShareLinkSdk");
						break;
					default:
						break;
					}

				}
				rcode = shareText.toString();
			}
		} catch (Throwable t) {
			NormeZoLog.logErrorThrowable(t);
		}
		return rcode;
	}

	private String buildShortUrl(String token) throws UnsupportedEncodingException {
		return String.format("http://r.referral-links.example/?token=%s&a=%s&b=%s&", URLEncoder.encode(token, "UTF-8"),
				NormeZoManager.getInstance().getApiKey(), getEventType().getId());
	}
}
