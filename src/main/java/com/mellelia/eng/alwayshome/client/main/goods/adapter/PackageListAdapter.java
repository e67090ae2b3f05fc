/*
 * Shows each PackageDetail in an item_good_list row by filling the name, remark and price text
 * views in onBindViewHolder.
 */
package com.mellelia.eng.alwayshome.client.main.goods.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseListAdapter;
import com.mellelia.eng.alwayshome.client.model.goods.PackageDetail;

import java.util.List;

/**
 * The traffic packages: name, description and price of each.
 */
public class PackageListAdapter extends BaseListAdapter<PackageDetail> {

    public PackageListAdapter(Context context, List<PackageDetail> data) {
        super(context, data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. The row's views
        // are looked up again on every bind instead of being kept in the holder.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_good_list, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PackageDetail item = data.get(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.name)).setText(item.name);
        ((TextView) row.findViewById(R.id.remark)).setText(item.remark);
        ((TextView) row.findViewById(R.id.price)).setText(item.price + "$");
    }
}
