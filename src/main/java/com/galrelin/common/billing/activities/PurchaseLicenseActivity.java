/*
 * Shows a purchase screen built from intent extras and keeps it in step with the store through
 * BillingManager's listeners. onCreate registers the listener before filling the list, and
 * onDestroy removes it. showProducts rebuilds every row from licenseHandler. Store results reach
 * licenseHandler through onActivityResult, and a purchased cart product is passed on to
 * licenseHandler.purchase. verifyCallback then shows the outcome and redraws the rows.
 */
package com.galrelin.common.billing.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.billing.BillingListener;
import com.galrelin.common.billing.BillingResult;
import com.galrelin.common.billing.R;
import com.galrelin.common.billing.core.BillingManager;
import com.galrelin.common.billing.model.ProductDetails;
import com.galrelin.common.billing.model.Purchase;
import com.galrelin.common.networking.ResultCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The cart: each product the intent names, with its price and whether (and until when) it is
 * owned. Buy, offered for the products given a payload, runs the store's purchase flow; a purchase
 * the store reports goes to the server check through licenseHandler and counts only once the
 * server accepts it.
 */
public class PurchaseLicenseActivity extends AppCompatActivity {
	public static Billing.BillingCallback webService;
	/**
	 * Must be set before the activity starts, since onCreate already reads product details and
	 * licences through it.
	 */
	public static Billing.BillingProvider licenseHandler;

	/**
	 * Prefix of every extra key. Adding a product name, as in EXTRA + "PRODUCT_ID_" +
	 * "ADV_CAMERA_LICENSE", gives the key of that product's id or payload.
	 */
	private static final String EXTRA = "com.galrelin.common.billing.activities.";
	/**
	 * Fixed row order of the cart; a product shows only if the intent carries its id extra.
	 */
	private static final String[] PRODUCTS = { "ADV_CAMERA_LICENSE", "ADV_COMPUTER_LICENSE", "NITROX_COMPUTER_LICENSE" };
	private static final int REQUEST_PURCHASE = 0x5043;

	private LinearLayout productList;
	/**
	 * Ids of the rows shown, refilled by showProducts. The billing listener checks store purchases
	 * against it, so only this cart's products are sent for checking.
	 */
	private final List<String> productIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_license);
		((ImageView) findViewById(R.id.image_logo)).setImageResource(getIntent().getIntExtra(EXTRA + "PRODUCT_LOGO_RESOURCE_ID", 0));
		if (getIntent().getBooleanExtra(EXTRA + "SHOW_BETA_WARNING", false)) {
			findViewById(R.id.text_beta_warning).setVisibility(View.VISIBLE);
		}
		productList = (LinearLayout) findViewById(R.id.list_products);
		// Registered before the first rows are drawn and removed in onDestroy. The manager's list
		// is static, so without the removal it would keep calling this finished activity.
		BillingManager.addListener(billingListener);
		showProducts();
	}

	@Override
	protected void onDestroy() {
		BillingManager.removeListener(billingListener);
		super.onDestroy();
	}

	private void showProducts() {
		// Clears the views and ids first, so a redraw after a server answer replaces the rows
		// instead of adding duplicates.
		productList.removeAllViews();
		productIds.clear();
		for (String product : PRODUCTS) {
			final String id = getIntent().getStringExtra(EXTRA + "PRODUCT_ID_" + product);
			final String payload = getIntent().getStringExtra(EXTRA + "PRODUCT_PAYLOAD_" + product);
			// Checked after both reads: a product without an id gets no row, while one with an id
			// but no payload gets a row whose Buy button is disabled.
			if (id == null) {
				continue;
			}
			productIds.add(id);
			View row = getLayoutInflater().inflate(R.layout.item_product, productList, false);
			ProductDetails details = licenseHandler.getProductDetails(id);
			((TextView) row.findViewById(R.id.text_product_title)).setText(details.getTitle());
			((TextView) row.findViewById(R.id.text_product_price)).setText(details.getPrice());
			((TextView) row.findViewById(R.id.text_product_status)).setText(licenseHandler.hasLicense(id, payload)
					? getString(R.string.purchase_owned, DateFormat.getDateInstance().format(new Date(licenseHandler.getLicenseExpiry(id, payload))))
					: getString(R.string.purchase_not_owned));
			Button buy = (Button) row.findViewById(R.id.button_buy);
			buy.setEnabled(payload != null);
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					licenseHandler.launchPurchase(id, payload, REQUEST_PURCHASE, PurchaseLicenseActivity.this);
				}
			});
			productList.addView(row);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		licenseHandler.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private BillingListener billingListener = new BillingListener() {
		@Override
		public void onPurchaseUpdated(Purchase updated) {
			// a purchase of a product in this cart goes to the server check
			if (updated.getPurchaseState() == 0 && productIds.contains(updated.getProductId())) {
				licenseHandler.purchase(updated, verifyCallback);
			}
		}

		@Override
		public void onRequestCompleted(String requestId, String productId, int responseCode) {
			// Any non-zero code, such as the 1 BillingClient sends for a cancelled or empty
			// result, only shows a toast; the rows stay as they are.
			if (responseCode != 0) {
				Toast.makeText(PurchaseLicenseActivity.this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
			}
		}
	};

	private ResultCallback<BillingResult> verifyCallback = new ResultCallback<BillingResult>() {
		@Override
		public void onResult(BillingResult result) {
			Toast.makeText(PurchaseLicenseActivity.this, result == BillingResult.OK
					? R.string.purchase_verified : R.string.purchase_not_verified, Toast.LENGTH_LONG).show();
			// Redraws after both OK and a rejection, so owned states and expiry dates match what
			// the provider now holds; onError below leaves the rows unchanged.
			showProducts();
		}

		@Override
		public void onError(String message) {
			Toast.makeText(PurchaseLicenseActivity.this, R.string.purchase_not_verified, Toast.LENGTH_LONG).show();
		}
	};
}
