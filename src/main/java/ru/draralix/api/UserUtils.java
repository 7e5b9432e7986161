/*
 * Wraps the server's user endpoints: sign-in, registration, password and login management, push
 * registration ids and binding of third-party accounts, plus opening provider sign-in pages in the
 * browser. Each call builds a form-encoded body or a GET path and hands it, with an Android
 * Handler, to the shared RequestUtils instance. The message code on that Handler says whether data
 * arrived or the network failed. Most handlers parse the reply as JSON, read its error field and
 * turn known error codes into localized strings for a small listener interface per operation.
 * Handlers made with no arguments bind to the calling thread's Looper, so those calls need a
 * thread that has one. Only the listener form of UserInfo binds to the main looper instead.
 */
package ru.draralix.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.net.URLEncoder;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.draralix.android.R;
import ru.draralix.android.TTApplication;
import ru.draralix.common.Constants;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTUser;

public class UserUtils extends CommonUtils {

	private static UserUtils sharedInstance = null;
	public boolean isRegistering;
	public boolean isBinding;

	/**
	 * Entity hooks for CommonUtils: an empty class prefix, the entity key user, and TTUser as both
	 * the entity type and the DAO's record class.
	 */
	@Override
	protected String utilClass() {
		return "";
	}

	@Override
	protected String utilEntity() { return "user"; }
	@Override
	public Class<? extends TTEntity> entityType() { return TTUser.class; }

