package ru.draralix.android;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.draralix.api.RequestUtils;
import ru.draralix.api.UserUtils;
import ru.draralix.api.UserUtils.OnUserRegister;
import ru.draralix.entities.TTUser;

/************ CLASS TO MAKE REGISTRATION PROCESS ************/
public class RegisterActivity extends TTStartActivity {
	/**
	 * Also serves as a guard against double submits. showProgress makes it unclickable until
	 * hideProgress runs.
	 */
	private RelativeLayout btnRegister;	// button to start registration
    private ProgressBar progress;	// progress bar shown while registering		
	TextView textDataIncorrect;

	/**
	 * True only between onResume and onPause. Network callbacks check it before touching views or
	 * showing dialogs, so nothing is drawn on a screen that is not in the foreground.
	 */
	boolean isActivityAvailable = false;

	/**
	 * Set when registration fails while the activity is paused; the error is shown on resume.
	 */
	private boolean pendingRegisterError = false;
	
	
	
	/************ ANDROID Activity LIFE CYCLE - onCreate, onResume, onPause***********/
	public void onCreate(Bundle savedInstanceState){
		

		// The window format and requestWindowFeature must be set before super.onCreate and
		// setContentView. Window features cannot be requested once content has been added.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);		// set pixel format			
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// hide title bar of the Window			
		

	    super.onCreate(savedInstanceState);		// call parent's onCreate		

	    setContentView(R.layout._new_register);		// set layout resource		
	    
	    progress = (ProgressBar) findViewById(R.id.progress);	// get progress bar to show on register button press		
	    
	    EditText editLogin = (EditText) findViewById(R.id.editLogin);		// edit login text field		
	    
	    EditText editEmail = (EditText) findViewById(R.id.editEmail);		// edit email text field		
	  
	    EditText editPassword = (EditText) findViewById(R.id.editPassword);		// edit password text field		
	    
	    
	    textDataIncorrect = (TextView) findViewById(R.id.textDataIncorrect);		// text data incorrect showed when data doesn't fit
	    
	    editLogin.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					textDataIncorrect.setText("");			// clear text data incorrect on edit text losing focus
				}
			}
		});
	    
	    editEmail.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					textDataIncorrect.setText("");			// clear text data incorrect on edit text losing focus
				}
				
			}
		});
	  
	    editPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					textDataIncorrect.setText("");		// clear text data incorrect on edit text losing focus
				}
				
			}
		});
	    
	    editPassword.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {			// set on key listener for button enter
				// Registration fires only on the key-up event. Handling key-down as well would
				// submit twice for a single Enter press.
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					if(event.getAction()==KeyEvent.ACTION_UP && btnRegister.isClickable())	// check if enter was pressed and simulate button R.id.btnRegister press action
					{
						RegisterUser();
						return true;
					}
				}
				return false;		// return handled false
			}
		});
	  	
	  
	   
	    btnRegister = (RelativeLayout) findViewById(R.id.btnRegister);
	    btnRegister.setOnClickListener(new OnClickListener() {	// set OnClickListener for register button
			public void onClick(View view) {
				RegisterUser();
			}
		});
	   
	}
	
	/************** FUNCTIONS SHOWING AND HIDING PROGRESS *********/
	
	private void showProgress()	// show progress and set clickable false to btnRegister (to avoid multiple clicking)
	{
		progress.setVisibility(View.VISIBLE);
		btnRegister.setClickable(false);
	}
	private void hideProgress() // hide progress and make clickable true ( to make clicking possible again)
	{
		progress.setVisibility(View.GONE);
		btnRegister.setClickable(true);
	}

	/******************** FUNCTION REGISTER USER  *****************/
	
	private void RegisterUser() // function to get and check email, password and make registration query
	{
		// Progress is shown before validation. Every failure path, including the local validation
		// failure in the else branch, must call hideProgress, or the button stays disabled.
		showProgress();	
		EditText editLogin = (EditText) findViewById(R.id.editLogin);			// get edit text values
		EditText editEmail = (EditText) findViewById(R.id.editEmail);
		EditText editPassword = (EditText) findViewById(R.id.editPassword);
		// All three fields are trimmed, so a password made only of spaces counts as empty and
		// fails validation.
		String mEmail = editEmail.getText().toString().trim();	// get email without starting and ending spaces
		String mLogin = editLogin.getText().toString().trim();	// get login without starting and ending spaces
		String mPassword = editPassword.getText().toString().trim();	// get pass without starting and ending spaces
		
		
		
		TTUser user =new TTUser();	// user for which registration will be made
		
		user.email = mEmail;	// get user values
		user.name = mLogin;		
		user.password = mPassword;
		if(isDataSatisfy(mEmail, mLogin, mPassword))
		{
			// Success is reached in two steps: the register call returns an auth cookie, and then
			// the user info request confirms it. The outcome lands in handleReceivingUserInfo or
			// handleErrorInReceivingUserInfo.
			UserUtils.getSharedInstance().Register(user, new OnUserRegister() {
				
				@Override
				public void userRegister(String authCookie) {// if user successfully register
					
					RequestUtils.getInstance().setAuthCookie(authCookie);	// if registration succeeds authCookie returned
		    		UserUtils.getSharedInstance().UserInfo(onReceiveUserInfo);	// so we can get user info
					
				}

				@Override
				public void userFailedToRegister(String error) {	// if any error while user was being registered
					
					// If the activity is paused when registration fails, the progress is hidden
					// and the dialog is shown when it resumes.
					pendingRegisterError = !isActivityAvailable;
					if(isActivityAvailable)
					{
						hideProgress();
		    			showErrorAlert(TTApplication.R().getString(R.string.j__dialog__error), TTApplication.R().getString(R.string.j__dialog__register__alert_unable_to_register));
					}
					
				}
			});
		}else {
			
			hideProgress();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editPassword.getApplicationWindowToken(), 0);				// hide keyboard if data doesn't satisfy
			
		}
		

	}
	/******************** FUNCTION CHECKS IF DATA SATISFIES  **********************/
	private boolean isDataSatisfy(String email, String login, String password)
	{
		// Checks fields in order: email present, email format, login, then password. The first
		// failure sets the error text, and the later checks are not run.
		textDataIncorrect.setText(" ");
		boolean result=true;
		if(email.equals(""))
		{
			result= false;
			textDataIncorrect.setText(TTApplication.R().getString(R.string.ui__register__data_incorrect));
		}else
		{
			Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);	// regex email comparing	
			Matcher m = pattern.matcher(email);
			boolean emailResult = m.matches();
			
			if(!emailResult)
				{	
					result= false;
					textDataIncorrect.setText(TTApplication.R().getString(R.string.ui__register__data_incorrect));
				}else
				{
					if(login.equals(""))
					{
						result =  false;
						textDataIncorrect.setText(TTApplication.R().getString(R.string.ui__register__data_incorrect));
						
					}else
					{
						if(password.equals(""))
						{
							result =  false;
							textDataIncorrect.setText(TTApplication.R().getString(R.string.ui__register__data_incorrect));
						}
					}
				}
		}
		
		return result;
	}
	
	@Override
	protected void handleReceivingUserInfo(String result)	// handle receiving user info
	{
		if(isActivityAvailable)
		{
			hideProgress();
		}
		super.handleReceivingUserInfo(result);
	}
	
	@Override
	protected void handleErrorInReceivingUserInfo()	// handle error in receiving user info
	{
		// The cookie was set before the user info request. Clearing it here means a failed info
		// request leaves no half-registered session behind.
		RequestUtils.getInstance().setAuthCookie("");	// if there was an error, registration was not successful and we should clear authCookie in RequestUtils
		pendingRegisterError = !isActivityAvailable;
		if(isActivityAvailable)
		{
			hideProgress();
			showErrorAlert(TTApplication.R().getString(R.string.j__dialog__error), TTApplication.R().getString(R.string.j__dialog__register__alert_unable_to_register));
		}
	}
	
	@Override
	protected void onResume() {
		// This is set before super.onResume, so callbacks that arrive during resume already see
		// the activity as available.
		isActivityAvailable=true;
		super.onResume();
		if(pendingRegisterError)
		{
			pendingRegisterError = false;
			hideProgress();
			showErrorAlert(TTApplication.R().getString(R.string.j__dialog__error), TTApplication.R().getString(R.string.j__dialog__register__alert_unable_to_register));
		}
	};
	
	@Override
	protected void onPause() {
		isActivityAvailable=false;
		super.onPause();
	};
	@Override
	public void onStop() {
	  EasyTracker.getInstance(this).activityStop(this); // Распределение просмотров страниц
	  super.onStop();
	}
	
	@Override
	public void onStart() {
	  EasyTracker.getInstance(this).activityStart(this); // Распределение просмотров страниц
	  super.onStart();
	}

}
