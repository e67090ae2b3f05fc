/*
 * Screen where the user picks which apps are allowed or excluded, working on the same preference
 * keys that AppListAdapter edits. The top switch shows the inverse of app_is_allow; confirming a
 * flip toggles that flag, empties both package lists and rebuilds the rows. initAppList reads the
 * installed packages, filters them and sets each App's isAllow from the active list; the adapter
 * then edits that list row by row. Any change made between onStart and onPause sends a restart
 * broadcast when the screen pauses.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用选择类
 * 
 */
public class ExcludeAppsActivity extends Activity {
    private Context mContext;
    private AppListAdapter mAppListAdapter;
    private ListView mAppListView;
    private Switch mSwitch;
    /**
     * Set by the mode switch and by the adapter's OnListener; cleared in onStart and read in
     * onPause.
     */
    private boolean isChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exclude_apps);
        mContext = this;

        // common head
        BaseCommonHead head = (BaseCommonHead) findViewById(R.id.common_head);
        head.init();
        head.setTitle("Exclude APPs");
        if(ToolUtils.isThunderSurf()) {
        	head.setTitleColor(Color.BLACK);
        	head.setLeftBtnImage(R.drawable.ic_close_ts);
        	TextView tv = (TextView) findViewById(R.id.textView);
        	tv.setText("Set ALL apps to use ThunderSurf ON/OFF");
        }

        mSwitch = (Switch) findViewById(R.id.is_allow);
        // By the time this runs the switch has already toggled itself, so the dialog decides
        // whether to keep or undo that toggle.
        mSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog dialog = new AlertDialog(mContext);
                dialog.setTitle("Change settings");
                dialog.setContent("This will change APP exclusion settings!");
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Restores the switch to the stored mode. Example: app_is_allow true shows
                        // the switch off; the tap turned it on, and this sets it back to off.
                        mSwitch.setChecked(!PreferencesUtils.getBoolean(mContext, R.string.app_is_allow));
                        dialog.dismiss();
                    }
                });
                dialog.setOnConfirmClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // change apps
                        PreferencesUtils.putBoolean(mContext, R.string.app_is_allow, !PreferencesUtils.getBoolean(
                                mContext, R.string.app_is_allow));
                        // Both lists are emptied so entries picked under the old mode are not read
                        // under the new one. The switch already shows the inverse of the new flag,
                        // matching what onCreate would set.
                        PreferencesUtils.putString(mContext, R.string.app_allow_list, "");
                        PreferencesUtils.putString(mContext, R.string.app_disallow_list, "");

                        // Rebuilds the rows so every isAllow is recomputed against the now empty
                        // active list.
                        initAppList();

                        isChanged = true;
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        
        ImageView iv = (ImageView) findViewById(R.id.left_btn);
        // D-pad down from the header's back button moves to the mode switch.
        iv.setNextFocusDownId(mSwitch.getId());
        mSwitch.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				TextView title_text = (TextView) findViewById(R.id.textView);
				if(hasFocus) {
					title_text.setTextColor(Color.BLACK);
				} else {
					title_text.setTextColor(Color.WHITE);
				}
			}
        	
        });

        // init app list
        mAppListView = (ListView) findViewById(R.id.app_list);
        mAppListAdapter = new AppListAdapter(mContext, new ArrayList<App>(), new OnListener() {
            @Override
            public void onCall() {
                isChanged = true;
            }
        });
        
        // enable on and press enter
        mAppListView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Acts on key down only, so one press toggles once. Returning false lets the
				// ListView still handle the key as usual.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
						ListView lv = (ListView)view;
						// getSelectedView is null when no row is selected; then there is nothing
						// to switch.
						View item = lv.getSelectedView();
						if (item == null) return false;
						// The tag is the ViewHolder set in getView; toggling its switch runs the
						// adapter's listener, which updates the stored list.
						AppListAdapter.ViewHolder vh = (AppListAdapter.ViewHolder) item.getTag();
						Switch s = vh.appSwitch;
						s.setChecked(!s.isChecked());
					}
				}
				return false;
			}
        	
        });
        
        mAppListView.setAdapter(mAppListAdapter);

        // Checked when app_is_allow is false, the same inverse the dialog handlers keep.
        mSwitch.setChecked(!PreferencesUtils.getBoolean(mContext, R.string.app_is_allow));

        // The list is filled 100 ms later from the UI handler, after onCreate returns; until then
        // the adapter holds the empty list given above.
        ThreadUtil.getUiHandler().postDelayed(new Runnable() {
            public void run() {
                initAppList();

            }
        }, 100);
    }

    public void onStart() {
        // Cleared each time the screen becomes visible, so onPause broadcasts only for changes
        // made during this visit.
        isChanged = false;
        super.onStart();
    }

    public void onPause() {
        if (isChanged) AlwayshomeApplication.getInstance().sendInnerBroadcast(
                new Intent("com.mellelia.eng.alwayshome.autoAppX.Broadcast.restart"));
        super.onPause();
    }

    /**
     * 设置默认程序列表
     */
    public static void setDefaultAppList() {
        // Static. On two device kinds picked by ToolUtils, it writes allow mode with a preset
        // comma-ended allow list; on other devices nothing is written.
        if (ToolUtils.isS905()) {
            String appList = "com.mellelia.eng.alwayshome,"
                    + "com.netflix.mediaclient,"
                    + "com.hulu.plus,"
                    + "com.amazon.avod.thirdpartyclient,"
                    + "com.hbo.hbonow,"
                    + "com.HBO,"
                    + "com.sling,"
                    + "com.disney.datg.videoplatforms.android.abc,"
                    + "com.google.android.youtube,"
                    + "com.fox.now,"
                    + "org.pbskids.video,";
            PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.app_is_allow, true);
            PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.app_allow_list, appList);
        } else if (ToolUtils.isRocket()) {
            String appList = "com.mellelia.eng.alwayshome,"
                            + "com.zhiliaoapp.musically,";
            PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.app_is_allow, true);
            PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.app_allow_list, appList);
        }
    }

    /**
     * 初始化应用列表
     */
    private void initAppList() {
        List<App> list = new ArrayList<App>();
        // Chooses the same list the adapter edits: the allow list in allow mode, the disallow list
        // otherwise.
        boolean appIsAllow = PreferencesUtils.getBoolean(mContext, R.string.app_is_allow);
        int key;
        if (appIsAllow) key = R.string.app_allow_list;
        else key = R.string.app_disallow_list;
        String appList = PreferencesUtils.getString(mContext, key);

        PackageManager pm = getApplicationContext().getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfos) {
            String packageName = packageInfo.packageName;
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // A package is skipped when any of the three rules in the parentheses hits, unless it
            // contains com.google. or equals one of the four names below. Example: a system
            // com.android.browser on a TV meets the first rule but is still listed. A non-system
            // app without INTERNET permission is skipped.
            if ((((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (!ToolUtils.isS905() && !ToolUtils.isTelevision() || packageName.contains("com.android.") || packageName.contains("com.homingsystems.") || packageName.contains("com.thundersurf."))) // hide system apps; on S905 or TV devices only the com.android. and vendor ones
                    || pm.checkPermission("android.permission.INTERNET", packageName) != PackageManager.PERMISSION_GRANTED // only show apps with INTERNET permission
                    || packageName.equals("com.mellelia.eng.alwayshome")) // filter home app
                    // Google apps, browsers and the Play store are always listed
                    && !packageName.contains("com.google.")
                    && !packageName.equals("com.android.bankabc") && !packageName.equals("com.android.browser")
                    && !packageName.equals("com.android.vending") && !packageName.equals("com.android.chrome")) {
                continue;
            }

            App app = new App();
            app.packageName = packageName;
            app.appIcon = appInfo.loadIcon(pm);
            app.appName = appInfo.loadLabel(pm).toString();
            // True when the package is in the active list, whatever the mode.
            app.isAllow = AppListAdapter.isListed(appList, app.packageName);

            // Listed packages go to the top, each new one ahead of the earlier ones; the rest keep
            // PackageManager order.
            if (app.isAllow) list.add(0, app);
            else list.add(app);
            // Turns list membership into the switch state: unchanged in allow mode, inverted in
            // disallow mode. Example: in disallow mode a listed app ends with isAllow false, so
            // its switch shows off.
            app.isAllow ^= !appIsAllow;// 与是否允许状态异或
        }

        mAppListAdapter.setData(list);
    }
}
