/*
 * Holds the item list and a LayoutInflater built from the given context for subclasses, and
 * reports the list size as the item count.
 */
package com.mellelia.eng.alwayshome.base.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items; subclasses create and bind the rows.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected LayoutInflater inflater;
    protected List<T> data;

    public BaseListAdapter(Context context, List<T> data) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getItemCount never meets null. A non-null list is
        // kept as the same object, so the caller's later changes to it are visible to the adapter.
        this.data = data == null ? new ArrayList<T>() : data;
    }

    public void setData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        // Redraws every row, because the adapter has no record of which items changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
