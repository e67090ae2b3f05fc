/*
 * Shows a dialog that cannot be cancelled, listing a plan's name and price, and on confirm books
 * that plan through the goods service with the payment type "PayPal". The click shows a loading
 * dialog, hands it to the HTTP callback and enqueues one of two booking calls, chosen by
 * ToolUtils.isThunderSurf(). On success it runs PayUtils.afterPayMent(), clears the stored last
 * payment, sends a purchase-success broadcast within this app, dismisses itself and finishes the
 * hosting activity.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.PayUtils;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import retrofit2.Call;
import retrofit2.Response;

public class PaymentConfirmDialog extends Dialog {

    /**
     * The plan being booked: its name and price are displayed, and its id and pid are sent with
     * the booking request.
     */
    private final PlanDetail detail;

    public PaymentConfirmDialog(Context context, PlanDetail detail) {
        super(context, R.style.menudialogStyle);
        // Back presses and touches outside cannot close the dialog, so it leaves the screen only
        // when dismissed in code, as the success path does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.detail = detail;
        init(context);
    }

    private void init(final Context context) {
        setContentView(R.layout.dialog_payment_confirm);
        TextView payment = (TextView) findViewById(R.id.payment);
        payment.setText("name:" + detail.name + "     price:" + detail.price + "$");

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast means the dialog must be built with an Activity context, or the confirm
                // click fails here.
                Dialog loadingDialog = DialogUtil.getLoadingDialog((Activity) context);
                loadingDialog.show();
                BaseHttpCallback<BaseHttpResponse> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                        PayUtils.afterPayMent();
                        // An empty string is stored under last_payment once the booking has
                        // succeeded.
                        PreferencesUtils.putString(PaymentConfirmDialog.this.getContext(), R.string.last_payment, "");
                        Intent intent = new Intent("com.mellelia.eng.alwayshome.autoPurchasedSuccess");
                        // Setting the package limits delivery of the broadcast to receivers inside
                        // this app.
                        intent.setPackage(PaymentConfirmDialog.this.getContext().getPackageName());
                        context.sendBroadcast(intent);
                        PaymentConfirmDialog.this.dismiss();
                        // Only an Activity context is finished; for any other context the dialog
                        // is just dismissed.
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                };
                baseHttpCallback.setLoadingDialog(loadingDialog);

                // Both branches send the same arguments to the same callback; only the service
                // method differs.
                if (ToolUtils.isThunderSurf()) {
                    HttpExcutor.getInstance().getGoodsServices()
                            .bookPlan_ts("Android", AppConstant.deviceId, detail.id, detail.pid, "PayPal")
                            .enqueue(baseHttpCallback);
                } else {
                    HttpExcutor.getInstance().getGoodsServices()
                            .bookPlan("Android", AppConstant.deviceId, detail.id, detail.pid, "PayPal")
                            .enqueue(baseHttpCallback);
                }

            }
        });
    }
}
