/*
 * Registration screen: two focus listeners check the email and the password as the user leaves
 * each field and store them in fields, while a watcher on the confirmation field flags a mismatch
 * as it is typed. A submit click checks those stored values and the referral code again, builds a
 * register call (a different call in the alternate mode chosen by ToolUtils) and enqueues it with
 * a loading dialog. On success the screen either logs in at once and opens MainActivity, or shows
 * an email-confirmation dialog that hands the credentials back to the caller through setResult.
 * The layout is chosen in onCreate before initView, because initView's lookups need the inflated
 * views.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.user.view.EmailConfirmDialog;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.OKCancelDialog;

import io.branch.referral.Branch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Register Interface
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
 	/**
 	 * Set only by the focus listeners when a field loses focus, so either can still be null at
 	 * submit if that field was never left; submit checks both for null.
 	 */
 	private String email, psw;

 	/**
 	 * Written by both focus listeners, so it holds the verdict of whichever field lost focus most
 	 * recently, not of both fields.
 	 */
 	private boolean flag = false;
 	private EditText mNameEtv, mPswEtv, mConfirmEtv, mReferralCodeEtv;
	private TextView mSubmitBtn;
	private ImageView mErrorIv;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (ToolUtils.isThunderSurf ()) {
			setContentView(R.layout.activity_regist_ts);
		} else {
			setContentView(R.layout.activity_regist);
		}
        
        initView();
	}

	private void initView() {
		TextView login = (TextView)findViewById(R.id.login);
		login.setOnClickListener(this);
		mNameEtv = (EditText)findViewById(R.id.username);
		mPswEtv = (EditText)findViewById(R.id.password);
		mReferralCodeEtv = findViewById(R.id.referral_code);
		mConfirmEtv = (EditText)findViewById(R.id.confirm);
		mErrorIv = (ImageView)findViewById(R.id.error_icon);
		mNameEtv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					email = mNameEtv.getText().toString();
					// An address passes only if it matches the app's email pattern and has no
					// space; otherwise the field shows an error and flag drops to false.
					if (Pattern.matches(AppConstant.EMAIL_PARTTEN, email) && !email.contains(" ")) {
						flag = true;
					} else {
						mNameEtv.setError(Html.fromHtml("<font color='black'>" + "Incorrect email address, please double check." + "</font>"));
						flag = false;
					}
				}
			}
		});
		
		mPswEtv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// The password is trimmed before the length check, so "  abc  " counts as 3
					// characters and is rejected.
					psw = mPswEtv.getText().toString().trim();
					if (TextUtils.isEmpty(psw) || psw.length() < 6) {
						mPswEtv.setError(Html.fromHtml("<font color='black'>" + "Password must be at least 6 characters long." + "</font>"));
						flag = false;
					} else {
						flag = true;
					} 
				}
			}
		});
		
		mConfirmEtv.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					String psw = mPswEtv.getText().toString().trim();
					String repsw = mConfirmEtv.getText().toString().trim();
					// The password is quoted, so characters such as '(' or '*' match themselves.
					Pattern p = Pattern.compile(Pattern.quote(psw)); 
					Matcher m = p.matcher(repsw);
					// matches() runs before hitEnd(), which then reports whether the literal match
					// ran out of typed input; the error shows only when the text neither equals
					// the password nor is a prefix of it. With password abcdef, typing abc raises
					// nothing, while abx or abcdefg raises the error. An empty password turns the
					// check off.
					if (!TextUtils.isEmpty(psw) && !m.matches() && !m.hitEnd()) {
						mConfirmEtv.setError(Html.fromHtml("<font color='black'>" + "Please input the same password." + "</font>"));
					} 
				} catch (Exception e) {
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mSubmitBtn = (TextView)findViewById(R.id.submit);
		mSubmitBtn.setOnClickListener(this);

		// In the alternate mode the referral field is hidden and the trial-login link is wired up,
		// unless DeviceInfo records the trial as already ended.
		if (ToolUtils.isThunderSurf ()) {
			mReferralCodeEtv.setVisibility (View.GONE);
			int cl = getResources ().getColor (R.color.common_blue_ts);
			mSubmitBtn.setBackgroundColor (cl);
			login.setTextColor (cl);
			TextView tv = findViewById (R.id.login_trial);
			tv.setOnClickListener (this);
			if (DeviceInfo.getTrialIsEnded (this)) {
				tv.setVisibility (View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the trial link again on every resume, so a trial that ended while this screen was
		// in the background takes effect on return.
		if (ToolUtils.isThunderSurf () && DeviceInfo.getTrialIsEnded (this)) {
			TextView tv = findViewById (R.id.login_trial);
			tv.setVisibility (View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			PageUtil.gotoActivity(RegisterActivity.this, LoginActivity.class, false);
			// Also closes the running MainActivity, if there is one and it is not destroyed, so
			// the login screen does not sit on top of it.
			if (MainActivity.instance != null && !MainActivity.instance.isDestroyed ()) {
				MainActivity.instance.finish ();
			}

			finish();
			break;
			case R.id.login_trial: {
				DeviceInfo di = DeviceInfo.getDeviceInfo (this);
				String email = di.getTrialUserEmail();
				Dialog loadingDialog = DialogUtil.getLoadingDialog(this);
				loadingDialog.show();
				// Logs in with DeviceInfo's trial email; the loading dialog is passed to the
				// manager, and a failed login does nothing here.
				UserHttpManager.getInstance().login_ts(AppConstant.deviceId, email, "123456", "trial", "", email, new UserHttpManager.OnLoginSuccessListener() {
					@Override
					public void onLoginSuccess(UserDetail user) {
						PageUtil.gotoActivity(RegisterActivity.this, MainActivity.class);
						finish();
					}

					@Override
					public void onLoginFail() {

					}
				}, loadingDialog);
				// The activity finishes right after the request is issued, without waiting for the
				// reply.
				finish();
				break;
			}
		case R.id.submit:
			// Submit goes on only if the last focus check passed, both values are stored, the
			// password has at least 6 characters and the trimmed confirmation equals it; otherwise
			// the click does nothing.
			if (flag && email != null && psw != null && psw.length() >= 6 && psw.equals(mConfirmEtv.getText().toString().trim())) {
				String code = mReferralCodeEtv.getText ().toString ().trim ();
					// An empty referral code is allowed, but a code of 1 to 4 characters is
					// rejected with a toast: "AB12" stops here, "ABCDE" goes on.
					if (code.length () < 5 && code.length () > 0) {
						Toast.makeText (this, R.string.wrong_refer, Toast.LENGTH_SHORT).show ();
						return;
					}
					// If the field was edited after its focus check, the new text is assigned to
					// email inside the condition and checked, and an invalid value sets the error.
					// When the text is unchanged, the else branch checks the stored email once
					// more.
					if (!email.equals(mNameEtv.getText().toString())
							&& (!Pattern.matches(AppConstant.EMAIL_PARTTEN, email = mNameEtv.getText().toString()) || email.contains(" "))) {
						mNameEtv.setError(Html.fromHtml("<font color='black'>" + "Incorrect email address, please double check." + "</font>"));
					} else {
						if (Pattern.matches(AppConstant.EMAIL_PARTTEN, email) && !email.contains(" ")) {
							Call<BaseHttpResponse> regist;
							
							if (ToolUtils.isThunderSurf ()) {
								DeviceInfo di1 = DeviceInfo.getDeviceInfo (this);
								// The alternate-mode call also sends DeviceInfo's trial email.
								regist = UserHttpManager.getInstance ()
										.regist_ts (email, psw, "n/a", code, di1.getTrialUserEmail ());
							} else {
								regist = UserHttpManager.getInstance ().regist (email, psw, "n/a", code);
							}
							if (regist != null) {
								BaseHttpCallback<BaseHttpResponse> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse>() {
									@Override
									public void onFail(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
										// Only a body with code 6 whose error text contains
										// "already exists", in any case, gets the dialog; other
										// failures show nothing from this override.
										if (response != null && response.body () != null
												&& response.body ().code == 6
												&& response.body ().error != null
												&& response.body ().error.toLowerCase ().contains ("already exists")) {
											final OKCancelDialog ocDialog = new OKCancelDialog (RegisterActivity.this, true);
											ocDialog.setTitle ("Tips");
											ocDialog.setContent ("Account already exists!");
											ocDialog.setOnClickListener (new View.OnClickListener () {
												@Override
												public void onClick(View v) {
													ocDialog.dismiss ();
												}
											});
											ocDialog.show ();
										}
									}

									@Override
									public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
										Toast.makeText (RegisterActivity.this, "Register succeed.", Toast.LENGTH_SHORT).show ();
										// In the alternate mode, dismissing the welcome dialog
										// logs in with the email and password just registered. On
										// success it opens MainActivity and marks the trial ended;
										// on failure it returns the credentials to the caller, the
										// same way the email-confirmation path does.
										if (ToolUtils.isThunderSurf ()) {
											final OKCancelDialog ocDialog = new OKCancelDialog (RegisterActivity.this, true);
											ocDialog.setTitle ("Tips");
											ocDialog.setContent ("Welcome to ThunderSurf!");
											ocDialog.setOnClickListener (new View.OnClickListener () {
												@Override
												public void onClick(View v) {
													ocDialog.dismiss ();

													Dialog loadingDialog = DialogUtil.getLoadingDialog (RegisterActivity.this);
													loadingDialog.show ();
													DeviceInfo di = DeviceInfo.getDeviceInfo (RegisterActivity.this);
													UserHttpManager.getInstance().login(AppConstant.deviceId, email, psw, true, true, di.getTrialUserEmail(), new UserHttpManager.OnLoginSuccessListener() {
														@Override
														public void onLoginSuccess(UserDetail user) {
															PageUtil.gotoActivity(RegisterActivity.this, MainActivity.class);
															DeviceInfo.setTrialIsEnded (RegisterActivity.this, true);
															finish ();
														}

														@Override
														public void onLoginFail() {
															Intent intent = new Intent();
															intent.putExtra("username", email);
															intent.putExtra("psw", psw);
															setResult(RESULT_OK, intent);
															finish();
														}
													}, loadingDialog);
												}
											});
											ocDialog.show ();
										} else {
											EmailConfirmDialog emailConfirmDialog = new EmailConfirmDialog(RegisterActivity.this);
											emailConfirmDialog.setOnLoginListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													emailConfirmDialog.dismiss();
													Intent intent = new Intent();
													intent.putExtra("username", email);
													intent.putExtra("psw", psw);
													setResult(RESULT_OK, intent);
													finish();
												}
											});
											emailConfirmDialog.setOnReSendListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// Resend clicks submit again, which reruns every
													// check and sends a new register request.
													mSubmitBtn.performClick();
												}
											});
											emailConfirmDialog.show();
											// The refer_info preference must parse as JSON; if it
											// does not, the exception skips both the Branch action
											// and the app event log.
											try {
												Branch branch = Branch.getInstance(getApplicationContext());
												String info = PreferencesUtils.getString(RegisterActivity.this, R.string.refer_info);
												JSONObject referringParams = new JSONObject(info);
												referringParams.put("new_user_email", email);
												branch.userCompletedAction("refer_regist", referringParams);

												AppEventsLogger logger = AppEventsLogger.newLogger(RegisterActivity.this);
												logger.logEvent("regist");
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								};
								// The loading dialog is attached to the callback before enqueue,
								// so the callback already holds it when the call completes.
								Dialog loadingDialog = DialogUtil.getLoadingDialog(this);
								loadingDialog.show();
								baseHttpCallback.setLoadingDialog(loadingDialog);
								regist.enqueue(baseHttpCallback);
							}
						} else {
							mNameEtv.setError(Html.fromHtml("<font color='black'>" + "Incorrect email address, please double check." + "</font>"));
						}
					}
			}
			break;
		}
	}
}
