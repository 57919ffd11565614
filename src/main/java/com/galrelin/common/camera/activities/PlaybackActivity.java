/*
 * Browses stored images and videos one at a time with four hardware-style buttons and shares
 * images to Facebook or Twitter. Button events from the CameraControlActivity base arrive in
 * onButtonClicked and onButtonLongPressed. Next and previous either step through mediaItems via
 * loadItem or, while the base class's dialog mode is active, move its selection. A long press on
 * button 3 opens that dialog for images, and onItemSelected starts the chosen upload, showing
 * progressView until a callback or the share task ends. currentIndex, set by loadItem, is the item
 * every action works on.
 */
package com.galrelin.common.camera.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.camera.R;
import com.galrelin.common.camera.sharing.FacebookSharingManager;
import com.galrelin.common.camera.sharing.TwitterSharingManager;
import com.galrelin.common.camera.util.CameraViews;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.MediaItem;
import com.galrelin.common.util.MediaManager;
import com.facebook.Session;

public class PlaybackActivity extends CameraControlActivity {
	
	private View progressView;
	private TextView statusLabel;
	private ImageView previewImage;
	
	/**
	 * The list is loaded once in onCreate, so media captured while this screen is open is not
	 * included.
	 */
	private MediaItem[] mediaItems;
	
	/** Currently selected media item.
	 */
	private int currentIndex;

	/** Button shown only for videos, opens the current item in a viewer.
	 */
	private Button playButton;
	
	/** Asynchronous task used to share image using different service providers.
	 */
	private AsyncTask<MediaItem, Void, Integer> shareTask;

	/* Advances to next item in list or loops back to beginning.
	 */
	private void showNext() {
		// While the dialog mode is active, the buttons move its selection between entries 0 and 1,
		// wrapping at either end. This applies only to images, since only images offer dialog
		// entries.
		if (isModeActive()) {
			if (mediaItems != null && mediaItems.length > 0 && 
					mediaItems[currentIndex].type == 0) {
				if (getSelectedItem() < 1) {
					selectItem(getSelectedItem() + 1);
				} else {
					selectItem(0);
				}
			}
		} else {
			if (mediaItems != null && mediaItems.length > 0) {
				// advance to next valid item
				int oldIndex = currentIndex;
				boolean success;
				do {
					if (currentIndex < mediaItems.length - 1) {
						success = loadItem(currentIndex + 1);
					} else {
						// loop selection
						success = loadItem(0);
					}
				} while (!success && oldIndex != currentIndex);
			}
		}
	}
	
	/* Rewinds to previous item in list or loops back to end.
	 */
	private void showPrevious() {
		if (isModeActive()) {
			if (mediaItems != null && mediaItems.length > 0 && 
					mediaItems[currentIndex].type == 0) {
				if (getSelectedItem() > 0) {
					selectItem(getSelectedItem() - 1);
				} else {
					selectItem(1);
				}
			}
		} else {
			if (mediaItems != null && mediaItems.length > 0) {
				// rewind to previous valid item
				int oldIndex = currentIndex;
				boolean success;
				do {
					if (currentIndex > 0) {
						success = loadItem(currentIndex - 1);
					} else {
						// loop selection
						success = loadItem(mediaItems.length - 1);
					}
				} while (!success && oldIndex != currentIndex);
			}
		}
	}
	
	/* Opens an action dialog when viewer is in default mode, or closes
	 * it when dialog is already open.
	 */
	private void handleSelect() {
		if (isModeActive()) {
			confirmSelection();
		} else {
			// Only images get the share dialog, so for videos or an empty list a long press does
			// nothing.
			if (mediaItems != null && mediaItems.length > 0 && 
					mediaItems[currentIndex].type == 0) {
				showItemDialog();
			}
		}
	}
	
	/* Closes activity when pressing back or cancels dialog when it is open.
	 */
	private void handleBack() {
		// While the dialog mode is active, the back button leaves it through goBack; otherwise the
		// normal back handling runs.
		if (isModeActive()) {
			goBack();
		} else {
			onBackPressed();
		}
	}
	
	/* Opens currently selected item with third-party preview application.
	 */
	private void openInViewer() {
		if (mediaItems != null && mediaItems.length > 0) {
			// The item's content Uri is handed to whatever app handles ACTION_VIEW; a null Uri
			// starts nothing.
			Uri contentUri = mediaItems[currentIndex].getUri();
			if (contentUri != null) {
				startActivity(new Intent(Intent.ACTION_VIEW, contentUri));
			}
		}
	}
	
