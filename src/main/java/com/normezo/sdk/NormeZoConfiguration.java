/*
 * Holds the SDK's runtime settings and the look of each event page. Simple settings are plain
 * fields with getters and setters. The event-result listener is kept either strongly or, when it
 * is a Context, through a WeakReference. getUiConfByEventType lazily builds one NormeZoPageConf
 * per event type under uiConfLock, and each page conf merges remote JSON from parseFromJson with
 * values set locally, with the local values always winning. A separate set, guarded by
 * occuredEventTypesLock, records event types the app reports as having already happened.
 */
package com.normezo.sdk;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Final, and its only constructor has package access, so instances are created only by code in
 * this package.
 */
public final class NormeZoConfiguration {

	
	/**
	 * Starts as an address built from the API key, and setSupportEmail replaces it only with a
	 * non-empty value.
	 */
	private String supportEmail;
	private boolean useHttps;
	private String appName;
	private boolean isRtl;
	private boolean disabledDeviceTracking;
	
	/**
	 * At most one of this and the weak reference below is non-null at a time, and
	 * setOnEventResultListener decides which one holds the listener.
	 */
	private NormeZoOnEventResultListener onEventResultListenerHardReference;
	private WeakReference<NormeZoOnEventResultListener> onEventResultListenerWeakReference;
	
	/**
	 * Stays null until the first getUiConfByEventType call, and is read and written only while
	 * holding uiConfLock.
	 */
	private Map<NormeZoEventTypes, NormeZoPageConf> uiConf;
	
	
	/**
	 * Null until the first event type is reported, and written only while holding
	 * occuredEventTypesLock.
	 */
	private Set<NormeZoEventTypes> occuredEventTypes;
	private Object occuredEventTypesLock;
	private Object uiConfLock;
	
	NormeZoConfiguration(){
		occuredEventTypes = null;
		// Both locks are created eagerly here, because the collections they guard are created
		// lazily inside synchronized blocks that need a non-null lock object.
		occuredEventTypesLock = new Object();
		
		onEventResultListenerHardReference = null;
		onEventResultListenerWeakReference = null;
		
		// The default address is built from the API key, so NormeZoManager must already hold its
		// instance when this configuration is constructed.
		supportEmail = String.format("feedback-%s@support.example", NormeZoManager.getInstance().getApiKey());
		useHttps = false;
		appName = null;
		isRtl = false;
		disabledDeviceTracking = false;
		
		uiConfLock = new Object();
		uiConf = null;
	}
	
	public String getAppName() {
		return appName;
	}
	void setAppName(String appName) {
		this.appName = appName;
	}
	
	
	public boolean isUseHttps() {
		return useHttps;
	}

	public void setUseHttps(boolean useHttps) {
		this.useHttps = useHttps;
	}

	public String getSupportEmail() {
		return supportEmail;
	}
	
	public boolean isRtl() {
		return isRtl;
	}

	public void setRtl(boolean isItRtl) {
		this.isRtl = isItRtl;
	}
	
	/**
	 * TextUtils.isEmpty is true for both null and "", so either input only logs an error and the
	 * previous address stays in place.
	 */
	public void setSupportEmail(String supportEmail) {
		if(TextUtils.isEmpty(supportEmail)){
			NormeZoLog.logError("Please use valid email address for support email");
		}else{
			this.supportEmail = supportEmail;
		}
	}

	public String getGooglePlayIntentUri(Context context){
		return "market://details?id=" + context.getPackageName();
	}
	
	public boolean isDeviceTrackingDisabled() {
		return disabledDeviceTracking;
	}

	public void disableDeviceTracking(boolean disabledDeviceTracking) {
		this.disabledDeviceTracking = disabledDeviceTracking;
	}
	
	/**
	 * Returns the weakly held listener while it is still reachable, and otherwise falls back to
	 * the hard reference. The hard reference is null whenever the weak path was chosen, so a
	 * Context listener that has been garbage collected makes this return null.
	 */
	public NormeZoOnEventResultListener getOnEventResultListener(){
		if(onEventResultListenerWeakReference != null && onEventResultListenerWeakReference.get() != null){
			return onEventResultListenerWeakReference.get();
		}else {
			return onEventResultListenerHardReference;
		}
	}

