/*
 * Downloads one map from the web service and stores it locally through a chain of asynchronous
 * callbacks. The header is fetched first, then the bought or preview image, then each listed dive
 * site missing from the local repository, one at a time. Finally buildMap saves the map and links
 * its sites and geo reference. The loader's fields hold the state of a single load. Set the
 * completion listener before load or loadAt; it runs when the map is built or when the header or
 * image step fails, and hasError tells the two outcomes apart.
 */
package com.galrelin.common.mapping.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.galrelin.common.billing.model.Purchase;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.data.SiteRepository;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.mapping.DiveMap;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.mapping.DiveMapServiceHolder;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.StreamUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Map loader
 */
public class MapLoader {
    private Context context;
    private MapService service;
    private DiveMapWebHeader header;
    private Purchase purchase;
    private Bitmap mapImage;
    private String errorMessage;

    /**
     * Server ids still to fetch, consumed from the front by loadNextSite.
     */
    private List<String> pendingSites;
    /**
     * Local ids of the map's sites, gathered from repository lookups and from fetched sites, and
     * linked to the map by buildMap.
     */
    private List<Integer> siteIds;

    private Runnable completionCallback;
    /**
     * Main-looper handler used for the 100 ms retry when the service refuses the image request.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * First step of the chain: header, then image, then missing sites, then buildMap. With a
     * purchase the bought map image is used; otherwise the preview.
     */
    private ResultCallback<DiveMapWebHeader> headerCallback = new ResultCallback<DiveMapWebHeader>() {
        @Override
        public void onResult(final DiveMapWebHeader value) {
            header = value;
            if (header != null) {
                boolean sent;
                if (purchase != null) {
                    sent = service.downloadMapImage(header.id, purchase.getPurchaseData(), purchase.getSignature(), imageCallback);
                } else {
                    sent = service.downloadPreview(header.id, imageCallback);
                }
                // The service takes one image request at a time; a busy one is asked again shortly.
                if (!sent) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry replays this method with the same header, so the choice
                            // between bought image and preview is made again each time.
                            onResult(value);
                        }
                    }, 100);
                }
            } else {
                // A null header ends the load as an error, and no image request is made.
                setError("Failed to download map details");
            }
        }

        @Override
        public void onError(String errorMessage) {
            setError(errorMessage);
        }
    };

    private ResultCallback<Bitmap> imageCallback = new ResultCallback<Bitmap>() {
        @Override
        public void onResult(Bitmap image) {
            mapImage = image;

            // Without a site repository, the site steps are skipped. buildMap then links no sites,
            // because siteIds keeps the empty list from the constructor.
            SiteRepository siteRepository = DiveLogExtensions.siteProvider;
            if (siteRepository != null) {
                // -- download missing sites --
                pendingSites = new ArrayList<String>();
                siteIds = new ArrayList<Integer>();
                for (String serverId : header.mapSites) {
                    DiveSite site = new DiveSite();
                    site.setServerId(serverId);
                    // A positive id from findId means the site is already stored; anything else
                    // queues its server id. Example: sites a, b and c, with only a stored as 12,
                    // give siteIds [12] and pendingSites [b, c].
                    int logSiteId = siteRepository.findId(site);
                    if (logSiteId > 0) {
                        siteIds.add(logSiteId);
                    } else {
                        pendingSites.add(serverId);
                    }
                }
                if (pendingSites.isEmpty()) {
                    buildMap();
                } else {
                    loadNextSite();
                }
            } else {
                buildMap();
            }
        }

        @Override
        public void onError(String errorMessage) {
            setError(errorMessage);
        }
    };

    private ResultCallback<DiveSite> siteCallback = new ResultCallback<DiveSite>() {
        @Override
        public void onResult(DiveSite site) {
            SiteRepository siteRepository = DiveLogExtensions.siteProvider;
            // siteProvider is non-null here because sites are fetched only after imageCallback
            // found a repository.
            siteRepository.save(site);
            siteIds.add(site.getId());
            loadNextSite();
        }

        @Override
        public void onError(String message) {
            // skip site
            loadNextSite();
        }
    };

    /**
     * Records the message and ends the run through the completion listener; buildMap is not
     * reached on this path.
     */
    private void setError(String message) {
        errorMessage = message;
        if (completionCallback != null) {
            completionCallback.run();
        }
    }

    private void loadNextSite() {
        if (pendingSites.isEmpty()) {
            buildMap();
        } else {
            // The head is removed before the fetch, so the callback's next loadNextSite moves on
            // to the following id, and fetches never overlap.
            String serverId = pendingSites.get(0);
            pendingSites.remove(0);
            service.fetchSite(serverId, false, siteCallback);
        }
    }

    /**
     * Runs last, and only on success. It saves the map with its header and image, adds the site
     * links and geo reference to the saved map, then signals completion.
     */
    private void buildMap() {
        DiveMapManager manager = DiveMapManager.getInstance();
        DiveMap map = new DiveMap(header, mapImage);
        manager.saveMap(map, context);
        for (int siteId : siteIds) {
            manager.addProtectedSiteLink(map, siteId);
        }
        if (header.geoReference != null) {
            manager.saveGeoReference(map, header.geoReference);
        }
        if (completionCallback != null) {
            completionCallback.run();
        }
    }

    public MapLoader(Context context) {
        this.context = context;
        this.pendingSites = new ArrayList<String>();
        this.siteIds = new ArrayList<Integer>();
        this.service = DiveMapServiceHolder.webService;
        this.errorMessage = null;
    }

    public void setCompletionListener(Runnable listener) {
        completionCallback = listener;
    }

    public void load(String mapId) {
        service.fetchHeader(mapId, headerCallback);
    }

    /**
     * The purchase must be non-null; its receipt is kept so the header callback downloads the
     * bought image with it.
     */
    public void loadAt(String mapId, Purchase purchase) {
        this.purchase = purchase;
        service.fetchHeaderAt(mapId, purchase.getPurchaseData(), purchase.getSignature(), headerCallback);
    }

    /**
     * errorMessage is set only by setError, so a run that ended through buildMap reports no error.
     */
    public boolean hasError() {
        return !StreamUtils.isEmpty(errorMessage);
    }

    public String getError() {
        return errorMessage;
    }
}