	/* Creates and returns a background task that will upload current image to Twitter.
	 */
	private AsyncTask<MediaItem, Void, Integer> createShareTask() {
		// Returning null while a task is pending allows only one upload at a time. The field is
		// cleared in showShareResult, so each upload gets a fresh AsyncTask.
		if (shareTask != null) {
			// avoid creating more than one task simultaneously
			return null;
		}
		
		shareTask = new AsyncTask<MediaItem, Void, Integer>() {
			
			/* Communicates with remote servers on background thread.
			 */
			protected Integer shareInBackground(MediaItem... params) {
				MediaItem mediaItem = params[0];
				
				// exchange image over Twitter
				TwitterSharingManager manager = TwitterSharingManager.getInstance();
				// Credentials are checked first. If authentication fails, the task ends with the
				// preparation message and no upload is attempted.
				if (!manager.hasCredentials()) {
					// initiate OAuth
					if (!manager.authenticate(PlaybackActivity.this, true)) {
						// display toast
						return R.string.toast_twitter_prep;
					}
				}
				
				// attempt to upload image
				boolean success = manager.postStatus(PlaybackActivity.this, mediaItem);
				if (success) {
					// The result is a string resource id, so showShareResult can pass it straight
					// to Toast.makeText.
					return R.string.toast_share_success;
				} else {
					return R.string.toast_share_error;
				}
			}
			
			/* Displays confirmation toast and hides progress indicator.
			 */
			protected void showShareResult(Integer result) {
				// Resource ids are positive, so a zero result would skip the toast while still
				// hiding the progress view.
				if (result > 0) {
					Toast toast = Toast.makeText(PlaybackActivity.this, 
							result, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				progressView.setVisibility(View.INVISIBLE);
				// Clearing the field after the result is shown is what lets createShareTask build
				// the next task.
				shareTask = null;
			}

			// doInBackground runs on a worker thread and onPostExecute on the UI thread, so the
			// network work sits in shareInBackground and all view changes sit in showShareResult
			// and onPreExecute.
			@Override
			protected Integer doInBackground(MediaItem... params) {
				// dispatch to background method
				return shareInBackground(params);
			}
			
			@Override
		    protected void onPostExecute(Integer result) {
		        showShareResult(result);
		    }
			
			@Override
			protected void onPreExecute() {
				progressView.setVisibility(View.VISIBLE);
			}
		};
		
		return shareTask;
	}
	
	@Override
	protected void onButtonClicked(int id) {
		// handle events for hardware keys
		switch (id) {
		// Ids 1 to 4 are the four buttons given icons in onCreate: next, previous, share or back,
		// and play.
		case 1:
			// visit next image
			showNext();
			break;
		case 2:
			// visit previous image
			showPrevious();
			break;
		case 3:
			// cancel dialog or leave activity
			handleBack();
			break;
		case 4:
			// open item in external viewer
			openInViewer();
			break;
		}
	}
	
	@Override
	protected void onItemSelected(int mode, int itemIndex) {
		// handle share action
		if (mediaItems != null && mediaItems.length > 0 && 
				mediaItems[currentIndex].type == 0) {
			// take action
			if (itemIndex == 0) {
				// use Facebook API
				final FacebookSharingManager manager = FacebookSharingManager.getInstance();
				
				// define callback for photo uploading
				final FacebookSharingManager.SharingCallback callback = new FacebookSharingManager.SharingCallback() {

					@Override
					public void onSuccess() {
						// Success reuses the error path, so both show a centred toast and hide the
						// progress view; only the message differs.
						onError(getString(R.string.toast_share_success));
					}

					@Override
					public void onError(String reason) {
						Toast toast = Toast.makeText(PlaybackActivity.this, 
								reason, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						
						progressView.setVisibility(View.INVISIBLE);
					}
					
				};
				
				// Without publish permission, the upload waits for the login callback. That
				// callback shows the progress view and uploads whichever item is at currentIndex
				// when login completes.
				if (!manager.isPublishPermitted()) {
					// prompt for login
					manager.login(this, true, true, new FacebookSharingManager.SharingCallback() {

						@Override
						public void onSuccess() {
							// upload image
							progressView.setVisibility(View.VISIBLE);
							manager.uploadPhoto(PlaybackActivity.this, 
									mediaItems[currentIndex], callback);
						}

						@Override
						public void onError(String reason) {
							// A failed login shows a fixed preparation message instead of the
							// reason passed in.
							Toast toast = Toast.makeText(PlaybackActivity.this, 
									R.string.toast_facebook_prep, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						
					});
				} else {
					// upload image
					progressView.setVisibility(View.VISIBLE);
					manager.uploadPhoto(this, mediaItems[currentIndex], callback);
				}
			} else if (itemIndex == 1) {
				// use Twitter API
				AsyncTask<MediaItem, Void, Integer> task = createShareTask();
				if (task != null) {
					task.execute(mediaItems[currentIndex]);
				}
			}
		}
		
		// hide parent dialog
		hideItemDialog();
	}
	
	@Override
	protected int getItemState(int mode, int itemIndex) {
		// Non-zero return values are string resource ids for the dialog labels. 0 is returned for
		// videos, for empty lists and for any index other than 0 or 1.
		if (mediaItems != null && mediaItems.length > 0 && 
				mediaItems[currentIndex].type == 0) {
			switch (itemIndex) {
			case 0:
				// label for sharing on Facebook
				return R.string.label_playbackdialog_share_fb;
			case 1:
				// label for sharing on Twitter
				return R.string.label_playbackdialog_share_twit;
			}
		}
		return 0;
	}
	
	@Override
	protected void onButtonLongPressed(int id) {
		switch (id) {
		// Only a long press on button 3 is handled here; a short press on the same button goes to
		// handleBack instead.
		case 3:
			// open or close action dialog
			handleSelect();
			break;
		}
	}

	@Override
	protected void cancelPress() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Every activity result is also passed on to the active Facebook session.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);

		// setup camera preview view
		ViewGroup rootView = (ViewGroup)findViewById(R.id.camera_preview);
		LayoutInflater inflater = getLayoutInflater();
		// The buttons are added to the whole content area, while the dialog and sharing status
		// views go into the preview container.
		CameraViews.addMfButtonsView((ViewGroup)findViewById(android.R.id.content), inflater, 
				CameraPrefs.getPhoneModel(this), CameraPrefs.getHousingModel(this));
		CameraViews.addDialogView(rootView, inflater);
		progressView = CameraViews.addStatusView(rootView, inflater, 
				R.string.label_camdialog_sharing);
		
		initControls(savedInstanceState);
		
		// get UI references
		playButton = (Button) findViewById(R.id.button_mf_4);
		statusLabel = (TextView) findViewById(R.id.label_status);
		previewImage = (ImageView) findViewById(R.id.image_main);

		// initialize MFB labels and handlers
		setButtonBackground(R.drawable.ic_button_next, 1);
		setButtonBackground(R.drawable.ic_button_previous, 2);
		setButtonBackground(R.drawable.ic_button_camera_share, 3);
		setButtonBackground(R.drawable.ic_button_play, 4);

		// load stored media
		mediaItems = MediaManager.queryAllMedia(this);
		// With nothing stored, the label says so and the preview is removed. The navigation and
		// share handlers all check for an empty list, so they then do nothing.
		if (mediaItems == null || mediaItems.length == 0) {
			statusLabel.setText(R.string.label_playback_none);
			previewImage.setVisibility(View.GONE);
		} else {
			// show first image
			loadItem(0);
		}
		
		// hide progress indicator
		progressView.setVisibility(View.INVISIBLE);

		// set orientation
		ActivityHelper.setOrientation(this, CameraPrefs.getCameraOrientation(this));
	}
	
	/* Loads and displays preview image at specified position.
	 * 
	 * @param index item to view
	 * @return success boolean value
	 */
	private boolean loadItem(int index) {
		boolean success = false;
		
		// retrieve thumbnail of specified media item
		if (mediaItems != null && index >= 0 && index < mediaItems.length) {
			// currentIndex changes before the thumbnail is fetched, so even a failed load moves
			// the position. showNext and showPrevious rely on this to keep progressing.
			currentIndex = index;
			Bitmap imageThumb = null;
			if (mediaItems[currentIndex].type == 0) {
				imageThumb = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), 
						mediaItems[currentIndex].mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
				if (playButton != null) {
					// hide button for images
					playButton.setVisibility(View.GONE);
				}
			} else if (mediaItems[currentIndex].type == 1) {
				imageThumb = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), 
						mediaItems[currentIndex].mediaId, MediaStore.Video.Thumbnails.MINI_KIND, null);
				if (playButton != null) {
					// show button for videos
					playButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (playButton != null) {
					// hide button for unknown items
					playButton.setVisibility(View.GONE);
				}
			}
			
			// display selected item
			if (imageThumb != null) {
				previewImage.setImageBitmap(imageThumb);
				// The label gets currentIndex + 1 and the total count, so index 2 of 5 items shows
				// 3 and 5.
				statusLabel.setText(String.format(getString(R.string.label_playback), 
						(currentIndex + 1), mediaItems.length));
				// Only a non-null thumbnail counts as success, so items of an unknown type always
				// fail to load.
				success = true;
			}
		}
		
		return success;
	}

}