	public void setOnEventResultListener(NormeZoOnEventResultListener onEventResultListener) {
		// Null clears both references, so getOnEventResultListener returns null afterwards.
		if(onEventResultListener == null){
			this.onEventResultListenerHardReference = null;
			this.onEventResultListenerWeakReference = null;
			return;
		}
		// Contexts are held weakly to avoid leaking them
		if(onEventResultListener instanceof Context || onEventResultListener instanceof Application){
			this.onEventResultListenerWeakReference = new WeakReference<NormeZoOnEventResultListener>(onEventResultListener);
			this.onEventResultListenerHardReference = null;
		} else {
			this.onEventResultListenerHardReference = onEventResultListener;
			this.onEventResultListenerWeakReference = null;
		}
	}

	
	/**
	 * Creates the map and the entry for this type on first use, inside the lock, so concurrent
	 * callers get the same NormeZoPageConf object. Later calls return that same object, which is
	 * why setters called on it persist. HashMap accepts a null key, so a null eventType gets its
	 * own entry as well.
	 */
	public NormeZoPageConf getUiConfByEventType(NormeZoEventTypes eventType){
		synchronized (uiConfLock) {
			if(uiConf == null){
				uiConf = new HashMap<NormeZoAdvancedListener.NormeZoEventTypes, NormeZoPageConf>();
			}
			if(!uiConf.containsKey(eventType)){
				// NormeZoPageConf is an inner class, so this instance is bound to this
				// configuration and its parseFromJson reads this configuration's appName.
				uiConf.put(eventType, new NormeZoPageConf());
			}
			return uiConf.get(eventType);
		}
	}
	
	/**
	 * Records that the app has seen an event of this type. A null type is logged and ignored, and
	 * any exception is logged instead of being thrown to the caller.
	 */
	void indicateEventOccuredIndependentlyAtApp(NormeZoEventTypes eventType){
		try {
			if(eventType == null){
				NormeZoLog.logError("Error while indicating occurrence of event " + "- Please make sure the eventType is not null");
				return;
			}
			synchronized (occuredEventTypesLock) {
				if (occuredEventTypes == null) {
					// Initial capacity 0 keeps the set minimal until types are actually added, and
					// adding a type that is already present leaves the set unchanged.
					occuredEventTypes = new HashSet<NormeZoEventTypes>(0);
				}
				occuredEventTypes.add(eventType);
			}
		} catch (Throwable t) {
			// eventType cannot be null here, because the null case returned earlier, so calling
			// name() is valid.
			NormeZoLog.logErrorWithCause("Error while indicating occurrence of event of type " + eventType.name(), t);
		}
	}


	
	/**
	 * Returns the same set object that indicateEventOccuredIndependentlyAtApp writes to, not a
	 * copy, or null if no type has been recorded yet.
	 */
	final Set<NormeZoEventTypes> getOccuredEventTypes() {
		synchronized (occuredEventTypesLock) {
			return occuredEventTypes;
		}
	}
	
	/**
	 * Appearance settings for one event page. Each property has a numeric code, and the codes set
	 * through local setters are remembered so that remote JSON parsed later leaves those
	 * properties untouched.
	 */
	public  class NormeZoPageConf{
		
		/**
		 * Property codes 1 to 28, matched against the "A" field of each remote JSON entry in
		 * parseFromJson and recorded in propertiesChangedByUser by the setters.
		 */
		protected static final long SHOW_TOP_ICON_CODE = 1L;
		protected static final long TOP_ICON_DRAWABLE_NAME = 2L;
		protected static final long MAIN_TITLE = 3L;
		protected static final long SECONDARY_TITLE = 4L;
		protected static final long HEADER_BG_COLOR = 5L;
		
		protected static final long OPTION1_TEXT = 6L;
		protected static final long OPTION1_TEXT_IS_BOLD = 7L;
		protected static final long OPTION1_TEXT_SHOW_ICON = 8L;
		
		protected static final long OPTION2_TEXT = 9L;
		protected static final long OPTION2_TEXT_IS_BOLD = 10L;
		protected static final long OPTION2_IND_SHOW = 11L;
		
