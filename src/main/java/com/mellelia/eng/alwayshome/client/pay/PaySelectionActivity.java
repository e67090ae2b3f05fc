/*
 * Shows the name and price of the plan passed in the "detail" extra. When Buy is tapped it saves
 * the plan as JSON under last_payment and then opens PaymentConfirmDialog for it.
 */
package com.mellelia.eng.alwayshome.client.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;
import com.mellelia.eng.alwayshome.client.utils.JsonUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.view.PaymentConfirmDialog;

/**
 * Payment for the plan in the "detail" extra. The chosen plan is kept under last_payment until
 * the booking succeeds, so an interrupted payment is offered again.
 */
public class PaySelectionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_selection);
        // The extra is required: without it, detail is null and the next line throws
        // NullPointerException.
        final PlanDetail detail = (PlanDetail) getIntent().getSerializableExtra("detail");
        ((TextView) findViewById(R.id.name)).setText(detail.name);
        ((TextView) findViewById(R.id.price)).setText(detail.price + "$");
        findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plan is saved before the dialog opens, so the record exists even if the
                // dialog is dismissed or the process ends during payment.
                PreferencesUtils.putString(PaySelectionActivity.this, R.string.last_payment, JsonUtil.objectToJsonString(detail));
                new PaymentConfirmDialog(PaySelectionActivity.this, detail).show();
            }
        });
    }
}
