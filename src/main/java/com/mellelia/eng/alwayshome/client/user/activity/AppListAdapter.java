/*
 * Backs a list of installed apps, one row per App, each with an icon, a name and a switch.
 * Flipping a switch edits a comma-ended list of package names in preferences and updates the App's
 * isAllow. The app_is_allow flag decides whether the allow list or the disallow list is edited.
 * The OnListener is then told, so the owning screen knows settings changed. Rows are recycled
 * through a ViewHolder kept in each view's tag, which ExcludeAppsActivity also reads to toggle a
 * row from the D-pad.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.util.List;

/**
 * 应用列表适配器类
 * 
 */
class AppListAdapter extends BaseAdapter {
    private Context context;
    private List<App> list;
    private LayoutInflater mInflater;

    /**
     * Called only after a stored list really changed; a flip that finds nothing to add or remove
     * does not call it.
     */
    OnListener onListener;

    public AppListAdapter(Context context, List<App> list, OnListener onListener) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
        this.onListener = onListener;
    }

    public void setData(List<App> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_setting_app, null);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
            holder.appName = (TextView) convertView.findViewById(R.id.appName);
            holder.appSwitch = (Switch) convertView.findViewById(R.id.appSwitch);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final App app = list.get(position);

        holder.appIcon.setImageDrawable(app.appIcon);
        holder.appName.setText(app.appName);

        final Switch appSwitch = holder.appSwitch;
        // Keeps focus on the row instead of the switch; the owner's D-pad handler toggles the
        // selected row's switch itself.
        appSwitch.setFocusable(false);
        // Set before setChecked below so a recycled view's old listener, bound to another App,
        // can't fire for this row. setChecked does fire this listener when the state differs, but
        // then isSelect equals app.isAllow. In both modes that lands in a branch whose isListed
        // guard finds nothing to do, so binding a row writes nothing and does not call onListener.
        appSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isSelect) {
                boolean appIsAllow = PreferencesUtils.getBoolean(context, R.string.app_is_allow);
                int key;
                if (appIsAllow) key = R.string.app_allow_list;
                else key = R.string.app_disallow_list;
                String appList = PreferencesUtils.getString(context, key);

                // Checked means allowed. In allow mode, checking adds the app to the allow list;
                // in disallow mode, unchecking adds it to the disallow list. The opposite flips
                // remove it.
                if (appIsAllow == isSelect) {// 增加至允许名单或非允许名单
                    // The check of the whole name stops a duplicate entry.
                    if (app.packageName != null && !isListed(appList, app.packageName)) {
                        appList = appList + app.packageName + ",";
                        PreferencesUtils.putString(context, key, appList);
                        app.isAllow = appIsAllow;
                        onListener.onCall();
                    }
                } else {// 从名单中移除
                    // Example: removing b from "a,b,c," turns ",a,b,c," into ",a,c," and then into
                    // "a,c,". The leading comma lets the first entry match too.
                    if (app.packageName != null && isListed(appList, app.packageName)) {
                        // Removes the whole name with its trailing comma, keeping the comma-ended
                        // format.
                        appList = ("," + appList).replace("," + app.packageName + ",", ",").substring(1);
                        PreferencesUtils.putString(context, key, appList);
                        app.isAllow = !appIsAllow;
                        onListener.onCall();
                    }
                }
            }
        });
        appSwitch.setChecked(app.isAllow);

        return convertView;
    }

    /** Whether the whole name is in the list, which holds names each followed by a comma. */
    static boolean isListed(String appList, String packageName) {
        // Example: for "ab,b,", checking a looks for ",a," in ",ab,b," and finds none, while b
        // matches. An empty list never matches.
        return ("," + appList).contains("," + packageName + ",");
    }

    public final class ViewHolder {
        public ImageView appIcon;
        public TextView appName;
        public Switch appSwitch;
    }
}