		protected static final long OPTION3_TEXT = 12L;
		protected static final long OPTION3_TEXT_IS_BOLD = 13L;
		protected static final long OPTION3_IND_SHOW = 14L;
		
		protected static final long OPTION1_BTN_BG_COLOR = 15L;
		protected static final long OPTION2_BG_COLOR = 16L;
		protected static final long OPTION3_BG_COLOR = 17L;
		
		protected static final long OPTION1_TEXT_COLOR = 18L;
		protected static final long OPTION2_TEXT_COLOR = 19L;
		protected static final long OPTION3_TEXT_COLOR = 20L;
		
		protected static final long SELECTION_COLOR = 21L;
		protected static final long BODY_BG_COLOR = 22L;
		protected static final long OPTION1_DRAWABLE_NAME = 23L;
		protected static final long OPTION2_DRAWABLE_NAME = 24L;
		protected static final long OPTION_SEPARATOR_TEXT = 25L;  
		protected static final long DEFAULT_TEXT_COLOR = 26L;
		protected static final long MAIN_TITLE_TEXT_COLOR = 27L;
		protected static final long SECONDARY_TITLE_TEXT_COLOR = 28L;
		
		/**
		 * When false, parseFromJson ignores remote data entirely and isCustomizedByUser returns
		 * true.
		 */
		protected boolean allowNormeZoCustomization;
		/**
		 * Stays 0 until parseFromJson accepts a config, then holds that config's "id".
		 */
		protected long confId;
		
		protected boolean showTopIcon;
		protected Drawable topIconDrawable;
		protected int mainTitleTextColor;
		protected int secondaryTitleTextColor;
		protected String mainTitle;
		protected String secondaryTitle;
		protected int headerBGColor;
		protected int bodyBGColor;
		
		protected String option1BtnText;
		protected boolean option1BtnTextIsBold;
		protected boolean option1BtnTextShowIcon;
		protected int option1BtnTextColor;
		protected int option1BtnBGColor;
		protected Drawable option1BtnDrawable;
	
		protected String option2BtnText;
		protected boolean option2BtnTextIsBold;
		protected boolean showOption2Btn;
		protected Drawable option2BtnDrawable;
		protected int option2BtnTextColor;
		protected int option2BtnBGColor;
		
		protected String option3BtnText;
		protected boolean option3BtnTextIsBold;
		protected boolean showOption3Btn;
		protected int option3BtnTextColor;
		protected int option3BtnBGColor;

		protected int defaultTextColor;
		protected int selectionBGColor;
		protected String optionsSeparatorText;
		
		/**
		 * Null until the first setter runs, then holds the codes of every property set locally.
		 */
		protected Set<Long> propertiesChangedByUser;
		
		
		/**
		 * Like every setter in this class except setAllowNormeZoCustomization, this stores the
		 * value, records the property code so parseFromJson will not overwrite it, and returns
		 * this so calls can be chained.
		 */
		public final NormeZoPageConf setDefaultTextColor(int defaultTextColor) {
			this.defaultTextColor = defaultTextColor;
			updatePropertyChangedByUser(DEFAULT_TEXT_COLOR);
			return this;
		}

		/**
		 * Defaults show the top icon and the option 2 and 3 buttons, and only option 1 text is
		 * bold. Every color starts at 0, while texts and drawables stay null until set locally or
		 * parsed.
		 */
		public NormeZoPageConf() {
			this.allowNormeZoCustomization = true;
			
			this.confId = 0;
			this.showTopIcon = true;
			this.mainTitleTextColor = 0;
			this.secondaryTitleTextColor = 0;
			
			this.headerBGColor = 0;
			this.selectionBGColor = 0;
			this.bodyBGColor = 0;
			this.defaultTextColor = 0;
			
			this.option1BtnTextIsBold = true;
			this.option1BtnTextShowIcon = true;
			this.option1BtnTextColor = 0;
			this.option1BtnBGColor = 0;
			
			this.option2BtnTextIsBold = false;
			this.showOption2Btn = true;
			this.option2BtnTextColor = 0;
			this.option2BtnBGColor = 0;

			this.option3BtnTextIsBold = false;
			this.showOption3Btn = true;
			this.option3BtnTextColor = 0;
			this.option3BtnBGColor = 0;
		}
		
