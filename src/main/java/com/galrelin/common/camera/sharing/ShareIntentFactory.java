/*
 * Builds ACTION_SEND intents that share one media item and lists the activities able to receive
 * them. Both methods map media type 0 to image/jpeg and 1 to video/mpeg, so the listed targets
 * match the intent later sent; other types leave the MIME type unset.
 */
package com.galrelin.common.camera.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.MediaItem;

import java.util.List;

public class ShareIntentFactory {
    public static Intent createShareIntent(Context context, ResolveInfo resolveInfo,
                                           MediaItem item) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);

        if (item.type == 0) {
            i.setType("image/jpeg");
        } else if (item.type == 1) {
            i.setType("video/mpeg");
        }

        // Targets exactly the chosen activity instead of going through a chooser; NEW_TASK lets
        // the intent start from a non-activity context.
        i.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        i.putExtra(Intent.EXTRA_STREAM, item.getUri());
        // The shared file goes in EXTRA_STREAM and the user's saved share message in EXTRA_TEXT.
        i.putExtra(Intent.EXTRA_TEXT, CameraPrefs.getShareMessage(context));

        return i;
    }

    public static List<ResolveInfo> queryShareTargets(Context context, int mediaType) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        if (mediaType == 0) {
            shareIntent.setType("image/jpeg");
        } else if (mediaType == 1) {
            shareIntent.setType("video/mpeg");
        }

        return ActivityHelper.queryActivities(context, shareIntent);
    }
}
