/*
 * Backs a grid of shortcut tiles shown by a StartappDialog. Each list entry is a map whose "image"
 * value is a drawable resource id and whose "text" value is the caption. getView draws one tile
 * and attaches a click handler. The handler maps the tile's drawable id to an app package, opens
 * that app through launchApp and records a "Shortcut" analytics event. launchApp falls back to the
 * package's store listing when the package has no launch intent.
 */
package com.mellelia.eng.alwayshome.client.main.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.BaseAnalytics;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.view.StartappDialog;

import java.util.List;
import java.util.Map;

public class ViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Each map must hold "image", a value whose string form parses as an int resource id, and
     * "text". A missing key causes a NullPointerException when a tile is drawn, and a non-numeric
     * image causes a NumberFormatException.
     */
    private List<Map<String, Object>> listgrid;
    /**
     * Serves as the inflater's context and is used in launchApp to reach the package manager and
     * to start activities.
     */
    private StartappDialog mContext;

    public ViewAdapter(StartappDialog context, List<Map<String, Object>> listgrid) {
        this.mInflater = LayoutInflater.from(context);
        mContext = context;
        this.listgrid = listgrid;
    }

    @Override
    public int getCount() {
        return listgrid.size();
    }

    @Override
    public Object getItem(int position) {
        return listgrid.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View gridView = mInflater.inflate(R.layout.dialog_startapp_item, null);
        ImageView getViewLinear = (ImageView) gridView
                .findViewById(R.id.getViewLinear);
        TextView getViewText = (TextView) gridView.findViewById(R.id.textView1);

        // The same resource id sets the tile image here and picks the package in the click handler
        // below.
        getViewLinear.setBackgroundResource(Integer.parseInt(listgrid.get(position)
                .get("image").toString()));

        getViewLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = "";
                // Re-reads the image id at click time and picks the package by drawable. For
                // example, a tile whose image is R.drawable.chrome launches its matching package
                // and logs the label "chrome". Ids not listed fall to default, and the click does
                // nothing and logs no event.
                switch (Integer.parseInt(listgrid.get(position).get("image").toString())) {
                    case R.drawable.facebook:
                        packageName = "com.facebook.katana";
                        launchApp(packageName);
                        BaseAnalytics.selectContent("Shortcut", "facebook");
                        break;
                    case R.drawable.gmail:
                        packageName = "com.google.android.gm";
                        launchApp(packageName);
                        BaseAnalytics.selectContent("Shortcut", "gmail");
                        break;
                    case R.drawable.google_play:
                        packageName = "com.android.vending";
                        launchApp(packageName);
                        BaseAnalytics.selectContent("Shortcut", "googleplay");
                        break;
                    case R.drawable.chrome:
                        packageName = "com.android.chrome";
                        launchApp(packageName);
                        BaseAnalytics.selectContent("Shortcut", "chrome");
                        break;
                    case R.drawable.ssdk_oks_classic_twitter:
                        packageName = "com.twitter.android";
                        launchApp(packageName);
                        BaseAnalytics.selectContent("Shortcut", "twitter");
                        break;
                    case R.drawable.youtube:
                        packageName = "com.google.android.youtube";
                        launchApp(packageName);
                        BaseAnalytics.selectContent("Shortcut", "youtube");
                        break;
                    case R.drawable.ssdk_oks_classic_googleplus:
                        packageName = "com.google.android.apps.plus";
                        launchApp(packageName);
                        BaseAnalytics.selectContent("Shortcut", "googleplus");
                        break;

                    default:
                        break;
                }


            }
        });

        getViewText.setText(listgrid.get(position).get("text").toString());

        return gridView;
    }

    private void launchApp(String packageName) {
        Intent intent;
        PackageManager packageManager = mContext.getPackageManager();

        // A null intent means the package manager found no launchable activity for the package,
        // which is taken to mean it is not installed.
        intent = packageManager.getLaunchIntentForPackage(packageName);

        if (intent == null) {
            // not installed: open its store page instead
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                // Pinning the store package makes the market URI fail with
                // ActivityNotFoundException when that store app is absent, which sends control to
                // the web URL below.
                intent.setPackage("com.android.vending");
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                // This second start is not wrapped, so if nothing can open the web URL its
                // exception reaches the click handler.
                mContext.startActivity(intent);
            }
        } else {
            // Makes the target start in its own task; if that task already exists, it is brought
            // forward and activities above the launched one are cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