		long getConfId() {
			return confId;
		}
		
		/**
		 * True once any setter has recorded a property, or when remote customization has been
		 * turned off.
		 */
		boolean isCustomizedByUser(){
			return (propertiesChangedByUser != null  && !(propertiesChangedByUser.isEmpty())) || !allowNormeZoCustomization;
		}
		
		/**
		 * Applies a remote config to every property that has not been set locally, and returns
		 * whether the config was accepted.
		 */
		boolean parseFromJson(JSONObject confJson){
			try{
				if(!allowNormeZoCustomization){
					return false;
				}
				// Expects a shape like {"id": 7, "B": [{"A": 3, "B": "Welcome"}]}, and returns
				// false when "id" or the "B" array is missing.
				if(confJson == null || !confJson.has("id") || !confJson.has("B")){
					return false;
				}
				JSONArray confData = confJson.getJSONArray("B");
				// confId is set before the entries are read, so it keeps the new id even if a
				// later entry throws.
				confId = confJson.getLong("id");
				JSONObject entry;
				long propertyId;
				String entryVal;
				
				for (int i = 0; i < confData.length(); i++) {
					entry = confData.getJSONObject(i);
					// Entries missing either the "A" property code or the "B" string value are
					// skipped, and the remaining entries are still applied.
					if(entry == null || !entry.has("A") || !entry.has("B")){
						continue;
					}
					propertyId = entry.getLong("A");
					entryVal = entry.getString("B");
					// A code that a setter has recorded is skipped here. For example, after
					// setMainTitle is called, an entry with "A" 3 no longer changes mainTitle.
					if(propertiesChangedByUser != null && propertiesChangedByUser.contains(propertyId)){
						//do nothing this property was already changed by user
					} else if(propertyId == SHOW_TOP_ICON_CODE){
						// Boolean properties arrive as strings and are read with SdkUtils.isOne.
						showTopIcon = SdkUtils.isOne(entryVal);
					} else if(propertyId == TOP_ICON_DRAWABLE_NAME){
						// Drawables are loaded by name using the context currently held by
						// NormeZoManager.
						topIconDrawable = SdkUtils.loadDrawable(NormeZoManager.getInstance().getContextRef().get(), entryVal);
					} else if(propertyId == MAIN_TITLE){
						// Titles pass through SdkUtils.replaceAppName together with the enclosing
						// configuration's appName.
						mainTitle = SdkUtils.replaceAppName(entryVal, getAppName());
					} else if(propertyId == MAIN_TITLE_TEXT_COLOR){
						mainTitleTextColor = SdkUtils.parseColor(entryVal);
					} else if(propertyId == SECONDARY_TITLE){
						secondaryTitle = SdkUtils.replaceAppName(entryVal, getAppName());
					} else if(propertyId == SECONDARY_TITLE_TEXT_COLOR){
						secondaryTitleTextColor = SdkUtils.parseColor(entryVal);
					} else if(propertyId == HEADER_BG_COLOR){
						headerBGColor = SdkUtils.parseColor(entryVal);
					} else if(propertyId == BODY_BG_COLOR){
						bodyBGColor = SdkUtils.parseColor(entryVal);
					} else if(propertyId == OPTION1_TEXT){
						option1BtnText = entryVal;
					} else if(propertyId == OPTION1_TEXT_COLOR){
						option1BtnTextColor = SdkUtils.parseColor(entryVal);
					} else if(propertyId == OPTION1_BTN_BG_COLOR){
						option1BtnBGColor = SdkUtils.parseColor(entryVal);
					} else if(propertyId == OPTION1_TEXT_IS_BOLD){
						option1BtnTextIsBold = SdkUtils.isOne(entryVal);
					} else if(propertyId == OPTION1_TEXT_SHOW_ICON){
						option1BtnTextShowIcon = SdkUtils.isOne(entryVal);
					} else if(propertyId == OPTION2_IND_SHOW){
						showOption2Btn = SdkUtils.isOne(entryVal);
					} else if(propertyId == OPTION2_TEXT_IS_BOLD){
						option2BtnTextIsBold = SdkUtils.isOne(entryVal);
					} else if(propertyId == OPTION2_TEXT){
						option2BtnText = entryVal;
					} else if(propertyId == OPTION2_BG_COLOR){
						option2BtnBGColor = SdkUtils.parseColor(entryVal);
					} else if(propertyId == OPTION2_TEXT_COLOR){
						option2BtnTextColor = SdkUtils.parseColor(entryVal);
					} else if(propertyId == OPTION3_TEXT_IS_BOLD){
						option3BtnTextIsBold = SdkUtils.isOne(entryVal);
					} else if(propertyId == OPTION3_IND_SHOW){
						showOption3Btn = SdkUtils.isOne(entryVal);
					} else if(propertyId == OPTION3_TEXT){
						option3BtnText = entryVal;
					} else if(propertyId == OPTION3_BG_COLOR){
						option3BtnBGColor = SdkUtils.parseColor(entryVal);
					} else if(propertyId == OPTION3_TEXT_COLOR){
						option3BtnTextColor = SdkUtils.parseColor(entryVal);
					} else if(propertyId == SELECTION_COLOR){
						selectionBGColor = SdkUtils.parseColor(entryVal);
					} else if(propertyId == OPTION_SEPARATOR_TEXT){
						optionsSeparatorText = entryVal;
					} else if(propertyId == OPTION1_DRAWABLE_NAME){
						option1BtnDrawable = SdkUtils.loadDrawable(NormeZoManager.getInstance().getContextRef().get(), entryVal);
					} else if(propertyId == OPTION2_DRAWABLE_NAME){
						option2BtnDrawable = SdkUtils.loadDrawable(NormeZoManager.getInstance().getContextRef().get(), entryVal);
					} else if(propertyId == DEFAULT_TEXT_COLOR){
						defaultTextColor = SdkUtils.parseColor(entryVal);
					}
				}
				// Returns true even when the array is empty or no entry changed anything.
				return true;
			} catch (Throwable t){
				NormeZoLog.logErrorThrowable(t);
				return false;
			} 
			
		}
		
