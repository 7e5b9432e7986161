/*
 * Login screen for the app. Tapping the login button, or releasing Enter in the password field,
 * calls LoginUser. LoginUser sends both field values to UserUtils.Login; on success it stores the
 * returned auth cookie in RequestUtils and opens MainActivity, and on failure it shows an error
 * alert. A separate image button opens a dialog that asks for an e-mail, passes it to
 * UserUtils.ResetPassword and reports the outcome in an alert.
 */
package ru.draralix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.draralix.api.UserUtils;
import ru.draralix.common.ErrorAlert;
import ru.draralix.api.RequestUtils;

public class LoginMainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login2);

		LinearLayout btnLogin = (LinearLayout) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginMainActivity.this.LoginUser();
			}
		});
		
		EditText tbPass = (EditText) findViewById(R.id.tbPass);
		tbPass.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Enter triggers login only on key release, so one press sends one request rather
		        // than two. That case returns true to consume the key. Every other key, including
		        // the Enter press itself, returns false so normal input handling runs.
		        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
		        	LoginUser();
		        } else return false;
				return true;
		    }
		});
		
		ImageView btnForget = (ImageView) findViewById(R.id.btnForget);
		btnForget.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0)
			{
				recoverPassword();
			}
		});
	}
	
	private void recoverPassword() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Изменить пароль");

		// The dialog layout is built in code: an "E-mail" label stacked above an input field.
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		final EditText etEmail = new EditText(this);
		TextView tvEmail = new TextView(this);
		tvEmail.setText("E-mail");
		container.addView(tvEmail);
		container.addView(etEmail);

		alert.setView(container);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The text is sent exactly as typed, including when it is empty; the callbacks
				// fire later, after the dialog has closed.
				UserUtils.getSharedInstance().ResetPassword(etEmail.getText().toString(), new UserUtils.OnResetPassword() {
					
					@Override
					public void passwordReseted() {
						// The callbacks show dialogs on this activity, so they skip the dialog
						// if it is finishing when the reply arrives.
						if (LoginMainActivity.this.isFinishing()) return;
						ErrorAlert.Construct(LoginMainActivity.this, "Ok", "Запрос на сброс пароля отпрален на указанную почту").show();						
					}
					
					@Override
					public void passwordResetFailed(String reason) {
						if (LoginMainActivity.this.isFinishing()) return;
						ErrorAlert.Construct(LoginMainActivity.this, "Ошибка", "Не удалось восстановить пароль").show();
					}
				});
			}
		});

		// A null listener means the cancel button only dismisses the dialog.
		alert.setNegativeButton("Отмена", null);
		alert.show();
	}

	private void LoginUser() {
		// The fields are looked up at call time, so the request uses whatever the fields contain
		// at that moment.
		EditText tbLogin = (EditText) findViewById(R.id.tbLogin);
		EditText tbPass = (EditText) findViewById(R.id.tbPass);

		UserUtils.getSharedInstance().Login(tbLogin.getText().toString(), tbPass.getText().toString(),
				new UserUtils.OnUserLogin() {
					public void userLoggedIn(String authCookie) {
						// The cookie is stored before MainActivity starts, so requests made from
						// that screen can carry it.
						RequestUtils.getInstance().setAuthCookie(authCookie);
						
						Intent intent = new Intent(LoginMainActivity.this, MainActivity.class);
						// CLEAR_TOP removes any activities above an existing MainActivity
						// instance; this activity itself is not finished here.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						LoginMainActivity.this.startActivity(intent);
					}

					public void userFailedToLoggedIn() {
						 if (LoginMainActivity.this.isFinishing()) return;
						 ErrorAlert.Construct(LoginMainActivity.this, "Ошибка", "Не удалось произвести авторизацию").show();
					}
				});
	}
}
