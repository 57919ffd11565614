/*
 * Shows a map offered by the web service and takes the user through buying and downloading it.
 * setHeader and onCreateView both lead to updateViews. It shows the download button for a free,
 * already purchased or licensed map, and the buy button otherwise. While the billing product ID is
 * unknown it asks the web service for it; infoCallback stores the ID, the product details and any
 * matching license, then draws again. The buy button starts a purchase through the billing
 * provider, and billingListener swaps in the download button once a matching purchase arrives. The
 * download button runs a MapLoader and finishes the activity on success.
 */
package com.galrelin.common.mapping.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.billing.BillingListener;
import com.galrelin.common.billing.core.BillingManager;
import com.galrelin.common.billing.model.ProductDetails;
import com.galrelin.common.billing.model.Purchase;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.mapping.R;
import com.galrelin.common.mapping.DiveMapServiceHolder;
import com.galrelin.common.mapping.comm.DiveMapWebHeader;
import com.galrelin.common.mapping.comm.MapLoader;
import com.galrelin.common.mapping.widgets.DiveMapView;
import com.galrelin.common.networking.ResultCallback;

/**
 * Displays a dive map for the user to purchase and download.
 * 
 */
public class MapDownloadFragment extends Fragment {

    private DiveMapWebHeader header;
    private ProductDetails productDetails;
    /**
     * License found for this map in infoCallback; it is kept only when its product ID matches
     * mapId, and its presence alone hides the buy button.
     */
    private Purchase purchase;
    /**
     * Billing product ID for this map, fetched from the web service by header ID. It stays null
     * until infoCallback delivers it, and is empty for a map the store does not sell.
     */
    private String mapId;

    private DiveMapView mapView;

    private View rootView;