		/**
		 * Creates the set on first use. Recording the same code twice has no further effect,
		 * because it is a set.
		 */
		protected void updatePropertyChangedByUser(long propertyId){
			if(propertiesChangedByUser == null){
				propertiesChangedByUser = new HashSet<Long>();
			}
			propertiesChangedByUser.add(propertyId);
		}

		/**
		 * Reads the same field as getSelectionBGColor.
		 */
		public int getDefaultSelectedBackgroundColor() {
			return selectionBGColor;
		}
		
		public final boolean isShowTopIcon() {
			return showTopIcon;
		}

		public final Drawable getTopIconDrawable() {
			return topIconDrawable;
		}

		public final String getMainTitle() {
			return mainTitle;
		}

		public final String getSecondaryTitle() {
			return secondaryTitle;
		}

		public final int getHeaderBGColor() {
			return headerBGColor;
		}

		public final int getBodyBGColor() {
			return bodyBGColor;
		}

		public NormeZoPageConf setOption1BtnBGColor(int option1BtnBGColor) {
			this.option1BtnBGColor = option1BtnBGColor;
			updatePropertyChangedByUser(OPTION1_BTN_BG_COLOR);
			return this;
		}

		public NormeZoPageConf setOption1BtnText(String OPTION1_BTN_TEXT) {
			this.option1BtnText = OPTION1_BTN_TEXT;
			updatePropertyChangedByUser(OPTION1_TEXT);
			return this;
		}

		public NormeZoPageConf setOption1BtnTextColor(int option1BtnTextColor) {
			this.option1BtnTextColor = option1BtnTextColor;
			updatePropertyChangedByUser(OPTION1_TEXT_COLOR);
			return this;
		}

		public NormeZoPageConf setOption1BtnTextIsBold(boolean option1BtnTextIsBold) {
			this.option1BtnTextIsBold = option1BtnTextIsBold;
			updatePropertyChangedByUser(OPTION1_TEXT_IS_BOLD);
			return this;
		}

