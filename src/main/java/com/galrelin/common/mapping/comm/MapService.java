/*
 * Asynchronous web operations for maps: each call passes its result or error to the given
 * callback, and the boolean return says whether the request was taken. DiveMapWebHeader and
 * MapLoader treat false from image downloads as a busy service and retry after 100 ms.
 */
package com.galrelin.common.mapping.comm;

import android.graphics.Bitmap;

import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.networking.ResultCallback;

import java.util.List;

/**
 * Map Services
 */
public interface MapService {

    boolean fetchHeader(String mapId, ResultCallback<DiveMapWebHeader> callback);

    /**
     * purchaseData and signature come from a Purchase, as MapLoader passes them.
     */
    boolean fetchHeaderAt(String mapId, String purchaseData, String signature, ResultCallback<DiveMapWebHeader> callback);

    boolean downloadThumbnail(String mapId, ResultCallback<Bitmap> callback);

    boolean downloadPreview(String mapId, ResultCallback<Bitmap> callback);

    boolean downloadMapImage(String mapId, String purchaseData, String signature, ResultCallback<Bitmap> callback);

    boolean fetchProductId(String mapId, ResultCallback<String> callback);

    boolean fetchSite(String siteId, boolean includeGps, ResultCallback<DiveSite> callback);

    boolean searchMaps(String site, String state, String country, ResultCallback<List<DiveMapWebHeader>> callback);
}
