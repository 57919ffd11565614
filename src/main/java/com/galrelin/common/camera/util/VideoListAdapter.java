/*
 * Adapts a fixed MediaItem array to list rows that show a thumbnail and, for items of type 1, a
 * duration as m:ss. A thumbnail is loaded through MediaManager the first time its position is
 * shown. It is then kept in an array parallel to the items, so scrolling back reuses it. Rows are
 * recycled through a ViewHolder stored as the row's tag.
 */
package com.galrelin.common.camera.util;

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

import com.galrelin.common.camera.R;
import com.galrelin.common.util.MediaItem;
import com.galrelin.common.util.MediaManager;

@SuppressWarnings("rawtypes")
public class VideoListAdapter extends ArrayAdapter
{
	private Context context;
	private int layoutResId;
	private MediaItem[] items;
	/**
	 * Same length and order as items. It stays null when items is null.
	 */
	private Bitmap[] thumbnails;

	public VideoListAdapter(Context context, int resource, MediaItem[] objects)
	{
		super(context, resource, objects);
		this.context = context;
		this.items = objects;
		this.layoutResId = resource;
		if (items != null)
			thumbnails = new Bitmap[items.length];
	}
	
	/**
	 * An index out of range, or a null array, returns null instead of throwing.
	 */
	public MediaItem getItemAt(int index)
	{
		if (items != null && index >= 0 && index < items.length)
			return items[index];
		return null;
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.length;
	}

	@Override
	public Object getItem(int position)
	{
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	private class ViewHolder
	{
		public ImageView thumbnail;
		public View infoLayer;
		public TextView timeLabel;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ViewHolder holder = null;
		
		// A recycled row without a tag is not reused; a new row is inflated.
		if (row != null && row.getTag() != null)
		{
			holder = (ViewHolder)row.getTag();
		}
		else
		{
			// The cast requires the adapter's context to be an Activity.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);
			
			holder = new ViewHolder();
			holder.thumbnail = (ImageView)row.findViewById(R.id.image_item);
			holder.infoLayer = row.findViewById(R.id.layout_video_info);
			holder.timeLabel = (TextView)row.findViewById(R.id.label_video_time);
			row.setTag(holder);
		}
		
		MediaItem item = items[position];
		if (item.type == 1) // Video: show its duration.
		{
			holder.infoLayer.setVisibility(View.VISIBLE);
			// Treats duration as seconds, e.g. 125 gives 2 minutes and 5 seconds, shown as "2:05".
			int secs = item.duration % 60;
			int mins = item.duration / 60;
			holder.timeLabel.setText(String.format("%d:%02d", mins, secs));
		}
		else
		{
			// Also clears the overlay on a recycled row that last showed a video.
			holder.infoLayer.setVisibility(View.INVISIBLE);
		}
		
		Bitmap bmp = thumbnails[position];
		if (bmp == null)
		{
			bmp = MediaManager.getMicroThumbnail(context, item);
			// A null result is stored too, so the load is retried the next time this position is
			// shown.
			thumbnails[position] = bmp;
		}
		
		if (bmp != null)
		{
			// Adjust layout.
			AbsListView.LayoutParams layout = new AbsListView.LayoutParams(
				(int)(bmp.getWidth() * 1.5f),
				(int)(bmp.getHeight() * 1.5f));
			// Sizes the row at 1.5 times the thumbnail, e.g. 96x96 becomes 144x144.
			row.setLayoutParams(layout);
			
			holder.thumbnail.setImageBitmap(bmp);
		}

		return row;
	}

}
