/*
 * Shows a modal confirmation dialog with a login action and a resend action, whose text and
 * visible controls change when isThunderSurf() is true. The constructor inflates the layout,
 * applies those changes, then installs empty click handlers. Callers attach real behavior
 * afterwards through the two setter methods.
 */
package com.mellelia.eng.alwayshome.client.user.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

public class EmailConfirmDialog extends Dialog {

    private String username;
    private String psw;

    public EmailConfirmDialog(Context context) {
        super(context, R.style.menudialogStyle);
        // Must come before every findViewById call below, because the views exist only once the
        // layout is set.
        setContentView(R.layout.dialog_email_confirm);
        // Neither the back key nor an outside tap closes the dialog, so the user has to pick one
        // of the two actions.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        if (ToolUtils.isThunderSurf()) {
            TextView tv = (TextView) findViewById(R.id.email_confirm_text);
            TextView tips = (TextView) findViewById(R.id.email_confirm_tips);
            TextView login = (TextView) findViewById(R.id.login);
            TextView resend = (TextView) findViewById(R.id.re_send);

            tv.setText("Welcome to ThunderSurf!");
            tips.setVisibility(View.GONE);
            login.setText("Tap here to Login.");
            resend.setVisibility(View.GONE);
        }
        init();
    }

    private void init() {
        TextView onlogin = (TextView) findViewById(R.id.login);
        onlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        TextView send = (TextView) findViewById(R.id.re_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * A view holds a single click listener, so this replaces the empty one that init installed.
     */
    public void setOnLoginListener(View.OnClickListener listener)
    {
        findViewById(R.id.login).setOnClickListener(listener);
    }
    public void setOnReSendListener(View.OnClickListener listener)
    {
        findViewById(R.id.re_send).setOnClickListener(listener);
    }

}
