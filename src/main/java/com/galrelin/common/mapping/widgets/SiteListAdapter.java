/*
 * Lists dive sites by name for an AdapterView, reading from the list given to the constructor and
 * recycling row views through a tag holder. getSite and getItem return null for positions outside
 * the list, while getView expects a valid position.
 */
package com.galrelin.common.mapping.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.mapping.R;
import com.galrelin.common.util.StreamUtils;

import java.util.List;

/**
 * Dive site list adapter
 */
public class SiteListAdapter extends ArrayAdapter {
    /**
     * Cached name view, stored as the row's tag.
     */
    private class SiteItemHolder {
        public TextView nameView;
    }

    private Context context;
    private List<DiveSite> sites;
    private int layoutId;

    public SiteListAdapter(Context context, int layoutResource, List objects) {
        super(context, layoutResource, objects);
        this.context = context;
        this.sites = objects;
        this.layoutId = layoutResource;
    }

    public DiveSite getSite(int position) {
        if (sites == null || position < 0 || position >= sites.size())
            return null;
        return sites.get(position);
    }

    @Override
    public int getCount() {
        return sites == null ? 0 : sites.size();
    }

    @Override
    public Object getItem(int position) {
        return getSite(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SiteItemHolder holder;

        if (convertView == null || convertView.getTag() == null) {
            // Requires an Activity context for its layout inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new SiteItemHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.text_site_name);
            convertView.setTag(holder);
        } else {
            holder = (SiteItemHolder) convertView.getTag();
        }

        DiveSite site = sites.get(position);
        // A missing name hides the text but keeps its space, so every row keeps the layout's
        // height.
        if (StreamUtils.isEmpty(site.getName())) {
            holder.nameView.setVisibility(View.INVISIBLE);
        } else {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(site.getName());
        }

        return convertView;
    }
}
