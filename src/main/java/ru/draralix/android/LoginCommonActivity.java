/*
 * Runs the email-and-password login screen: the login button or the Enter key on the password
 * field start a sign-in through UserUtils, which on success stores the auth cookie in RequestUtils
 * and then requests the user's info. While a request runs, a progress bar shows and the login
 * button is unclickable, and the result and error hooks overridden from TTStartActivity hide it
 * again. A recover-password dialog sends a reset request for an entered email. Alerts from
 * asynchronous callbacks appear only while isActivityAvailable is true, and onResume and onPause
 * keep that flag current.
 */
package ru.draralix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;

import ru.draralix.api.RequestUtils;
import ru.draralix.api.UserUtils;

public class LoginCommonActivity extends TTStartActivity {

	private ProgressBar progress;
	private RelativeLayout btnLogin;
	/**
	 * Set true in onResume and false in onPause; async callbacks check it so they never show
	 * alerts while the activity is not in the foreground.
	 */
	boolean isActivityAvailable = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The window format and title feature are set before super.onCreate and setContentView,
		// because requestWindowFeature must run before any content is added.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Load the login screen
        super.onCreate(savedInstanceState);
        setContentView(R.layout._new_login_common);
        progress = (ProgressBar) findViewById(R.id.progress);
        btnLogin = (RelativeLayout) findViewById(R.id.btnLoginCommon);
        btnLogin.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
				LoginUser();
			}
		});
        EditText tbPass = (EditText) findViewById(R.id.editPassword);
        tbPass.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean res = false;
				// Only the key-up of Enter triggers a login, so one press starts one request; the
				// key-down and every other key return false and keep their normal handling.
				if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					LoginUser();
					res = true;
				}
				return res;
			}
		});
        RelativeLayout btnRecoverPassword = (RelativeLayout) findViewById(R.id.btnRecoverPassword);
        btnRecoverPassword.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View arg0) {
                recoverPassword();
            }
        });
	}

    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
        // Making the button unclickable stops a second tap from starting another login while one
        // is still pending.
        btnLogin.setClickable(false);
    }

    private void hideProgress() {
        progress.setVisibility(View.GONE);
        btnLogin.setClickable(true);
    }

    private void recoverPassword() {
        // The dialog holds a single email field inside a vertical layout; Cancel has no listener,
        // so it only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(TTApplication.R().getString(R.string.j__dialog__login_common__recover_password));
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        final EditText etEmail = new EditText(this);
        etEmail.setHint(TTApplication.R().getString(R.string.ui__common__email));
        container.addView(etEmail);
        alert.setView(container);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The email is sent as typed, without the trimming the login fields get. Both
                // outcomes go through showErrorAlert, and the success message passes a null title.
                UserUtils.getSharedInstance().ResetPassword(etEmail.getText().toString(), new UserUtils.OnResetPassword() {
                    public void passwordReseted() {
                        if (isActivityAvailable) {
                            showErrorAlert(null, TTApplication.R().getString(R.string.j__dialog__login_common__alert_reset_password_request_was_sent));
                        }
                    }
                    public void passwordResetFailed(String error) {
                        if (isActivityAvailable) {
                            showErrorAlert(TTApplication.R().getString(R.string.j__dialog__error), TTApplication.R().getString(R.string.j__dialog__login_common__alert_unable_to_recover_password) + " " + error);
                        }
                    }
                });
            }
        });
        alert.setNegativeButton(TTApplication.R().getString(R.string.j__dialog__cancel), null);
        alert.show();
    }

    @Override
    protected void handleReceivingUserInfo(String userInfo) {
        // Progress is hidden here only in the foreground, while the inherited handler runs in
        // either case.
        if (isActivityAvailable) {
            hideProgress();
        }
        super.handleReceivingUserInfo(userInfo);
    }

    @Override
    protected void handleErrorInReceivingUserInfo() {
        // Clearing the cookie drops the one stored by userLoggedIn, so a failed user-info fetch
        // leaves no half-finished session behind.
        RequestUtils.getInstance().setAuthCookie("");
        hideProgress();
        if (isActivityAvailable) {
            showErrorAlert(TTApplication.R().getString(R.string.j__dialog__error), TTApplication.R().getString(R.string.j__dialog__login_common__alert_unable_to_authenticate));
        }
    }

	private void LoginUser() {
        showProgress();

        EditText tbLogin = (EditText) findViewById(R.id.editLogin);
		EditText tbPass = (EditText) findViewById(R.id.editPassword);

        // Both fields are trimmed, so surrounding spaces never reach UserUtils. On success the
        // cookie is stored before UserInfo is requested with onReceiveUserInfo, a callback
        // declared outside this class.
        UserUtils.getSharedInstance().Login(tbLogin.getText().toString().trim(), tbPass.getText().toString().trim(), new UserUtils.OnUserLogin() {
            public void userLoggedIn(String authCookie) {
                RequestUtils.getInstance().setAuthCookie(authCookie);
                UserUtils.getSharedInstance().UserInfo(onReceiveUserInfo);
            }
            // Progress stays visible until one of the callbacks runs; it is hidden even while the
            // activity is paused, so the button works again when the user comes back.
            public void userFailedToLoggedIn() {
                hideProgress();
                if (isActivityAvailable) {
                    showErrorAlert(TTApplication.R().getString(R.string.j__dialog__error), TTApplication.R().getString(R.string.j__dialog__login_common__alert_unable_to_authenticate));
                }
            }
        });
	}

    protected  void onPause() {
        isActivityAvailable = false;
        super.onPause();
    }

    protected  void onResume() {
        isActivityAvailable = true;
        super.onResume();
    }

    @Override
    public void onStop() {
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        // EasyTracker starts tracking the activity here and stops in onStop, bracketing each
        // visible session for analytics.
        EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
    }
}
