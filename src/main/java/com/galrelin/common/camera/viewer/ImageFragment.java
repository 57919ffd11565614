/*
 * Shows a single media item chosen by an image or video ID in the hosting activity's intent,
 * filling the image with its mini thumbnail. For videos, a play button opens the item's URI
 * through an ACTION_VIEW intent. The layout is inflated once and reused, while the intent and
 * lookup run again on every onCreateView.
 */
package com.galrelin.common.camera.viewer;

import android.app.Fragment;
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

import com.galrelin.common.camera.R;
import com.galrelin.common.util.MediaItem;
import com.galrelin.common.util.MediaManager;

public class ImageFragment extends Fragment {

    private View rootView;
    private MediaItem mediaItem;
    private ImageView imageView;

    private Button playButton;

    private OnClickListener playClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Null-checked because the listener is attached for videos even when the lookup
            // returned no item.
            Uri uri = mediaItem != null ? mediaItem.getUri() : null;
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

        // Inflated once and cached, so later calls only refill the image and button.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_image, container, false);

            imageView = (ImageView)rootView.findViewById(R.id.image_main);
            playButton = (Button)rootView.findViewById(R.id.button_play);
        }

        // media type: 0 = image, 1 = video
        int extrasType = -1;
        int extrasId  = -1;
        Intent intent = getActivity().getIntent();
        // IMAGE_ID takes precedence over VIDEO_ID; if neither is present, both values stay -1.
        if (intent.hasExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.IMAGE_ID")) {
            extrasType = 0;
            extrasId = intent.getIntExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.IMAGE_ID", -1);
        } else if (intent.hasExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.VIDEO_ID")) {
            extrasType = 1;
            extrasId = intent.getIntExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.VIDEO_ID", -1);
        }

        mediaItem = MediaManager.findMediaById(getActivity(), extrasId, extrasType);
        // When no item is found, the image keeps whatever it showed before, but the play button
        // below is still configured from the intent type.
        if (mediaItem != null) {
            Bitmap thumbnailBitmap = MediaManager.getMiniThumbnail(getActivity(), mediaItem);
            if (thumbnailBitmap != null) {
                imageView.setImageBitmap(thumbnailBitmap);
            }

        }

        if (extrasType == 0) {
            playButton.setVisibility(View.INVISIBLE);

        } else if (extrasType == 1) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(playClickListener);
        }
        return rootView;
    }
}
