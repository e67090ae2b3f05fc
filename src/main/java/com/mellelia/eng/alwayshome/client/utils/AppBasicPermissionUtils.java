/*
 * Checks and requests the two external storage permissions, and closes the activity when they are
 * refused. requestBasicPermission does nothing if both are already granted. Otherwise it shows a
 * rationale dialog first when the system says one is warranted, and in all other cases goes
 * straight to the system request. The activity must forward its permission results to
 * onRequestPermissionsResult, which shows a non-cancelable error dialog on refusal. The two
 * dialogs sit in static fields shared by every caller and are cleared when their buttons are used.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.mellelia.eng.alwayshome.client.view.HintDialog;
import com.mellelia.eng.alwayshome.client.view.PermissionTipsDialog;

/**
 * basic permissions manage(read and write external storage)
 */
public class AppBasicPermissionUtils {
    /**
     * Must equal the number of permissions requested in actuallyRequestBasicPermissions; a result
     * of any other length counts as a refusal.
     */
    static final int NUM_BASIC_PERMISSIONS = 2;
    /**
     * Request code passed to the system and matched again when the result comes back.
     */
    static final int PERMISSION_BASIC_REQUEST = 177;
    /**
     * Static, so a dialog already on screen is reused instead of stacked; each button handler sets
     * the field back to null.
     */
    static PermissionTipsDialog mTipsDialog;
    static HintDialog mErrTipsDialog;

    public static boolean haveEnoughBasicPermissions(Activity context) {
        int permissionReadStoreResult = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteExtStorResult = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions must be granted; holding only one of them returns false.
        return (permissionReadStoreResult == PackageManager.PERMISSION_GRANTED && permissionWriteExtStorResult == PackageManager.PERMISSION_GRANTED);
    }


    public static void requestBasicPermission(Activity context) {
        if (haveEnoughBasicPermissions(context)) {

        } else {
            //denied by the user before. We need to describe in rationale why it is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // A dialog left from an earlier (destroyed) activity is not reused.
                if (mTipsDialog == null || mTipsDialog.getOwnerActivity() != context) {
                    mTipsDialog = new PermissionTipsDialog(context);
                    mTipsDialog.setOwnerActivity(context);
                }
                // Title, text and handlers are set again on every call, so a reused dialog shows
                // the current text and its handlers act on the current activity.
                mTipsDialog.setTitle("Permission");
                mTipsDialog.setContentString(ToolUtils.getProductName() + " needs a few your phone permissions." +
                        "When prompted, please agree to grant the permission" + "\n");
                mTipsDialog.setPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is cleared before the system prompt, so the next call builds a
                        // new dialog or checks for one again.
                        mTipsDialog.dismiss();
                        mTipsDialog = null;
                        actuallyRequestBasicPermissions(context);
                    }
                });
                mTipsDialog.setNegativeButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Refusing the rationale skips the system prompt and goes straight to the
                        // closing error dialog.
                        mTipsDialog.dismiss();
                        mTipsDialog = null;
                        if (mErrTipsDialog == null) {
                            mErrTipsDialog = new HintDialog(context);
                        }
                        mErrTipsDialog.setTitle("ERROR");
                        mErrTipsDialog.setContent(ToolUtils.getProductName() + " does not have enough phone permissions to work properly. Will close.");
                        mErrTipsDialog.setCancelable(false);
                        mErrTipsDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mErrTipsDialog.dismiss();
                                mErrTipsDialog = null;
                                context.finish();
                            }
                        });
                        // Any dismissal also finishes the activity, so every way of closing the
                        // error dialog leads to exit.
                        mErrTipsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                context.finish();
                            }
                        });
                        mErrTipsDialog.show();
                    }
                });
                mTipsDialog.setCancelable(false);
                mTipsDialog.show();
            } else {
                // First request, or the user chose "never ask again".
                actuallyRequestBasicPermissions(context);
            }
        }
    }

    public static void actuallyRequestBasicPermissions(final Activity context) {
        ActivityCompat.requestPermissions(
                context,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_BASIC_REQUEST);
    }

    public static boolean onRequestPermissionsResult(final Activity context, int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_BASIC_REQUEST: {
                // Both arrays must have length 2; an empty result, which the system delivers when
                // the request is interrupted, fails this check.
                boolean requestSucceeded = permissions.length == NUM_BASIC_PERMISSIONS
                        && grantResults.length == NUM_BASIC_PERMISSIONS;
                // Stops at the first entry that is not PERMISSION_GRANTED; for example,
                // grantResults {GRANTED, DENIED} ends with requestSucceeded false.
                for (int i = 0; i < grantResults.length && requestSucceeded; i++) {
                    if (!(grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                        requestSucceeded = false;
                    }
                }
                if (requestSucceeded) {
                    return true;
                } else {
                    //User didn't grant the permissions: show an error and close the app.
                    if (mErrTipsDialog == null) {
                        mErrTipsDialog = new HintDialog(context);
                    }
                    mErrTipsDialog.setTitle("ERROR");
                    mErrTipsDialog.setContent(ToolUtils.getProductName() + " does not have enough phone permissions to work properly. Will close.");
                    mErrTipsDialog.setCancelable(false);
                    mErrTipsDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mErrTipsDialog.dismiss();
                            mErrTipsDialog = null;
                            context.finish();
                        }
                    });
                    mErrTipsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            context.finish();
                        }
                    });
                    mErrTipsDialog.show();
                }
                // Returns false after the error dialog is shown, so the caller can skip its own
                // setup while the activity closes; unrelated request codes return true.
                return false;
            }default:
                return true;
        }
    }


}