		public NormeZoPageConf setOption1BtnTextShowIcon(boolean option1BtnTextShowIcon) {
			this.option1BtnTextShowIcon = option1BtnTextShowIcon;
			updatePropertyChangedByUser(OPTION1_TEXT_SHOW_ICON);
			return this;
		}

		public NormeZoPageConf setOption2BtnBGColor(int option2BtnBGColor) {
			this.option2BtnBGColor = option2BtnBGColor;
			updatePropertyChangedByUser(OPTION2_BG_COLOR);
			return this;
		}

		public NormeZoPageConf setOption2BtnTextColor(int option2BtnTextColor) {
			this.option2BtnTextColor = option2BtnTextColor;
			updatePropertyChangedByUser(OPTION2_TEXT_COLOR);
			return this;
		}

		public NormeZoPageConf setOption2BtnText(String option2Text) {
			this.option2BtnText = option2Text;
			updatePropertyChangedByUser(OPTION2_TEXT);
			return this;
		}

		public NormeZoPageConf setOption2BtnTextIsBold(boolean option2TextIsBold) {
			this.option2BtnTextIsBold = option2TextIsBold;
			updatePropertyChangedByUser(OPTION2_TEXT_IS_BOLD);
			return this;
		}

		public NormeZoPageConf setOption3BtnBGColor(int option3BtnBGColor) {
			this.option3BtnBGColor = option3BtnBGColor;
			updatePropertyChangedByUser(OPTION3_BG_COLOR);
			return this;
		}

		public NormeZoPageConf setOption3BtnTextColor(int option3BtnTextColor) {
			this.option3BtnTextColor = option3BtnTextColor;
			updatePropertyChangedByUser(OPTION3_TEXT_COLOR);
			return this;
		}

		public NormeZoPageConf setOption3BtnText(String option3Text) {
			this.option3BtnText = option3Text;
			updatePropertyChangedByUser(OPTION3_TEXT);
			return this;
		}

		public NormeZoPageConf setOption3BtnTextIsBold(boolean option3TextIsBold) {
			this.option3BtnTextIsBold = option3TextIsBold;
			updatePropertyChangedByUser(OPTION3_TEXT_IS_BOLD);
			return this;
		}

		public NormeZoPageConf setShowOption2Btn(boolean showOption2Btn) {
			this.showOption2Btn = showOption2Btn;
			updatePropertyChangedByUser(OPTION2_IND_SHOW);
			return this;
		}

		public NormeZoPageConf setShowOption3Btn(boolean showOption3Btn) {
			this.showOption3Btn = showOption3Btn;
			updatePropertyChangedByUser(OPTION3_IND_SHOW);
			return this;
		}

		public final String getOptionsSeparatorText() {
			return optionsSeparatorText;
		}

		public final Drawable getOption1BtnDrawable() {
			return option1BtnDrawable;
		}

		public final NormeZoPageConf setOption1BtnDrawable(Drawable option1BtnDrawable) {
			this.option1BtnDrawable = option1BtnDrawable;
			updatePropertyChangedByUser(OPTION1_DRAWABLE_NAME);
			return this;
		}

		public final Drawable getOption2BtnDrawable() {
			return option2BtnDrawable;
		}

		public final NormeZoPageConf setOption2BtnDrawable(Drawable option2BtnDrawable) {
			this.option2BtnDrawable = option2BtnDrawable;
			updatePropertyChangedByUser(OPTION2_DRAWABLE_NAME);
			return this;
		}

		public int getDefaultTextColor() {
			return defaultTextColor;
		}

		/**
		 * Does not record a property code. Passing false blocks later parseFromJson calls and
		 * makes isCustomizedByUser return true.
		 */
		public final NormeZoPageConf setAllowNormeZoCustomization(boolean allowNormeZoCustomization) {
			this.allowNormeZoCustomization = allowNormeZoCustomization;
			return this;
		}

