/*
 * Collects an email address, checks it against an email pattern and asks the server to send a
 * password reset link. A tap on submit shows a shared loading dialog, hands it to the HTTP
 * callback and enqueues one of two reset endpoints, chosen by isThunderSurf(). On success the user
 * is told to check the mailbox and the dialog closes. On failure it closes only when the response
 * body carries code 3, showing the server's error text; otherwise it stays open for another try.
 */
package com.mellelia.eng.alwayshome.client.user.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

public class ResetPswDialog extends Dialog {

    private final EditText mEmailEtv;

    public ResetPswDialog(final Activity activity) {
        super(activity, R.style.menudialogStyle);
        setContentView(R.layout.dialog_reset);
        mEmailEtv = (EditText) findViewById(R.id.email);
        TextView submit = (TextView) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so that spaces typed around the address do not fail the pattern check.
                final String name = mEmailEtv.getText().toString().trim();
                // Pattern.matches needs the whole trimmed text to match, not just part of it; a
                // mismatch shows a toast and sends no request.
                if (!Pattern.matches(AppConstant.EMAIL_PARTTEN, name)){
                    Toast.makeText(activity,R.string.email_not_march, Toast.LENGTH_SHORT).show();
                    return;
                }
                BaseHttpCallback<BaseHttpResponse> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                        Toast.makeText(activity,"We have sent you an email with the link to reset password.Please check your mailbox.", Toast.LENGTH_SHORT).show();
                        ResetPswDialog.this.dismiss();
                    }

                    @Override
                    public void onFail(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                        // A null body, or any code other than 3, leaves the dialog open with no
                        // message from this callback.
                        BaseHttpResponse body = response.body();
                        if (body!=null){
                            if (body.code == 3){
                                Toast.makeText(activity, body.error,Toast.LENGTH_SHORT).show();
                                ResetPswDialog.this.dismiss();
                            }
                        }
                    }
                };

                Dialog loadingDialog = DialogUtil.getLoadingDialog( activity);
                loadingDialog.show();
                // Attached before the request is enqueued, so it is already in place whenever the
                // reply arrives.
                baseHttpCallback.setLoadingDialog(loadingDialog);
                if (ToolUtils.isThunderSurf()){
                    HttpExcutor.getInstance().getUserSerivces().resetPsw_ts(name).enqueue(baseHttpCallback);

                }else{
                    HttpExcutor.getInstance().getUserSerivces().resetPsw(name).enqueue(baseHttpCallback);

                }
            }
        });

        // Recolors the title and the submit text and renames the button only when this check is
        // true; the click handler above is unchanged.
        if (ToolUtils.isThunderSurf()){
            TextView rt = (TextView) findViewById(R.id.reset_title);
            int cl = activity.getResources().getColor(R.color.common_blue_ts);
            rt.setTextColor(cl);
            submit.setTextColor(cl);
            submit.setText("Send link");
        }
    }

    @Override
    public void show() {
        super.show();
    }
}