    private TextView titleLabel;
    private TextView stateLabel;
    private TextView countryLabel;
    private TextView statusLabel;
    private Button buyButton;
    private Button downloadButton;

    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (DiveLogExtensions.billingProvider != null) {
                DiveLogExtensions.billingProvider.launchPurchase(
                        mapId, header.id, 256,
                        getActivity());
            }
            // Disabled at once so a second purchase cannot start; onRequestCompleted enables it
            // again when the request ends with a nonzero response code.
            buyButton.setEnabled(false);
        }
    };

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // A new loader is made per click; its completion listener chooses between reporting
            // the error and finishing the activity.
            final MapLoader loader = new MapLoader(getActivity());
            loader.setCompletionListener(
                    new Runnable() {
                @Override
                public void run() {
                    // On failure the button gets back its normal label and is enabled, so the user
                    // can try again.
                    if (loader.hasError()) {
                        Toast.makeText(getActivity(), loader.getError(),
                                Toast.LENGTH_LONG).show();
                        downloadButton.setEnabled(true);
                        downloadButton.setText(
                                R.string.button_map_download);
                    } else {
                        Toast.makeText(getActivity(), 
                                R.string.toast_map_download_complete,
                                Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            });
            // A license the header does not yet mark as purchased is passed to loadAt. A header
            // already marked purchased, or a free map with no license, is loaded by ID alone.
            if (purchase != null && !header.purchased) {
                loader.loadAt(header.id, purchase);
            } else {
                loader.load(header.id);
            }
            // Stays disabled until the completion listener runs, so a second tap cannot start
            // another loader.
            downloadButton.setEnabled(false);
            downloadButton.setText(
                    R.string.connecting);
        }
    };

    private ResultCallback<Bitmap> bitmapCallback =
            new ResultCallback<Bitmap>() {
        @Override
        public void onResult(Bitmap result) {
            // Thumbnail result; a new thumbnail is requested on every updateViews call.
            mapView.setImageBitmap(result);
        }

        @Override
        public void onError(String message) {
            Toast.makeText(getActivity(), message,
                    Toast.LENGTH_LONG).show();
        }
    };

    private ResultCallback<String> infoCallback =
            new ResultCallback<String>() {
        @Override
        public void onResult(String result) {
            // A map without a store product gets "", so it is not asked for again.
            mapId = result != null ? result : "";

            // Product details and the license are looked up, and the view redrawn, only when a
            // billing provider exists. A null productDetails afterwards makes updateViews show the
            // map as not available.
            if (DiveLogExtensions.billingProvider != null) {
                productDetails = DiveLogExtensions.billingProvider.getProductDetails(mapId);
                purchase =
                        DiveLogExtensions.billingProvider.findLicense(header.id);
                
                if (purchase != null && !purchase.getProductId().equals(mapId)) {
                    // If for some reason the product ID of the purchase
                    // doesn't match the ID we get from the web service,
                    // ignore it.
                    purchase = null;
                }

                updateViews();
            }
        }

        @Override
        public void onError(String message) {
            // Errors are ignored.
        }
    };

    private BillingListener billingListener = new BillingListener() {
        @Override
        public void onPurchaseUpdated(Purchase updated) {
            // Only a purchase for this map's product ID with purchase state 0 counts. Setting
            // header.purchased makes a later download use load rather than loadAt.
            if (updated.getProductId().equals(mapId)
                    && updated.getPurchaseState() == 0) {
                // User has purchased the map
                header.purchased = true;
                buyButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onRequestCompleted(String requestId, String productId,
                int responseCode) {
            // Requests are matched on mapId. A response code of 0 keeps the buy button disabled;
            // any other code enables it again for another try.
            if (requestId.equals(mapId)) {
                if (responseCode == 0) {
                    buyButton.setEnabled(false);
                } else {
                    buyButton.setEnabled(true);
                }
            }
        }
    };

    /**
     * Updates this fragment's views.
     * 
     */
    private void updateViews() {
        // Returns early until both the header and the views exist, so setHeader and onCreateView
        // may arrive in either order.
        if (header == null || rootView == null
                || DiveLogExtensions.siteProvider == null) {
            return;
        }

        header.loadThumbnail(getActivity(), bitmapCallback);

        titleLabel.setText(header.name);
        stateLabel.setText(header.locState);
        countryLabel.setText(header.locCountry);

        // Header types other than GeoRef and Normal show an unknown status.
        switch (header.type) {
        case GeoRef:
            statusLabel.setText(
                    R.string.label_map_status_gr);
            break;
        case Normal:
            statusLabel.setText(
                    R.string.label_map_status_ngr);
            break;
        default:
            statusLabel.setText(
                    R.string.label_map_status_unknown);
            break;
        }

        // Download is offered if any of three things holds: the header says purchased, the cost is
        // zero or less, or a matching license was found. For example, a header with cost 0.0 and
        // no license goes straight to download.
        if (header.purchased || header.cost <= 0.0f || purchase != null) {
            buyButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);

            // A null mapId means no product ID reply has arrived yet. After a reply mapId is
            // non-null, so later redraws do not fetch again.
            if (mapId == null) {
                buyButton.setText(R.string.connecting);
                buyButton.setEnabled(false);

                DiveMapServiceHolder.webService.fetchProductId(
                        header.id, infoCallback);
            } else if (productDetails == null) {
                buyButton.setText(R.string.label_map_not_avail);
                buyButton.setEnabled(false);
            } else {
                // The price text comes from the product details and is formatted into the buy
                // label.
                buyButton.setText(String.format(
                        getString(R.string.label_map_buy),
                        productDetails.getPrice()));
                buyButton.setEnabled(true);
            }
        }
    }

    /**
     * Sets the map header to look at.
     * 
     */
    public void setHeader(DiveMapWebHeader header) {
        this.header = header;
        updateViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pairs with removeListener in onDestroy, so the listener stays registered for the
        // fragment's lifetime.
        BillingManager.addListener(billingListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_map_download,
                container, false);

        mapView = (DiveMapView) rootView.findViewById(
                R.id.image_map);
        titleLabel = (TextView) rootView.findViewById(
                R.id.label_title);
        stateLabel = (TextView) rootView.findViewById(
                R.id.label_state);
        countryLabel = (TextView) rootView.findViewById(
                R.id.label_country);
        statusLabel = (TextView) rootView.findViewById(
                R.id.label_status);
        buyButton = (Button) rootView.findViewById(
                R.id.button_buy);
        downloadButton = (Button) rootView.findViewById(
                R.id.button_download);

        buyButton.setOnClickListener(buyClickListener);
        downloadButton.setOnClickListener(downloadClickListener);

        // Draws now in case setHeader ran before the view existed.
        updateViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        BillingManager.removeListener(billingListener);

        super.onDestroy();
    }
}
