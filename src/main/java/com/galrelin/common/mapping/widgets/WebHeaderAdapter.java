/*
 * Lists maps offered by the web service, showing title, site, location, price status and a
 * thumbnail. Thumbnails download one at a time through a queue kept in three parallel lists, where
 * index 0 is the request in flight. getView queues missing thumbnails and starts the first;
 * thumbnailCallback paints, caches and removes each result before starting the next. Because rows
 * are recycled, a queued entry's target view can be cleared or moved to the row that now shows its
 * header. Finished bitmaps are cached by position in an array sized from the constructor's list.
 */
package com.galrelin.common.mapping.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.mapping.R;
import com.galrelin.common.mapping.comm.DiveMapWebHeader;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.StreamUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Web header adapter
 */
public class WebHeaderAdapter extends ArrayAdapter {
    private class HeaderItemHolder {
        public ImageView imageView;
        public TextView titleView;
        public TextView siteView;
        public TextView locationView;
        public TextView statusView;
    }

    private Context context;
    private List<DiveMapWebHeader> headers;
    private Bitmap[] thumbnails;
    /**
     * The three pending lists change together, so one index names the same header, target view and
     * position in each. A null view means no row is waiting for that image.
     */
    private List<DiveMapWebHeader> pendingHeaders;
    private List<ImageView> pendingViews;
    private List<Integer> pendingPositions;
    private int layoutId;

    private ResultCallback<Bitmap> thumbnailCallback = new ResultCallback<Bitmap>() {
        @Override
        public void onResult(Bitmap thumbnail) {
            // The result belongs to the head entry, because only one request runs at a time.
            int position = pendingPositions.get(0);
            ImageView view = pendingViews.get(0);
            // The view is null when its row was recycled for another header; the bitmap is still
            // cached by position.
            if (view != null) {
                view.setImageBitmap(thumbnail);
            }
            thumbnails[position] = thumbnail;
            pendingHeaders.remove(0);
            pendingViews.remove(0);
            pendingPositions.remove(0);
            // The next download starts only after this one has finished, which keeps a single
            // request in flight.
            if (!pendingPositions.isEmpty()) {
                pendingHeaders.get(0).loadThumbnail(context, this);
            }
        }

        @Override
        public void onError(String errorMessage) {
            // skip; continue loading
            if (!pendingPositions.isEmpty()) {
                pendingHeaders.remove(0);
                pendingViews.remove(0);
                pendingPositions.remove(0);
            }
            if (!pendingPositions.isEmpty()) {
                pendingHeaders.get(0).loadThumbnail(context, this);
            }
        }
    };

    public WebHeaderAdapter(Context context, int layoutResource, List objects) {
        super(context, layoutResource, objects);
        this.context = context;
        this.headers = objects;
        this.layoutId = layoutResource;
        if (objects != null) {
            thumbnails = new Bitmap[objects.size()];
        }
        this.pendingHeaders = new ArrayList<DiveMapWebHeader>();
        this.pendingViews = new ArrayList<ImageView>();
        this.pendingPositions = new ArrayList<Integer>();
    }

    public DiveMapWebHeader getHeader(int position) {
        if (headers == null || position < 0 || position >= headers.size())
            return null;
        return headers.get(position);
    }

    @Override
    public int getCount() {
        return headers == null ? 0 : headers.size();
    }

    @Override
    public Object getItem(int position) {
        return getHeader(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HeaderItemHolder holder;

        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new HeaderItemHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_item);
            holder.titleView = (TextView) convertView.findViewById(R.id.label_title);
            holder.siteView = (TextView) convertView.findViewById(R.id.label_site);
            holder.locationView = (TextView) convertView.findViewById(R.id.label_location);
            holder.statusView = (TextView) convertView.findViewById(R.id.label_status);
            convertView.setTag(holder);
        } else {
            holder = (HeaderItemHolder) convertView.getTag();
        }

        DiveMapWebHeader header = headers.get(position);
        // Without a name, the site name moves into the title and the site line is hidden. With a
        // name, the site line shows the site or the unknown label.
        if (StreamUtils.isEmpty(header.name)) {
            if (StreamUtils.isEmpty(header.locSite)) {
                holder.titleView.setText(R.string.label_map_name_unknown);
                holder.siteView.setVisibility(View.INVISIBLE);
            } else {
                holder.titleView.setText(header.locSite);
                holder.siteView.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.titleView.setText(header.name);
            holder.siteView.setVisibility(View.VISIBLE);
            if (!StreamUtils.isEmpty(header.locSite)) {
                holder.siteView.setText(header.locSite);
            } else {
                holder.siteView.setText(R.string.label_map_name_unknown);
            }
        }

        boolean hasCountry = !StreamUtils.isEmpty(header.locCountry);
        boolean hasState = !StreamUtils.isEmpty(header.locState);

        // Location reads country, then state: Australia and Queensland give "Australia,
        // Queensland", and when only one is present, only that one is shown.
        if (hasCountry && hasState) {
            holder.locationView.setText(String.format("%s, %s", header.locCountry, header.locState));
        } else if (hasCountry) {
            holder.locationView.setText(header.locCountry);
        } else if (hasState) {
            holder.locationView.setText(header.locState);
        } else {
            holder.locationView.setText(R.string.label_map_loc_unknown);
        }

        // Status picks owned, priced or free wording by map type. A positive cost is filled into
        // the template with String.format, for example 4.99, and the Unknown type gets its own
        // label.
        if (header.type == DiveMapWebHeader.MapType.GeoRef) {
            if (header.purchased) {
                holder.statusView.setText(R.string.label_map_status_owned_gr);
            } else {
                if (header.cost > 0.0f) {
                    String template = context.getString(R.string.label_map_status_cost_gr);
                    holder.statusView.setText(String.format(template, header.cost));
                } else {
                    holder.statusView.setText(R.string.label_map_status_free_gr);
                }
            }
        } else if (header.type == DiveMapWebHeader.MapType.Normal) {
            if (header.purchased) {
                holder.statusView.setText(R.string.label_map_status_owned_ngr);
            } else {
                if (header.cost > 0.0f) {
                    String template = context.getString(R.string.label_map_status_cost_ngr);
                    holder.statusView.setText(String.format(template, header.cost));
                } else {
                    holder.statusView.setText(R.string.label_map_status_free_ngr);
                }
            }
        } else {
            holder.statusView.setText(R.string.label_map_status_unknown);
        }

        Bitmap bitmap = thumbnails[position];
        if (bitmap == null) {
            // Check for duplicate views
            while (pendingViews.contains(holder.imageView)) {
                int index = pendingViews.indexOf(holder.imageView);
                pendingViews.set(index, null);
            }

            // Check for another task
            if (pendingHeaders.contains(header)) {
                // An already queued header has its slot pointed at this view instead of adding a
                // second request.
                int index = pendingHeaders.indexOf(header);
                pendingViews.set(index, holder.imageView);
            } else {
                // Add task
                pendingHeaders.add(header);
                pendingViews.add(holder.imageView);
                pendingPositions.add(position);

                // Start first task
                if (pendingViews.size() == 1) {
                    header.loadThumbnail(context, thumbnailCallback);
                }
            }
            // The empty-map image stands in until the callback paints the thumbnail.
            holder.imageView.setImageResource(R.drawable.map_empty);
        } else {
            holder.imageView.setImageBitmap(bitmap);
        }

        return convertView;
    }

}
