package com.normezo.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * The type parameter ties implementations to Activity subclasses; EventDispatchTask checks with
 * instanceof whether the invoking activity implements it.
 */
public interface NormeZoAdvancedListener<T extends Activity>
{

	/**
	 * Implement this method in the activity you are using as context for the events you are handling.
	 *
	 * @param theEventType event type that occurred and needs to be handled.
	 * @param dataToUse data that may assist the client to handle the event (could be null if there is nothing to supply).
	 *                  For share events it contains:
	 *
	 *                  the application package name: a currently installed android application package
	 *                  (Bundle.getString(TR_INTENT_APP_PACKAGE_NAME_PARAM))
	 *
	 *                  the application type: see NormeZoGeneralCons.NormeZoAppType enumeration for list of options
	 *                  (Bundle.getInt(TR_INTENT_APP_TYPE_PARAM))
	 *
	 *                  the text to share (Bundle.getString(TR_INTENT_TEXT_TO_SHARE_PARAM))
	 */
	public void onNormeZoEvent(final NormeZoEventTypes theEventType, final Bundle dataToUse);

	/**
	 * event types that may be reported
	 */
	public enum NormeZoEventTypes
	{
		/**
		 * Ids are sparse, with no 2 or 8, so ordinal() must not be used in place of getId(); only
		 * share types carry an app type.
		 */
		REQUEST_FOR_RATE_EVENT(1), FEEDBACK_EVENT(3), SHARE_APP_TO_TWITTER_EVENT(4, NormeZoGeneralCons.NormeZoAppType.TWITTER), SHARE_APP_TO_FACEBOOK_EVENT(5,NormeZoGeneralCons.NormeZoAppType.FACEBOOK), SHARE_APP_TO_WHATSAPP_EVENT(6, NormeZoGeneralCons.NormeZoAppType.WHATSAPP), SHARE_APP_TO_WECHAT_EVENT(7,NormeZoGeneralCons.NormeZoAppType.WECHAT), SHARE_APP_TO_KAKAO_EVENT(9, NormeZoGeneralCons.NormeZoAppType.KAKAO), SHARE_APP_TO_VK_EVENT(10, NormeZoGeneralCons.NormeZoAppType.VK);

		private int id;
		private NormeZoGeneralCons.NormeZoAppType appType;

		/**
		 * Types built with this constructor have a null app type.
		 */
		NormeZoEventTypes(int id)
		{
			this(id, null);
		}

		NormeZoEventTypes(int id,NormeZoGeneralCons.NormeZoAppType appType)
		{
			this.id = id;
			this.appType=appType;
		}

		public NormeZoGeneralCons.NormeZoAppType getAppType() {
			return appType;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * An unknown id falls back to REQUEST_FOR_RATE_EVENT; check with isValidType first to tell
		 * the two apart.
		 */
		public static NormeZoEventTypes getById(int id)
		{
			NormeZoEventTypes result = NormeZoEventTypes.REQUEST_FOR_RATE_EVENT;
			if (id == NormeZoEventTypes.REQUEST_FOR_RATE_EVENT.getId())
			{
				result = NormeZoEventTypes.REQUEST_FOR_RATE_EVENT;
			} else if (id == NormeZoEventTypes.SHARE_APP_TO_TWITTER_EVENT.getId())
			{
				result = NormeZoEventTypes.SHARE_APP_TO_TWITTER_EVENT;
			} else if (id == NormeZoEventTypes.SHARE_APP_TO_FACEBOOK_EVENT.getId())
			{
				result = NormeZoEventTypes.SHARE_APP_TO_FACEBOOK_EVENT;
			} else if (id == NormeZoEventTypes.SHARE_APP_TO_WHATSAPP_EVENT.getId())
			{
				result = NormeZoEventTypes.SHARE_APP_TO_WHATSAPP_EVENT;
			}
			else if (id == NormeZoEventTypes.SHARE_APP_TO_KAKAO_EVENT.getId())
			{
				result = NormeZoEventTypes.SHARE_APP_TO_KAKAO_EVENT;
			}
			else if (id == NormeZoEventTypes.SHARE_APP_TO_WECHAT_EVENT.getId())
			{
				result = NormeZoEventTypes.SHARE_APP_TO_WECHAT_EVENT;
			} else if (id == NormeZoEventTypes.SHARE_APP_TO_VK_EVENT.getId())
			{
				result = NormeZoEventTypes.SHARE_APP_TO_VK_EVENT;
			} else if (id == NormeZoEventTypes.FEEDBACK_EVENT.getId())
			{
				result = NormeZoEventTypes.FEEDBACK_EVENT;
			}

			return result;
		}

		/**
		 * A linear scan over values(), true only for an id listed above, e.g. 1 or 10 but not 2.
		 */
		public static boolean isValidType(int eventType)
		{
			boolean res = false;

			for (NormeZoEventTypes theEventType : values())
			{
				if (theEventType.getId() == eventType)
				{
					res = true;
					break;
				}
			}

			return res;
		}
	}
	
