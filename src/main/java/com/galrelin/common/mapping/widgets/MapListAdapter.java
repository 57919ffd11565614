/*
 * Shows stored maps in a gallery; each row carries the map's name, thumbnail, a check mark for
 * selection and a marker for maps with a geo reference. Thumbnails and selection flags live in
 * arrays indexed by position, sized once from the list given to the constructor, so positions
 * beyond that size have no slot. A thumbnail is loaded synchronously through DiveMap.loadThumbnail
 * the first time its row is shown, and reused after that.
 */
package com.galrelin.common.mapping.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.mapping.R;
import com.galrelin.common.mapping.DiveMap;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.util.StreamUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for showing map gallery
 */
public class MapListAdapter extends ArrayAdapter {
    /**
     * View lookups are cached on the row view's tag, so recycled rows skip findViewById.
     */
    private class MapItemHolder {
        public ImageView imageView;
        public View gpsIcon;
        public TextView titleView;
        public ImageView selectedIcon;
    }

    private Context context;
    private List<DiveMap> maps;
    /**
     * Per-position cache. Null means not loaded yet, or that loading gave no bitmap, in which case
     * the next getView tries again.
     */
    private Bitmap[] thumbnails;
    private boolean[] selected;
    private boolean selectable;
    private int layoutId;

    public MapListAdapter(Context context, int layoutResource, List objects) {
        super(context, layoutResource, objects);
        this.context = context;
        this.maps = objects;
        this.layoutId = layoutResource;
        if (objects != null) {
            thumbnails = new Bitmap[objects.size()];
            selected = new boolean[objects.size()];
        }
    }

    public DiveMap getMap(int position) {
        if (maps == null || position < 0 || position >= maps.size())
            return null;
        return maps.get(position);
    }

    /**
     * Only the flag is stored, so the check mark changes the next time getView draws that row.
     * Out-of-range indexes are ignored.
     */
    public void setSelected(int index, boolean selected) {
        if (this.selected == null || index < 0 || index >= this.selected.length) {
            return;
        }
        this.selected[index] = selected;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Returns the maps at every flagged position, in list order, or an empty array when the
     * adapter was built without a list.
     */
    public DiveMap [] getSelectedMaps() {
        DiveMap [] selectedMaps;
        if (selected == null) {
            selectedMaps = new DiveMap[0];
        } else {
            ArrayList<DiveMap> selected = new ArrayList<DiveMap>();
            for (int i = 0; i < this.selected.length; i++) {
                if (this.selected[i]) {
                    selected.add(maps.get(i));
                }
            }
            selectedMaps = selected.toArray(new DiveMap[selected.size()]);
        }
        return selectedMaps;
    }

    public boolean isSelected(int index) {
        if (selected == null || index < 0 || index >= selected.length) {
            return false;
        }
        return selected[index];
    }

    @Override
    public int getCount() {
        return maps == null ? 0 : maps.size();
    }

    @Override
    public Object getItem(int position) {
        return getMap(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MapItemHolder holder;

        if (convertView == null || convertView.getTag() == null) {
            // The context must be an Activity, because the inflater comes from it.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new MapItemHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_item);
            holder.gpsIcon = convertView.findViewById(R.id.image_gps);
            holder.titleView = (TextView) convertView.findViewById(R.id.label_title);
            holder.selectedIcon = (ImageView) convertView.findViewById(R.id.image_selected);
            convertView.setTag(holder);
        } else {
            holder = (MapItemHolder) convertView.getTag();
        }

        DiveMap map = maps.get(position);
        if (StreamUtils.isEmpty(map.name)) {
            // INVISIBLE rather than GONE keeps the title's space, so rows keep the same layout.
            holder.titleView.setVisibility(View.INVISIBLE);
        } else {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(map.name);
        }

        Bitmap bitmap = thumbnails[position];
        if (bitmap == null) {
            thumbnails[position] = bitmap = map.loadThumbnail(context);
        }
        if (bitmap != null) {
            // The row is sized to 1.5 times the thumbnail, so a 120 by 80 thumbnail gives a 180 by
            // 120 cell.
            convertView.setLayoutParams(new AbsListView.LayoutParams((int)(bitmap.getWidth() * 1.5f),
                    (int)(bitmap.getHeight() * 1.5f)));
            holder.imageView.setImageBitmap(bitmap);
        } else {
            holder.imageView.setImageDrawable(null);
        }

        // A selected row shows the checked box. An unselected row shows the empty box only in
        // selectable mode, and hides the icon otherwise.
        if (selected[position]) {
            holder.selectedIcon.setImageResource(R.drawable.btn_check_on);
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else if (selectable) {
            holder.selectedIcon.setImageResource(R.drawable.btn_check_off);
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }

        // show GPS icon
        DiveMapManager mapManager = DiveMapManager.getInstance();
        if (mapManager.hasGeoReference(map)) {
            holder.gpsIcon.setVisibility(View.VISIBLE);
        } else {
            holder.gpsIcon.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

}
