/*
 * Lists purchasable plans in a RecyclerView and handles each row's buy button.
 * ToolUtils.isThunderSurf() chooses between two row forms. One form shows a single button plus a
 * savings line computed against the price given to setOneMonthPrice; the other shows name, remark
 * and price separately. Every buy button shares one listener that reads the PlanDetail stored in
 * the view's tag. That listener books free plans directly over HTTP. For paid plans it either
 * opens PaySelectionActivity or, when a previous payment is stored in preferences, shows a
 * confirmation dialog for that stored plan.
 */
package com.mellelia.eng.alwayshome.client.main.goods.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.base.http.SimpleHttpCallback;
import com.mellelia.eng.alwayshome.base.view.BaseListAdapter;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;
import com.mellelia.eng.alwayshome.client.pay.PaySelectionActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.JsonUtil;
import com.mellelia.eng.alwayshome.client.utils.PayUtils;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.PaymentConfirmDialog;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PlanListAdapter extends BaseListAdapter<PlanDetail> {

    private Context mcontext;
    /**
     * Price of a one-month plan, used as the baseline for the savings text. While it stays at 0,
     * the isThunderSurf() layout applies no discount text or highlight, which also avoids dividing
     * by zero.
     */
    private double mOneMonthPrice = 0;

    public PlanListAdapter(Context context, List<PlanDetail> data) {

        super(context, data);
        mcontext = context;


        // Built once here and shared by all rows; it relies on onBindViewHolder having set the
        // clicked view's tag to its PlanDetail.
        onBuyOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceInfo di = DeviceInfo.getDeviceInfo(mcontext);


                if(ToolUtils.isThunderSurf()){
                    // In the isThunderSurf() form, a click does nothing when the username contains
                    // the device's trial email. Only the email is lowercased, not the username.
                    if (UserManager.getUserData().user.username.contains(di.getTrialUserEmail().toLowerCase()))
                        return;
                }

                PlanDetail bean = (PlanDetail) view.getTag();
                // A price of exactly 0 marks the free trial, and the request passes amount "0" and
                // type "Free_Trial".
                if (bean.price== 0) {
                    //free
                    if(ToolUtils.isThunderSurf()){
                        // On success the post-payment step runs and the preference
                        // has_try_free_plan is set to true. The two branches differ only in which
                        // booking call they make.
                        HttpExcutor.getInstance().getGoodsServices().bookPlan_ts("Android", AppConstant.deviceId, bean.id, "0", "Free_Trial")
                                .enqueue(new SimpleHttpCallback<BaseHttpResponse>() {
                                    @Override
                                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {


                                        PayUtils.afterPayMent();

                                        PreferencesUtils.putBoolean(context, R.string.has_try_free_plan, true);
                                    }
                                });
                    }else{
                        HttpExcutor.getInstance().getGoodsServices().bookPlan("Android", AppConstant.deviceId, bean.id, "0", "Free_Trial")
                                .enqueue(new SimpleHttpCallback<BaseHttpResponse>() {
                                    @Override
                                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {


                                        PayUtils.afterPayMent();

                                        PreferencesUtils.putBoolean(context, R.string.has_try_free_plan, true);
                                    }
                                });
                    }

                } else {
                    //收费


                    String lastPayment = PreferencesUtils.getString(context, R.string.last_payment);
                    // An empty or missing last_payment preference means no stored plan. The
                    // purchase events are then logged, and the payment selection screen opens for
                    // the clicked plan.
                    if (TextUtils.isEmpty(lastPayment)) {
                        Bundle params = new Bundle();
                        params.putString("fb_order_id", bean.name);
                        params.putString("fb_currency", "USD");


                        // Logs a Subscribe event whose value is the plan price, with the plan name
                        // as order id and USD as currency.
                        AppEventsLogger logger = AppEventsLogger.newLogger(mcontext);

                        logger.logEvent("Subscribe",bean.price,params);

                        // Branch errors, including JSON errors, are printed and swallowed, so the
                        // payment screen below still opens.
                        try {
                            Branch mBranch = Branch.getInstance(AlwayshomeApplication.getInstance());
                            JSONObject params1 = new JSONObject();

                            params1.put("price", bean.price);
                            mBranch.userCompletedAction("subscribe", params1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(context, PaySelectionActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("detail", bean);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } else {
                        // With a stored payment, the dialog is built from that stored JSON plan
                        // rather than the clicked row, and no events are logged.
                        PlanDetail detail = JsonUtil.getGson().fromJson(lastPayment, PlanDetail.class);
                        PaymentConfirmDialog cdlg = new PaymentConfirmDialog(context, detail);
                        cdlg.show();
                    }
                }
            }
        };

    }

    /**
     * When isThunderSurf() is true, each bind appends its holder here, so a holder bound more than
     * once appears more than once.
     */
    ArrayList<RecyclerView.ViewHolder> mHolders = new ArrayList<>();
    /**
     * Only rows bound after this call use the new price; nothing here refreshes rows already
     * shown.
     */
    public void setOneMonthPrice(double price){
        mOneMonthPrice = price;

    }

    private View.OnClickListener onBuyOnClick;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // onBindViewHolder casts the holder according to the same check, so isThunderSurf() must
        // give the same answer for both calls.
        if(ToolUtils.isThunderSurf()){
            View view = inflater.inflate(R.layout.item_good_list_ts, parent, false);
            return new ViewHolder_TS(view);
        } else{
            View view = inflater.inflate(R.layout.item_good_list, parent, false);
            return new ViewHolder(view);
        }

    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(ToolUtils.isThunderSurf()){
            ViewHolder_TS viewHolder = (ViewHolder_TS) holder;
            PlanDetail bean = data.get(position);

            // For example, a plan named "1 Year" with remark "Plan" and price 96.0 produces the
            // button text "1 Year Plan    96.0$".
            viewHolder.buy.setText(bean.name + " "+bean.remark+"    "+ bean.price+"$");
            viewHolder.buy.setOnClickListener(onBuyOnClick);
            viewHolder.buy.setTag(bean);
            viewHolder.price = bean.price;
            if(mOneMonthPrice>0 ) {
                // calculate discount
                if(bean.name.toLowerCase().contains("1 year") || bean.name.toLowerCase().contains("one year")){
                    double pricePerMonth = (viewHolder.price/12);
                    double monthPrice = mOneMonthPrice;
                    int percent = (int)((monthPrice - pricePerMonth)/monthPrice*100);
                    viewHolder.description.setText(String.format("Save $%.2f, %d%% · $%.2f/month", (monthPrice - pricePerMonth)*12, percent, pricePerMonth));

                }else if(bean.name.toLowerCase().contains("6 month") || bean.name.toLowerCase().contains("six month")){
                    // Divides by 6 for the monthly rate and multiplies the monthly saving by 12.
                    // For example, price 54 with baseline 10 gives $9.00/month, 10% and "Save
                    // $12.00".
                    double pricePerMonth = viewHolder.price/6;
                    double monthPrice = mOneMonthPrice;
                    int percent = (int)((monthPrice - pricePerMonth)/monthPrice*100);
                    viewHolder.description.setText(String.format("Save $%.2f, %d%% · $%.2f/month", (monthPrice - pricePerMonth)*12, percent, pricePerMonth));;

                }else if(bean.name.toLowerCase().contains("1 month") || bean.name.toLowerCase().contains("one month")){
                    // One-month and first-deal plans get the alternate button drawable and blue
                    // text instead of savings text. Only the first deal also gets a description.
                    viewHolder.buy.setBackground(ContextCompat.getDrawable(mcontext, R.drawable.button3));
                    int cl = mcontext.getResources().getColor(R.color.common_blue_ts);
                    viewHolder.buy.setTextColor(cl);
                }else if((bean.name.toLowerCase().contains("1st") || bean.name.toLowerCase().contains("first")) && bean.name.toLowerCase().contains("special deal")){
                    viewHolder.buy.setBackground(ContextCompat.getDrawable(mcontext, R.drawable.button3));
                    int cl = mcontext.getResources().getColor(R.color.common_blue_ts);
                    viewHolder.buy.setTextColor(cl);
                    viewHolder.description.setText("Exclusive for new users only! One time charge, no auto renew.");
                }
            }
            mHolders.add(viewHolder);
        } else {
            ViewHolder viewHolder = (ViewHolder) holder;
            PlanDetail bean = data.get(position);

            viewHolder.name.setText(bean.name);
            viewHolder.remark.setText(" " +bean.remark);
            // Free plans (price 0) are recoloured orange and their button reads TRY; paid rows set
            // only the price text.
            if (bean.price == 0) {
                int i = mcontext.getResources().getColor(R.color.orange);
                viewHolder.name.setTextColor(i);

                viewHolder.price.setText("free  ");
                viewHolder.price.setTextColor(i);

                viewHolder.buy.setText("TRY");
                viewHolder.buy.setBackgroundColor(i);

            } else {
                viewHolder.price.setText(bean.price + "$");

            }
            // The shared listener learns which plan was tapped from the tag set on the next line.
            viewHolder.buy.setOnClickListener(onBuyOnClick);
            viewHolder.buy.setTag(bean);
        }

    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView remark;
        TextView price;
        TextView buy;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            remark = (TextView) itemView.findViewById(R.id.remark);
            price = (TextView) itemView.findViewById(R.id.price);
            buy = (TextView) itemView.findViewById(R.id.buy);
            if(ToolUtils.isThunderSurf()){
                name.setTextColor(Color.BLACK);
                remark.setTextColor(Color.BLACK);
                price.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Holds the button and description of the isThunderSurf() layout; price keeps the bound plan's
     * price for the savings math.
     */
    private class ViewHolder_TS extends RecyclerView.ViewHolder {

        double price;
        TextView buy;
        TextView description;
        public ViewHolder_TS(View itemView) {
            super(itemView);
            buy = (TextView) itemView.findViewById(R.id.buy);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }
}