	/**
	 * the results of the event that occurred.<br>
	 * POSITIVE - user requested to continue the action
	 * NEGATIVE - user refused to continue the action (legacy - use either postponed or feedback)
	 * POSTPONED - user postponed the action
	 * ERROR - there was an error with the action
	 * FEEDBACK - the user prefers to send feedback
	 * DISMISSED_BY_BACK_BUTTON - the user dismissed the page with the back button
	 */
	public enum NormeZoEventResult
	{
        /**
         * Ids are the wire values; NONE (0) is the fallback in getById.
         */
        NONE (0),POSITIVE (1), @Deprecated NEGATIVE(2), POSTPONED(3),ERROR(4),FEEDBACK(5),DISMISSED_BY_BACK_BUTTON(6),CANCELED_BY_DEVELOPER(7);

        private int id;

        NormeZoEventResult(int id)
        {
            this.id=id;
        }

        int getId()
        {
            return id;
        }

        /**
         * Unknown ids, including 0, map to NONE.
         */
        static NormeZoEventResult getById(int resultId)
        {
           NormeZoEventResult result=NONE;
           if(resultId==POSITIVE.getId())
           {
               result=POSITIVE;
           }
            else if (resultId==NEGATIVE.getId())
            {
                result=NEGATIVE;
            }
            else if(resultId==POSTPONED.getId())
            {
                result=POSTPONED;
            }
            else if(resultId==ERROR.getId())
            {
                result=ERROR;
            }
            else if(resultId==FEEDBACK.getId())
            {
                result=FEEDBACK;
            }
            else if (resultId==DISMISSED_BY_BACK_BUTTON.getId())
            {
                result=DISMISSED_BY_BACK_BUTTON;
            } else if (resultId==CANCELED_BY_DEVELOPER.getId())
            {
                result=CANCELED_BY_DEVELOPER;
            }

           return result;
        }
    }

	/**
	 * Detail of a result; ERROR_APP_PACKAGE_DOESNT_EXIST and ERROR_MSG_NULL are reported from
	 * EventDispatchTask.
	 */
	public enum NormeZoEventSubResult
	{
		NONE (0),ERROR_OPENING_APPSTORE(1),ERROR_APP_PACKAGE_DOESNT_EXIST(2),TRIGGERED_ACTION_RESULT_OK(3),POSITIVE(4),NEGATIVE(5),ERROR_MSG_NULL(6);

		private int id;

		NormeZoEventSubResult(int id)
		{
			this.id=id;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * Unknown ids map to NONE, so unexpected values never throw.
		 */
		public static NormeZoEventSubResult getById(int resultId)
		{
			NormeZoEventSubResult result=NONE;
			if(resultId==ERROR_OPENING_APPSTORE.getId())
			{
				result=ERROR_OPENING_APPSTORE;
			}
			else if (resultId==ERROR_APP_PACKAGE_DOESNT_EXIST.getId())
			{
				result=ERROR_APP_PACKAGE_DOESNT_EXIST;
			} else if (resultId==TRIGGERED_ACTION_RESULT_OK.getId())
			{
				result=TRIGGERED_ACTION_RESULT_OK;
			}else if (resultId==POSITIVE.getId())
			{
				result=POSITIVE;
			}else if (resultId==NEGATIVE.getId())
			{
				result=NEGATIVE;
			} else if (resultId==ERROR_MSG_NULL.getId())
			{
				result=ERROR_MSG_NULL;
			}

			return result;
		}

	}

}