		/**
		 * Writes the same field and records the same code as setSelectionBGColor, so the two
		 * setters are interchangeable.
		 */
		public final NormeZoPageConf setDefaultSelectedBackgroundColor(int defaultSelectedBackgroundColor) {
			this.selectionBGColor = defaultSelectedBackgroundColor;
			updatePropertyChangedByUser(SELECTION_COLOR);
			return this;
		}

		public final NormeZoPageConf setShowTopIcon(boolean showTopIcon) {
			this.showTopIcon = showTopIcon;
			updatePropertyChangedByUser(SHOW_TOP_ICON_CODE);
			return this;
		}

		public final NormeZoPageConf setTopIconDrawable(Drawable topIconDrawable) {
			this.topIconDrawable = topIconDrawable;
			updatePropertyChangedByUser(TOP_ICON_DRAWABLE_NAME);
			return this;
		}

		public final NormeZoPageConf setMainTitle(String mainTitle) {
			this.mainTitle = mainTitle;
			updatePropertyChangedByUser(MAIN_TITLE);
			return this;
		}

		public final NormeZoPageConf setSecondaryTitle(String secondaryTitle) {
			this.secondaryTitle = secondaryTitle;
			updatePropertyChangedByUser(SECONDARY_TITLE);
			return this;
		}

		public final NormeZoPageConf setHeaderBGColor(int headerBGColor) {
			this.headerBGColor = headerBGColor;
			updatePropertyChangedByUser(HEADER_BG_COLOR);
			return this;
		}

		public final NormeZoPageConf setBodyBGColor(int bodyBGColor) {
			this.bodyBGColor = bodyBGColor;
			updatePropertyChangedByUser(BODY_BG_COLOR);
			return this;
		}

		public final NormeZoPageConf setMainTitleTextColor(int color) {
			this.mainTitleTextColor = color;
			updatePropertyChangedByUser(MAIN_TITLE_TEXT_COLOR);
			return this;
		}
		
		public final NormeZoPageConf setSecondaryTitleTextColor(int color) {
			this.secondaryTitleTextColor = color;
			updatePropertyChangedByUser(SECONDARY_TITLE_TEXT_COLOR);
			return this;
		}

		public final NormeZoPageConf setOptionsSeparatorText(String optionsSeparatorText) {
			this.optionsSeparatorText = optionsSeparatorText;
			updatePropertyChangedByUser(OPTION_SEPARATOR_TEXT);
			return this;
		}

		public int getMainTitleTextColor() {
			return mainTitleTextColor;
		}

		public int getSecondaryTitleTextColor() {
			return secondaryTitleTextColor;
		}

		public final int getSelectionBGColor() {
			return selectionBGColor;
		}

		/**
		 * Same effect as setDefaultSelectedBackgroundColor.
		 */
		public final NormeZoPageConf setSelectionBGColor(int selectionBGColor) {
			this.selectionBGColor = selectionBGColor;
			updatePropertyChangedByUser(SELECTION_COLOR);
			return this;
		}

		public final String getOption1BtnText() {
			return option1BtnText;
		}

		public final boolean isOption1BtnTextIsBold() {
			return option1BtnTextIsBold;
		}

		public final boolean isOption1BtnTextShowIcon() {
			return option1BtnTextShowIcon;
		}

		public final int getOption1BtnTextColor() {
			return option1BtnTextColor;
		}

		public final int getOption1BtnBGColor() {
			return option1BtnBGColor;
		}

		public final String getOption2BtnText() {
			return option2BtnText;
		}

		public final boolean isOption2BtnTextIsBold() {
			return option2BtnTextIsBold;
		}

		public final boolean isShowOption2Btn() {
			return showOption2Btn;
		}

		public final int getOption2BtnTextColor() {
			return option2BtnTextColor;
		}

		public final int getOption2BtnBGColor() {
			return option2BtnBGColor;
		}

		public final String getOption3BtnText() {
			return option3BtnText;
		}

		public final boolean isOption3BtnTextIsBold() {
			return option3BtnTextIsBold;
		}

		public final boolean isShowOption3Btn() {
			return showOption3Btn;
		}

		public final int getOption3BtnTextColor() {
			return option3BtnTextColor;
		}

		public final int getOption3BtnBGColor() {
			return option3BtnBGColor;
		}
	} 

}
