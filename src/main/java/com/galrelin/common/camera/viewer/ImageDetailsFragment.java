/*
 * Shows the details of one media item selected by an ID in the hosting activity's intent:
 * thumbnail, size and pixel dimensions, date, and a map of where it was captured. onCreateView
 * inflates and caches the layout on its first call. Every call then re-reads the intent, looks the
 * item up through MediaManager and fills the views. For videos, a play button hands the item's URI
 * to an ACTION_VIEW intent, and the map is hidden when both coordinates are zero.
 */
package com.galrelin.common.camera.viewer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.camera.R;
import com.galrelin.common.util.MediaItem;
import com.galrelin.common.util.MediaManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.Calendar;

public class ImageDetailsFragment extends Fragment {

    /**
     * Cached across onCreateView calls so the layout is inflated and its views are found only
     * once; later calls reuse and refill them.
     */
    private View rootView;
    private MapFragment mapFragment;
    private Button playButton;
    private MediaItem mediaItem;
    private ImageView imageView;
    private TextView sizeLabel;
    private TextView dateLabel;

    /**
     * Reads mediaItem at click time, so it uses the item loaded by the most recent onCreateView;
     * it is attached only for videos.
     */
    private OnClickListener playClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Uri uri = mediaItem.getUri();
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_image_details, container, false);

            imageView = (ImageView)rootView.findViewById(R.id.image_main);
            sizeLabel = (TextView)rootView.findViewById(R.id.label_size_details);
            dateLabel = (TextView)rootView.findViewById(R.id.label_taken_details);


            FragmentManager fragManager = getChildFragmentManager();
            // Looked up through the child fragment manager, so the layout must declare a nested
            // MapFragment with id map_location.
            mapFragment = (MapFragment)fragManager.findFragmentById(R.id.map_location);
            playButton = (Button)rootView.findViewById(R.id.button_play);

        }

        // media type: 0 = image, 1 = video
        int extrasType = -1;
        int extrasId  = -1;
        Intent intent = getActivity().getIntent();
        // IMAGE_ID is checked before VIDEO_ID, so an intent carrying both shows the image; with
        // neither, type and id stay -1 and go to the lookup unchanged.
        if (intent.hasExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.IMAGE_ID")) {
            extrasType = 0;
            extrasId = intent.getIntExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.IMAGE_ID", -1);
        } else if (intent.hasExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.VIDEO_ID")) {
            extrasType = 1;
            extrasId = intent.getIntExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.VIDEO_ID", -1);
        }

        mediaItem = MediaManager.findMediaById(getActivity(), extrasId, extrasType);
        if (mediaItem == null) {
            // Returning here leaves the thumbnail, labels, play button and map as they were
            // inflated or as a previous call left them.
            return rootView;
        }

        Bitmap thumbnailBitmap = MediaManager.getMiniThumbnail(getActivity(), mediaItem);
        if (thumbnailBitmap != null) {
            imageView.setImageBitmap(thumbnailBitmap);
        }
        // Bytes are divided by 1024 and then by 1024f, so 3,145,728 bytes shows as "3.0 mb" above
        // the width by height line.
        sizeLabel.setText(String.format("%.1f mb\n%d x %d", mediaItem.size / 1024 / 1024f, mediaItem.width, mediaItem.height));

        Calendar cal = Calendar.getInstance();
        // A zero dateTaken is treated as unset, and the date falls back to dateAdded; both are
        // passed as milliseconds.
        if (mediaItem.dateTaken != 0) {
            cal.setTimeInMillis(mediaItem.dateTaken);
        } else {
            cal.setTimeInMillis(mediaItem.dateAdded);
        }
        // Formats in the default locale and time zone.
        DateFormat df = DateFormat.getDateTimeInstance();
        dateLabel.setText(df.format(cal.getTime()));

        if (extrasType == 0) {
            // INVISIBLE keeps the button's layout space, so the views around it do not shift
            // between images and videos.
            playButton.setVisibility(View.INVISIBLE);
        } else if (extrasType == 1) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(playClickListener);
        }

        // Exactly 0,0 counts as having no location, and the map is hidden through a child fragment
        // transaction instead of being loaded.
        if (mediaItem.latitude == 0f && mediaItem.longitude == 0f) {
            getChildFragmentManager().beginTransaction().hide(mapFragment).commit();
        } else {
            mapFragment.getMapAsync(new OnMapReadyCallback(){

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    LatLng center = new LatLng(mediaItem.latitude, mediaItem.longitude);
                    // Centres on the item's position with a zoom five steps below the map's
                    // maximum, so a maximum of 21 gives 16, then places a marker there.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, googleMap.getMaxZoomLevel()-5);

                    MarkerOptions currentPosition = new MarkerOptions().position(center);
                    googleMap.moveCamera(cameraUpdate);
                    googleMap.addMarker(currentPosition);
                }
            });
        }

        return rootView;
    }
}
