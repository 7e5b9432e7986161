/*
 * Holds shared constants: string keys for values passed in Intent extras, and an enum of share
 * target apps, each with a numeric id and a default Android package name.
 */
package com.normezo.sdk;

public interface NormeZoGeneralCons {
	
	public static final String INTENT_APP_TYPE_PARAM = "TR_INTENT_APP_TYPE_PARAM";
	public static final String INTENT_APP_PACKAGE_NAME_PARAM = "TR_INTENT_APP_PACKAGE_NAME_PARAM";
	public static final String INTENT_BUNDLE_PARAM = "TR_INTENT_BUNDLE_PARAM";
	public static final String INTENT_EVENT_TYPE_PARAM = "TR_INTENT_EVENT_TYPE_PARAM";
	public static final String INTENT_TEXT_TO_SHARE_PARAM = "TR_INTENT_TEXT_TO_SHARE_PARAM";
	
	
	/**
	 * Ids run from 1 to 6, and getById looks constants up by this id.
	 */
	enum NormeZoAppType{
		TWITTER(1, "com.twitter.android"), 
		FACEBOOK(2, "com.facebook.katana"), 
		WHATSAPP(3, "com.whatsapp"), 
		WECHAT(4, "com.tencent.mm"), 
		KAKAO(5, "com.kakao.talk"),
		VK(6, "com.vkontakte.android");
		
		private int id;
		private String defaultPackage;
		
		NormeZoAppType(int id, String defaultPackage){
			this.id = id;
			this.defaultPackage = defaultPackage;
		}

		public int getId() {
			return id;
		}

		public String getDefaultPackage() {
			return defaultPackage;
		}
		
		/**
		 * Checks each constant's id in turn. Any id outside 1 to 6, such as 0 or 7, returns null,
		 * so callers must handle a missing app type.
		 */
		public static NormeZoAppType getById(int id){
			NormeZoAppType shareApp = null;
			if(id == NormeZoAppType.TWITTER.getId()){
				shareApp = NormeZoAppType.TWITTER;
			} else if(id == NormeZoAppType.FACEBOOK.getId()){
				shareApp = NormeZoAppType.FACEBOOK;
			} else if(id == NormeZoAppType.WHATSAPP.getId()){
				shareApp = NormeZoAppType.WHATSAPP;
			} else if(id == NormeZoAppType.KAKAO.getId()){
				shareApp = NormeZoAppType.KAKAO;
			} else if(id == NormeZoAppType.VK.getId()){
				shareApp = NormeZoAppType.VK;
			} else if(id == NormeZoAppType.WECHAT.getId()){
				shareApp = NormeZoAppType.WECHAT;
			}
			return shareApp; 
		}
	}
	
	
}