	/**
	 * Gets the TTUser DAO with String ids from the ORMLite helper; a SQLException from the helper
	 * passes straight to the caller.
	 */
	@Override
	public Dao<TTUser, String> getEntityDao(OrmLiteSqliteOpenHelper helper)	throws SQLException {
		return helper.getDao(TTUser.class);
	}

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static UserUtils getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new UserUtils();
		}
		return sharedInstance;
	}

	/**
	 * Registers a push registration id for a device; the outcome is only logged and nothing is
	 * reported back to the caller.
	 */
	public void GCM_addRegId(String regId, String device) {

		// A Handler built with no arguments binds to the calling thread's Looper, so this must run
		// on a thread that has one or construction throws.
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				// msg.what: 2 - data received, 1 - network error
				if (msg.what == 2) {
					try {
						JSONObject res = new JSONObject((String) msg.obj);
						// A reply without an error field is ignored. A JSON null error reads back
						// from getString as the text null, which is the success case here and in
						// the handlers below.
						if (res.has("error")) {
							String error = res.getString("error");
							if (error.equals("null")) {
								Log.i("ru.draralix.android", "testGCM :in UserUtils.addRegId: it is OK");
							} else {
								Log.i("ru.draralix.android", "testGCM :in UserUtils.addRegId: some kind of error = " + error);
							}
						}
					} catch (JSONException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}

				} else if (msg.what == 1) {
					Log.i("ru.draralix.android", "testGCM :in UserUtils.addRegId: error");
				}
			}
		};
		// Both values are form-encoded, so a regId such as a b/c is sent as a+b%2Fc.
		String body = "reg_id=" + URLEncoder.encode(regId) +
				"&device=" + URLEncoder.encode(device);

		Log.i("ru.draralix.android", "testGCM :in UserUtils.addRegId: willSend body = " + body);
		RequestUtils.getInstance().postRequest("/api/users/gcm_add_regid", body, handler);
	}

	/**
	 * The caller's handler receives the raw reply and must interpret the message codes itself.
	 */
	public void GCM_deleteRegId(String regId, Handler handler) {
		String body = "reg_id="+URLEncoder.encode(regId);
		Log.i("ru.draralix.android", "testGCM :in UserUtils.deleteRegId: willSend body = " + body);
		RequestUtils.getInstance().postRequest("/api/users/gcm_delete_regid", body, handler);

	}


	/**
	 * Listener for AddSpaceSms; spaceAdded gets the whole parsed reply, not a sub-object of it.
	 */
	public interface OnAddSpaceSms {
		public void spaceAdded(JSONObject space);
		public void failedToAddSpace();
	}

	/**
	 * Posts the five SMS fields in a fixed order, each form-encoded. A non-null error or a network
	 * failure calls failedToAddSpace, while JSON that fails to parse is only reported and no
	 * callback runs.
	 */
	public void AddSpaceSms(String rand, String sent_date, String user_id,  String key, String phone_numbers, final OnAddSpaceSms onAddSpaceSms) {

		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					try {
						JSONObject res = new JSONObject((String) msg.obj);
						if (res.has("error")) {
							String error = res.getString("error");
							if (error.equals("null")) {
								onAddSpaceSms.spaceAdded(res);
							} else {
								onAddSpaceSms.failedToAddSpace();
							}
						}
					} catch (JSONException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
				} else if (msg.what == 1) {
					onAddSpaceSms.failedToAddSpace();
				}
			}
		};
		String body = "rand=" + URLEncoder.encode(rand) +
				"&sent_date=" + URLEncoder.encode(sent_date) +
				"&user_id=" + URLEncoder.encode(user_id) +
				"&key=" + URLEncoder.encode(key) +
				"&phone_numbers=" + URLEncoder.encode(phone_numbers);
		RequestUtils.getInstance().postRequest("/api/users/add_space_sms", body, handler);
	}




	public interface OnResetPassword {
		public void passwordResetFailed(String error);
		public void passwordReseted();
	}

	/**
	 * Maps the server's codes to localized messages for success, an unknown user and rate
	 * limiting. Any other error code reaches neither callback.
	 */
	public void ResetPassword(String email, final OnResetPassword onResetPassword) {
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					if (msg.what == 2) {
						try {
							JSONObject res = new JSONObject((String) msg.obj);
							if (res.has("error")) {
								String error = res.getString("error");
								if (error.equals("null")) {
									onResetPassword.passwordReseted();
								} else if (error.equals("no-such-user")) {
									onResetPassword.passwordResetFailed(TTApplication.R().getString(R.string.j__api__UserUtils__no_user_exists));
								} else  if (error.equals("rate-limit")){
									onResetPassword.passwordResetFailed(TTApplication.R().getString(R.string.j__api__UserUtils__too_frequest_reset_requests));
								}
							}
						} catch (JSONException e) {
							Utils.reportError(e, false);
							e.printStackTrace();
						}
					}
				} else if (msg.what == 1) {
					onResetPassword.passwordResetFailed(TTApplication.R().getString(R.string.j__api__UserUtils__server_connection_error));
				}
			}
		};
		RequestUtils.getInstance().postRequest("/api/users/reset_password", "email="+URLEncoder.encode(email), handler);
	}

	/**
	 * userFailedToRegister gets the plain code general from Register but a localized message from
	 * the provider registration path.
	 */
	public interface OnUserRegister {
		public void userFailedToRegister(String code);
		public void userRegister(String user);
	}

	/**
	 * Sends the user serialized by toJSON together with a fixed referrer. Any data reply counts as
	 * success, and its raw text goes to userRegister without being parsed.
	 */
	public void Register(TTUser user, final OnUserRegister onUserRegister) {
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					onUserRegister.userRegister(msg.obj.toString());
				} else if (msg.what == 1) {
					// On a network failure this passes the code general rather than a localized
					// message.
					onUserRegister.userFailedToRegister("general");
				}
			}
		};
		RequestUtils.getInstance().postRequest("/api/users/register", "user="+ URLEncoder.encode(user.toJSON()) + "&http_referrer=android", handler);
	}

	/**
	 * Raw-handler forms of the info calls: the caller decodes the replies and chooses which thread
	 * its handler runs on.
	 */
	public void UserInfo(Handler handler) {
		RequestUtils.getInstance().getRequest("/api/users/info", handler);
	}

	public void UserAccountInfo(Handler handler) {
		RequestUtils.getInstance().getRequest("/api/users/info/accounts", handler);
	}


	/**
	 * No handler is passed, so neither success nor failure of the update reaches the caller.
	 */
	public void UserUpdate(TTUser user) {
		RequestUtils.getInstance().postRequest("/api/users/update", "user="+ URLEncoder.encode(user.toJSON()));
	}

	public interface OnUserLogin {
		public void userLoggedIn(String user);
		public void userFailedToLoggedIn();
	}

	/**
	 * The login is posted as the account parameter. As in Register, any data reply is passed on as
	 * raw text, so the listener has to check it for server errors itself.
	 */
	public void Login(String login, String password, final OnUserLogin onLogin) {
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					onLogin.userLoggedIn(msg.obj.toString());
				} else if (msg.what == 1) {
					onLogin.userFailedToLoggedIn();
				}
			}
		};
		RequestUtils.getInstance().postRequest("/api/users/login", "account="+ URLEncoder.encode(login)+ "&password="+URLEncoder.encode(password), handler);
	}




	public interface OnReceiveUserInfo {
		public void faidedToReceiveUserInfo();
		public void userInfoReceived(String info);
	}

	/**
	 * This handler binds to the main looper, so the call can start from any thread and both
	 * callbacks run on the main thread.
	 */
	public void UserInfo(final OnReceiveUserInfo onReceiveUserInfo) {

		Handler handler = new Handler(TTApplication.getAppContext().getMainLooper()) {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					onReceiveUserInfo.userInfoReceived(msg.obj.toString());
				} else if (msg.what == 1) {
					onReceiveUserInfo.faidedToReceiveUserInfo();
				}
			}
		};
		RequestUtils.getInstance().getRequest("/api/users/info", handler);
	}

	public interface OnPasswordChange {
		public void passwordChangeFailed(String error);
		public void passwordChanged();
	}

	/**
	 * Only the codes for a missing login account and a wrong old password get messages; any other
	 * non-null error calls neither method.
	 */
	public void ChangePassword(String old_password, String new_password, final OnPasswordChange onPasswordChange) {
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					try {
						JSONObject res = new JSONObject((String) msg.obj);
						if (res.has("error")) {
							String error = res.getString("error");
							if (error.equals("null")) {
								onPasswordChange.passwordChanged();
							} else if (error.equals("no-user-login-account")) {
								onPasswordChange.passwordChangeFailed(TTApplication.R().getString(R.string.j__api__UserUtils__your_login_is_not_created));
							} else if (error.equals("old-password-not-match")){
								onPasswordChange.passwordChangeFailed(TTApplication.R().getString(R.string.j__api__UserUtils__incorrect_old_password));
							}
						}
					} catch (JSONException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
				} else if (msg.what == 1) {
					onPasswordChange.passwordChangeFailed(TTApplication.R().getString(R.string.j__api__UserUtils__server_connection_error));
				}
			}
		};
		RequestUtils.getInstance().postRequest("/api/users/update_password", "old_password="+ URLEncoder.encode(old_password)+ "&new_password="+URLEncoder.encode(new_password), handler);
	}


	public interface OnCreateLogin {
		public void loginCreateFailed(String error);
		public void loginCreate();
	}

	/**
	 * Maps the two known conflict codes to separate messages; other non-null codes call neither
	 * method.
	 */
	public void CreateLogin(String login, String pass, final OnCreateLogin onCreateLogin) {
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					try {
						JSONObject res = new JSONObject((String) msg.obj);
						if (res.has("error")) {
							String error = res.getString("error");
							if (error.equals("null")) {
								onCreateLogin.loginCreate();
							} else if (error.equals("user-login-account-exists")) {
								onCreateLogin.loginCreateFailed(TTApplication.R().getString(R.string.j__api__UserUtils__your_login_is_already_created));
							} else if (error.equals("duplicate-user-login")){
								onCreateLogin.loginCreateFailed(TTApplication.R().getString(R.string.j__api__UserUtils__specified_login_already_exists));
							}
						}
					} catch (JSONException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
				} else if (msg.what == 1) {
					onCreateLogin.loginCreateFailed(TTApplication.R().getString(R.string.j__api__UserUtils__server_connection_error));
				}
			}
		};
		RequestUtils.getInstance().postRequest("/api/users/create_login", "login="+ URLEncoder.encode(login)+ "&password="+URLEncoder.encode(pass), handler);
	}

	/**
	 * Sends the logout request without a handler, so its result is not observed here.
	 */
	public void Logout() {
		RequestUtils.getInstance().getRequest("/api/users/logout");
	}

	/**
	 * Shared by the provider login wrappers: posts the provider access code to the given endpoint
	 * and, as in Login, hands back the raw reply text.
	 */
	private void LoginViaSN(String url, String access_code, final OnUserLogin onLogin) {
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					onLogin.userLoggedIn(msg.obj.toString());
				} else if (msg.what == 1) {
					onLogin.userFailedToLoggedIn();
				}
			}
		};
		RequestUtils.getInstance().postRequest(url, "code=" + URLEncoder.encode(access_code), handler);
	}

	/**
	 * Binds a provider account with an access code. Only success and an already bound account are
	 * mapped; other error codes call neither method.
	 */
	private void BindAccount(String url, String access_code,final OnUserBind onUserBind) {
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					try {
						JSONObject res = new JSONObject((String) msg.obj);
						if (res.has("error")) {
							String error = res.getString("error");
							if (error.equals("null")) {
								onUserBind.userAccountBinded();
							} else if (error.equals("account-already-bound")){
								onUserBind.userFailedToBind(TTApplication.R().getString(R.string.j__api__UserUtils__this_account_is_already_bound));
							}
						}
					} catch (JSONException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}

				}else
				if (msg.what == 1) {
					onUserBind.userFailedToBind(TTApplication.R().getString(R.string.j__api__UserUtils__server_connection_error));
				}
			}
		};
		RequestUtils.getInstance().postRequest(url, "code=" + URLEncoder.encode(access_code), handler);
	}

	/**
	 * Same reply handling as BindAccount, but the credential is sent as a token parameter instead
	 * of code.
	 */
	private void BindAccountLf(String url, String token,final OnUserBind onUserBind) {
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					try {
						JSONObject res = new JSONObject((String) msg.obj);
						if (res.has("error")) {
							String error = res.getString("error");
							if (error.equals("null")) {
								onUserBind.userAccountBinded();
							} else if (error.equals("account-already-bound")){
								onUserBind.userFailedToBind(TTApplication.R().getString(R.string.j__api__UserUtils__this_account_is_already_bound));
							}
						}
					} catch (JSONException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}

				}else
				if (msg.what == 1) {
					onUserBind.userFailedToBind(TTApplication.R().getString(R.string.j__api__UserUtils__server_connection_error));
				}
			}
		};
		RequestUtils.getInstance().postRequest(url, "token=" + URLEncoder.encode(token), handler);
	}

	/**
	 * Maps the last remaining account and an unknown account to messages; other error codes call
	 * neither method.
	 */
	private void UnBindAccount(String url, String accountid, final OnUserUnBind onUserUnBind) {
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					try {
						JSONObject res = new JSONObject((String) msg.obj);
						if (res.has("error")) {
							String error = res.getString("error");
							if (error.equals("null")) {
								onUserUnBind.userAccountUnBinded();
							} else if (error.equals("last-user-account")) {
								onUserUnBind.userFailedToUnBind(TTApplication.R().getString(R.string.j__api__UserUtils__account_is_last_account));
							} else if (error.equals("account-not-exists")) {
								onUserUnBind.userFailedToUnBind(TTApplication.R().getString(R.string.j__api__UserUtils__account_not_bound));
							}
						}
					} catch (JSONException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}

				} else if (msg.what == 1) {
					onUserUnBind.userFailedToUnBind(TTApplication.R().getString(R.string.j__api__UserUtils__server_connection_error));
				}
			}
		};
		// accountid is appended without URL encoding, so it must already be form-ready text such
		// as a numeric id.
		RequestUtils.getInstance().postRequest(url, "account_id="+accountid, handler);
	}
	/**
	 * Posts an empty body. Any non-null error reports failure with an empty message, so listeners
	 * must cope with an empty string.
	 */
	private void UnBindAccountLf(String url, final OnUserUnBind onUserUnBind) {
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					try {
						JSONObject res = new JSONObject((String) msg.obj);
						if (res.has("error")) {
							String error = res.getString("error");
							if (error.equals("null")) {
								onUserUnBind.userAccountUnBinded();
							} else {
								onUserUnBind.userFailedToUnBind("");
							}
						}
					} catch (JSONException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}

				} else if (msg.what == 1) {
					onUserUnBind.userFailedToUnBind(TTApplication.R().getString(R.string.j__api__UserUtils__server_connection_error));
				}
			}
		};
		RequestUtils.getInstance().postRequest(url, "", handler);
	}

	/**
	 * Before parsing, the raw text is checked for the word error anywhere. Text without it goes to
	 * userRegister as is, for example a reply that holds only an id field.
	 */
	private void RegisterViaSN(String url, String access_code, final OnUserRegister onUserRegister) {
		Handler handler = new Handler() {
			public void handleMessage(final Message msg) {
				if (msg.what == 2) {
					try {
						// The match is on a substring, so a reply that mentions error in any key
						// or value is parsed. If that JSON then has no error key, no callback
						// runs.
						if (msg.obj.toString().contains("error")) {
							JSONObject res = new JSONObject((String) msg.obj);
							if (res.has("error")) {
								String error = res.getString("error");
								if (error.equals("null")) {
									onUserRegister.userRegister(msg.obj.toString());
								} else if (error.equals("account-already-bound")) {
									onUserRegister.userFailedToRegister(TTApplication.R().getString(R.string.j__api__UserUtils__this_account_is_already_bound));
								}
							}
						}
						else
						{
							onUserRegister.userRegister(msg.obj.toString());
						}
					} catch (JSONException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
				}
				else {
					if (msg.what == 1) {
						onUserRegister.userFailedToRegister(TTApplication.R().getString(R.string.j__api__UserUtils__server_connection_error));
					}
				}
			}
		};
		RequestUtils.getInstance().postRequest(url, "code=" + URLEncoder.encode(access_code), handler);
	}

	/**
	 * Builds the query by plain concatenation. url0 must end with a question mark so client_id is
	 * the first parameter, scope and redirect_uri go in unencoded, and optional must start with an
	 * ampersand.
	 */
	private void showBrowserWithUrl(String url0, String clientid, String scope, String redirect_uri, String optional, Context context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// For RequestVk the result is the prefix, then client_id, scope=audio, state=android, the
		// redirect value with its own state, and finally display=touch, in that order.
		intent.setData(Uri.parse(url0 + "client_id=" + clientid +
				"&scope=" + scope +
				"&state=android" +
				"&redirect_uri="+redirect_uri+optional));
		Utils.sendIntentToBrowser(context, intent);
	}
	/**
	 * Variant for the Last.fm auth page, whose parameters are api_key and cb instead of client_id,
	 * scope and redirect_uri; no state parameter is added.
	 */
	private void showBrowserWithUrlForLf(String url0, String apiKey,  String redirect_uri, String optional, Context context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url0 + "api_key=" + apiKey +
				"&cb="+redirect_uri+optional));
		Utils.sendIntentToBrowser(context, intent);
	}

	/**
	 * Opens the Facebook OAuth dialog in the browser and asks only for the email scope.
	 */
	public void RequestFacebook(final Context context)
	{
		String url = "https://m.facebook.com/dialog/oauth?";
		String clientid = "YOUR_FACEBOOK_APP_ID";
		String scope = "email";
		String redirect_uri = "http://musicservice.example/facebook_callback.html";
		String optional = "";
		showBrowserWithUrl(url, clientid, scope, redirect_uri, optional, context);
	}

	/**
	 * The VK request asks for the audio scope, and its redirect value already carries its own
	 * state parameter.
	 */
	public void RequestVk(final Context context)
	{
		String url = "http://api.vk.com/oauth/authorize?";
		String clientid = "YOUR_VK_APP_ID";
		String scope = "audio";
		String redirect_uri = "http://musicservice.example/vkontakte_code.html?state=android";
		String optional = "&display=touch";
		showBrowserWithUrl(url, clientid, scope, redirect_uri, optional, context);
	}

	public void RequestGoogle(final Context context)
	{
		String url = "https://accounts.google.com/o/oauth2/auth?";
		String clientid = "YOUR_GOOGLE_CLIENT_ID";
		// The two Google scopes are joined with a plus, which a query reads as a space, the
		// separator OAuth uses between scopes. response_type=code asks for an authorization code.
		String scope = "https://www.googleapis.com/auth/userinfo.email+https://www.googleapis.com/auth/userinfo.profile";
		String redirect_uri = "http://musicservice.example/google_callback.html";
		String optional = "&response_type=code";
		showBrowserWithUrl(url, clientid, scope, redirect_uri, optional, context);

	}

	/**
	 * Last.fm takes the API key from Constants and uses the separate URL builder.
	 */
	public void RequestLastFm(final Context context)
	{
		String url = "http://www.last.fm/api/auth/?";
		String apiKey = Constants.LAST_FM_API_KEY;
		String redirect_uri = "http://musicservice.example/lastfm_code_android.html";
		String optional = "";
		showBrowserWithUrlForLf(url, apiKey, redirect_uri, optional, context);

	}

	/**
	 * Each provider wrapper fixes one endpoint path and delegates to a shared private method, so
	 * reply handling is the same for every provider.
	 */
	public void LoginViaFacebook(String access_code, final OnUserLogin onLogin) {
		LoginViaSN("/api/oauthfbapi/login", access_code, onLogin);
	}

	public void BindFacebook(String access_code, final OnUserBind onUserBind) {
		BindAccount("/api/oauthfbapi/bind", access_code, onUserBind);
	}

	public void UnBindFacebook(String accountid, final OnUserUnBind onUserUnBind) {
		UnBindAccount("/api/oauthfbapi/unbind", accountid, onUserUnBind);
	}

	public void RegisterViaFacebook(String access_code, final OnUserRegister onUserRegister) {
		RegisterViaSN("/api/oauthfbapi/register", access_code, onUserRegister);
	}

	public void LoginViaVk(String access_code, final OnUserLogin onLogin) {
		LoginViaSN("/api/oauthvkapi/login", access_code, onLogin);
	}

	public void BindVk(String access_code, final OnUserBind onUserBind) {
		BindAccount("/api/oauthvkapi/bind", access_code, onUserBind);
	}

	public void UnBindVk(String accountid, final OnUserUnBind onUserUnBind) {
		UnBindAccount("/api/oauthvkapi/unbind", accountid, onUserUnBind);
	}

	public void RegisterViaVk(String access_code, final OnUserRegister onUserRegister) {
		RegisterViaSN("/api/oauthvkapi/register", access_code, onUserRegister);
	}

	public void LoginViaGoogle(String access_code, final OnUserLogin onLogin) {
		LoginViaSN("/api/oauthglapi/login", access_code, onLogin);
	}

	public void BindGoogle(String access_code, final OnUserBind onUserBind) {
		BindAccount("/api/oauthglapi/bind", access_code, onUserBind);
	}

	public void UnBindGoogle(String accountid, final OnUserUnBind onUserUnBind) {
		UnBindAccount("/api/oauthglapi/unbind", accountid, onUserUnBind);
	}

	public void RegisterViaGoogle(String access_code, final OnUserRegister onUserRegister) {
		RegisterViaSN("/api/oauthglapi/register", access_code, onUserRegister);
	}

	/**
	 * Last.fm has only bind and unbind, both for scrobbling, and unbinding needs no account id.
	 */
	public void BindLastFm(String token, final OnUserBind onUserBind) {
		BindAccountLf("/api/oauthlfapi/bind_scrobbling", token, onUserBind);
	}

	public void UnBindLastFm( final OnUserUnBind onUserUnBind) {
		UnBindAccountLf("/api/oauthlfapi/unbind_scrobbling", onUserUnBind);
	}


    /**
     * An inner, non-static class, so creating one needs an enclosing UserUtils instance.
     */
    public class TTUserException extends Exception {

        private static final long serialVersionUID = 1L;

        public TTUserException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * userFailedToUnBind receives a localized message, or an empty string from the Last.fm unbind.
     */
    public interface OnUserUnBind {
        public void userFailedToUnBind(String string);

        public void userAccountUnBinded();
    }

    /**
     * userFailedToBind always receives a localized message from the string resources.
     */
    public interface OnUserBind {
        public void userFailedToBind(String error);

        public void userAccountBinded();
    }

}
