/*
 * Shows every stored image and video in a grid and opens AlbumDetailsActivity for the tapped one.
 * onCreate wires up the grid and its click listener. onResume rebuilds the adapter from
 * MediaManager.queryAllMedia each time the screen returns, so items deleted in the details screen
 * disappear from the grid. The click listener passes the item's mediaId under an image or video
 * extra key chosen by its type, and AlbumDetailsActivity reads those same keys.
 */
package com.galrelin.common.camera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galrelin.common.camera.R;
import com.galrelin.common.camera.util.VideoListAdapter;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.MediaItem;
import com.galrelin.common.util.MediaManager;

public class AlbumActivity extends AppCompatActivity {
	
	private GridView gridView;
	private VideoListAdapter adapter;

	/* Click listener to go to the details view of the clicked thumbnail.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
			Intent intent = new Intent(getBaseContext(), AlbumDetailsActivity.class);
			// The grid position maps directly into the adapter built in the last onResume. Type 0
			// sends the image key and type 1 the video key; any other type starts the details
			// screen with no extra, so mediaItem there stays null.
			MediaItem item = adapter.getItemAt(position);
			if (item.type == 0) {
				// image
				intent.putExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.IMAGE_ID", item.mediaId);
			}
			else if (item.type == 1) {
				// video
				intent.putExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.VIDEO_ID", item.mediaId);
			}
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);

		// display items in grid view
		gridView = (GridView) findViewById(R.id.grid_gallery);
		gridView.setOnItemClickListener(itemClickListener);
		// enable home up
		ActivityHelper.enableHomeUp(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is rebuilt on every resume rather than once in onCreate, so the grid
		// reflects media added or removed while this screen was hidden.
		adapter = new VideoListAdapter(this, R.layout.item_album, 
				MediaManager.queryAllMedia(this));
		gridView.setAdapter(adapter);
	}

}
