/*
 * Login screen that signs the user in with an email and password or, on one device variant, starts
 * a trial tied to a device id. initView fills the fields from saved preferences and wires the
 * buttons to onClick. onClick validates the input, shows a loading dialog and hands the
 * credentials to SecureAuthManager. Its callbacks either save the remember-me state and finish, or
 * show a HintDialog with the error. Screens opened for a result can hand back a name and password
 * through onActivityResult.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.service.SecureAuthManager;
import com.mellelia.eng.alwayshome.client.user.view.ResetPswDialog;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.HintDialog;

import java.util.regex.Pattern;

/**
 * 登陆类
 * 
 */
public class LoginActivity extends Activity implements OnClickListener {
    private EditText mNameEtv;
    private EditText mPswEtv;
    private CheckBox mRemember;
    private ResetPswDialog mResetPswDialog;
    /**
     * Becomes true the first time the password field gains focus, so the prefilled password is
     * cleared only once per screen instance.
     */
    private boolean isEditTextFocus = false;

    /**
     * Picks the layout by device variant before initView looks up its views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(ToolUtils.isThunderSurf()) {
        	setContentView(R.layout.activity_login_ts);	        
        } else {
        	setContentView(R.layout.activity_login);        
        }
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mNameEtv = (EditText) findViewById(R.id.username);
        String name = PreferencesUtils.getString(this, R.string.saved_user_name);
        mNameEtv.setText(name);
        mPswEtv = (EditText) findViewById(R.id.password);
        // onAuthSuccess stores an empty string here when Remember is unchecked, so the field may
        // start empty.
        String psw = PreferencesUtils.getString(this, R.string.last_user_psw);
        mPswEtv.setText(psw);
        mRemember = (CheckBox) findViewById(R.id.remember);
        if(ToolUtils.isThunderSurf()) {
        	// On this variant Remember always starts checked, so a successful login keeps the
        	// password unless the user unticks it.
        	mRemember.setChecked(true);
        } else {
            Boolean rem = PreferencesUtils.getBoolean(this, R.string.last_remember_psw);
            mRemember.setChecked(rem);        
        }

        TextView reset = (TextView) findViewById(R.id.reset_psw);
        reset.setOnClickListener(this);

        TextView register = (TextView) findViewById(R.id.register);
        register.setOnClickListener(this);

        TextView loginBtn = (TextView) findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(this);

        TextView loginOtherBtn = (TextView) findViewById(R.id.login_other_btn);
        loginOtherBtn.setOnClickListener(this);
        
        if(ToolUtils.isRocket()) {
        	register.setVisibility(View.GONE);
        	reset.setVisibility(View.GONE);
        }
        
        mPswEtv.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean b) {
				// Clears the prefilled password on first focus so it must be retyped; later focus
				// changes keep what was typed.
				if(b && !isEditTextFocus) {
					mPswEtv.setText("");
					isEditTextFocus = true;
				}
			}
		});
        
        if(ToolUtils.isThunderSurf()) {
        	ImageView view = (ImageView)findViewById(R.id.login_logo);
        	
        	// One color from resources recolors the remember box, the links and the login button
        	// on this variant.
        	int cl = getResources().getColor(R.color.common_blue_ts);
        	
        	mRemember.setTextColor(cl);
        	reset.setTextColor(cl);
        	register.setTextColor(cl);
        	loginBtn.setBackgroundColor(cl);
        	// The other-login button is hidden and the trial button shown instead, unless
        	// DeviceInfo reports the trial as ended.
        	loginOtherBtn.setVisibility(View.GONE);
        	loginOtherBtn.setTextColor(cl);
        	TextView loginTrial = (TextView) findViewById(R.id.login_trial);
        	loginTrial.setOnClickListener(this);
        	loginTrial.setVisibility(View.VISIBLE);
        	loginTrial.setTextColor(cl);
        	
        	if(DeviceInfo.getTrialIsEnded(this)) {
        		TextView tv = (TextView)findViewById(R.id.login_trial);
        		tv.setVisibility(View.GONE);
        	}
        	
        	TextView termView = (TextView) findViewById(R.id.term);
            termView.setOnClickListener(this);
            
        	TextView privacyView = (TextView) findViewById(R.id.privacy);
            privacyView.setOnClickListener(this);
        }
    }
    
    protected void onResume() {
    	super.onResume();
    	
        // Checked again on each resume so the trial button hides once the trial has ended, without
        // recreating the screen.
        if(DeviceInfo.getTrialIsEnded(this)) {
    		TextView tv = (TextView)findViewById(R.id.login_trial);
    		tv.setVisibility(View.GONE);
    	}    	
    }

    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.login_btn:
            String name = mNameEtv.getText().toString().trim();
            // The trimmed name must fully match AppConstant.EMAIL_PARTTEN; the password is trimmed
            // too before its emptiness check.
            if (!Pattern.matches(AppConstant.EMAIL_PARTTEN, name)) {
                Toast.makeText(this, R.string.email_not_march, Toast.LENGTH_SHORT).show();
            } else {
                String psw = mPswEtv.getText().toString().trim();
                if (TextUtils.isEmpty(psw)) {
                    Toast.makeText(this, R.string.no_psw, Toast.LENGTH_SHORT).show();
                } else {
                	// The loading dialog stays up until one of the two callbacks dismisses it.
                	final Dialog loadingDialog = DialogUtil.getLoadingDialog(LoginActivity.this);
                	loadingDialog.show();
                	DeviceInfo.getDeviceInfo(this);
                	
                    // 使用安全认证管理器进行认证
                    SecureAuthManager.authenticateUser(this, name, psw, new SecureAuthManager.AuthListener() {
                        @Override
                        public void onAuthSuccess() {
                        	loadingDialog.dismiss();
                            // Remember-me keeps the name and password for the next login
                            PreferencesUtils.putString(LoginActivity.this, R.string.saved_user_name, name);
                            // The name is saved on every success. The password is kept only when
                            // Remember is checked; otherwise an empty string overwrites the old
                            // one.
                            PreferencesUtils.putString(LoginActivity.this, R.string.last_user_psw, mRemember.isChecked() ? psw : "");
                            PreferencesUtils.putBoolean(LoginActivity.this, R.string.last_remember_psw, mRemember.isChecked());
                            finish();
                        }

                        @Override
                        public void onAuthFailure(String error) {
                        	loadingDialog.dismiss();
                        	
                        	final HintDialog mErrDialog = new HintDialog(LoginActivity.this);
                    		mErrDialog.setTitle("Login Failed");
                    		// The error text from SecureAuthManager is shown as given, after a
                    		// fixed prefix.
                    		mErrDialog.setContent("Authentication failed: " + error);
                    		mErrDialog.setOnClickListener(new OnClickListener() {
                    			@Override
                    			public void onClick(View view) {
                    				mErrDialog.dismiss();
                    			}
                    		});
                    		mErrDialog.show();
                        }
                    });
                }
            }
            break;
        case R.id.register:
            intent = new Intent(this, RegisterActivity.class);
            // Opened for a result so the screen can pass credentials back to onActivityResult.
            startActivityForResult(intent, 0);
            break;
        case R.id.reset_psw:
            // The reset dialog is created once and reused on later taps.
            if (mResetPswDialog == null) {
                mResetPswDialog = new ResetPswDialog(this);
            }
            mResetPswDialog.show();
            break;
        case R.id.login_other_btn:
            intent = new Intent(this, AnotherLoginActivity.class);
            startActivityForResult(intent, 0);
            break;
        case R.id.login_trial:
        	final Dialog loadingDialog2 = DialogUtil.getLoadingDialog(LoginActivity.this);
        	loadingDialog2.show();
        	DeviceInfo.getDeviceInfo(this);
        	
        	// 试用登录 - 使用设备ID
        	String deviceId = AppConstant.deviceId.get("AndroidId");
        	// When AppConstant.deviceId has no AndroidId entry, the id falls back to a fixed
        	// prefix plus the current time in milliseconds.
        	if (deviceId == null) {
        	    deviceId = "android-device-" + System.currentTimeMillis();
        	}
        	SecureAuthManager.authenticateTrialUser(this, deviceId, new SecureAuthManager.AuthListener() {
        	    @Override
        	    public void onAuthSuccess() {
        	        loadingDialog2.dismiss();
        	        // A successful trial closes the screen without saving a name or password.
        	        finish();
        	    }

        	    @Override
        	    public void onAuthFailure(String error) {
        	        loadingDialog2.dismiss();
        	        final HintDialog mErrDialog = new HintDialog(LoginActivity.this);
                    mErrDialog.setTitle("Trial Login Failed");
                    mErrDialog.setContent("Cannot start trial: " + error);
                    mErrDialog.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mErrDialog.dismiss();
                        }
                    });
        	        // Any exception from showing the dialog is printed and dropped, so it does not
        	        // propagate out of the failure callback.
        	        try {
        	        	mErrDialog.show();
        	        } catch(Exception e) {
        	        	e.printStackTrace();
        	        }
        	    }
        	});
        	break;
        case R.id.term:
        	intent = new Intent(this, TermActivity.class);
            startActivityForResult(intent, 0);
           	break;
        case R.id.privacy:
        	intent = new Intent(this, PrivacyActivity.class);
            startActivityForResult(intent, 0);
           	break;
        default:
            break;
        }
    }

    /**
     * Every child is started with request code 0, so the code is not checked. Any RESULT_OK reply
     * fills both fields from the username and psw extras and expects data to be present.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            mNameEtv.setText(data.getStringExtra("username"));
            mPswEtv.setText(data.getStringExtra("psw"));
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Not logged in: back sends the whole task to the background and returns without
            // reaching the default handling below.
            if (!UserManager.isLogin) {
                moveTaskToBack(true);
                return false;
            }
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void finish() {
        super.finish();
    }

}
