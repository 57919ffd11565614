/*
 * Checks LicenseManager's purchase flow: the carts its upgrade handlers open, the buy buttons, the
 * server check of a store purchase, the sync from the store, and how stored yearly purchases stack
 * into tiers. A cart is a PurchaseLicenseActivity controller kept in a field and destroyed after
 * each test. Purchases reach the app through the buy button, through billingClient.syncBilling(),
 * or through licenseHandler.purchase directly.
 */
package com.galrelin.watershot.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.billing.model.Purchase;
import com.galrelin.common.licensing.camera.CameraLicenseType;
import com.galrelin.common.licensing.divepal.DivePalTier;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.stubs.StoreStandIn;
import com.galrelin.watershot.R;
import com.galrelin.watershot.ServerTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class LicenseManagerTest extends ServerTestBase {
	/**
	 * 24 × 60 × 60 × 1000 ms.
	 */
	private static final long DAY = 86400000L;
	/**
	 * 31,556,926 s in ms, about 365.24 days, so two years come to slightly more than 730 days.
	 */
	private static final long YEAR = 31556926000L;
	private ActivityController<PurchaseLicenseActivity> cart;
	private final List<Object> results = new ArrayList<Object>();

	@After
	public void closeCart() {
		// Null in tests that never open a cart.
		if (cart != null)
			cart.destroy();
	}

	private ViewGroup openCart(CameraLicenseType upgradeFrom) {
		// The upgrade intent is built for the given current tier, and the cart lists its products
		// in list_products.
		cart = Robolectric.buildActivity(PurchaseLicenseActivity.class,
				LicenseManager.createComputerUpgradeHandler().createComputerUpgradeIntent(app, upgradeFrom)).setup();
		return (ViewGroup) cart.get().findViewById(R.id.list_products);
	}

	private static String text(ViewGroup row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The order number becomes a string orderId in the JSON, and the second constructor argument
	 * is an empty string.
	 */
	private static Purchase purchase(int order, String productId, String payload, long time) {
		return new Purchase("{\"orderId\":\"" + order + "\",\"productId\":\"" + productId + "\",\"purchaseTime\":" + time
				+ ",\"purchaseState\":0,\"developerPayload\":\"" + payload + "\"}", "");
	}

	private <T> ResultCallback<T> collect() {
		return new ResultCallback<T>() {
			@Override
			public void onResult(T result) {
				results.add(result);
			}

			@Override
			public void onError(String message) {
				// Only "error" is recorded, without the message, so the results can be compared as
				// a plain list string.
				results.add("error");
			}
		};
	}

	@Test
	public void cartFromTheDivePalUpgradeShowsThreeProductsUnowned() {
		cart = Robolectric.buildActivity(PurchaseLicenseActivity.class,
				LicenseManager.createDivePalUpgradeHandler().createDivePalUpgradeIntent(app, DivePalTier.Full)).setup();
		ViewGroup products = (ViewGroup) cart.get().findViewById(R.id.list_products);
		assertEquals(3, products.getChildCount());
		for (int i = 0; i < 3; i++) {
			ViewGroup row = (ViewGroup) products.getChildAt(i);
			assertTrue(text(row, R.id.text_product_price).startsWith("US$"));
			assertEquals(app.getString(R.string.purchase_not_owned), text(row, R.id.text_product_status));
		}
		// the upgrade from an advanced computer offers the two computers only
		assertFalse(products.getChildAt(0).findViewById(R.id.button_buy).isEnabled());
		assertTrue(products.getChildAt(2).findViewById(R.id.button_buy).isEnabled());
	}

	@Test
	public void buyEndsUnpaidAndNothingChanges() throws Exception {
		ViewGroup products = openCart(CameraLicenseType.AdvancedCamera);
		// No purchase is in the store, so the buy ends unpaid: a not-completed toast, an empty
		// licence store, and row 1 still not owned.
		products.getChildAt(1).findViewById(R.id.button_buy).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
		assertTrue(LicenseManager.licenseStore.getAllLicenses().isEmpty());
		assertFalse(LicenseManager.hasComputerTier(CameraLicenseType.AdvancedCamera));
		assertEquals(app.getString(R.string.purchase_not_owned), text((ViewGroup) products.getChildAt(1), R.id.text_product_status));
	}

	@Test
	public void aStorePurchaseCountsOnlyAfterTheServerCheck() throws Exception {
		new StoreStandIn(app).addPurchase("watershot_android_advanced_camera_812", "cam_license", System.currentTimeMillis());
		// The store already holds a matching purchase, but buying it still goes through the
		// server's check, which does not pass here, so nothing is stored.
		openCart(CameraLicenseType.None).getChildAt(0).findViewById(R.id.button_buy).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.purchase_not_verified), ShadowToast.getTextOfLatestToast());
		assertTrue(LicenseManager.licenseStore.getAllLicenses().isEmpty());
		assertFalse(LicenseManager.hasComputerTier(CameraLicenseType.AdvancedCamera));
	}

	@Test
	public void aStorePurchaseCountsOnceTheFirstRunRestoreTakesItIn() {
		new StoreStandIn(app).addPurchase("watershot_android_advanced_camera_812", "cam_license", System.currentTimeMillis());
		assertFalse(LicenseManager.hasComputerTier(CameraLicenseType.AdvancedCamera));
		// Unlike the buy in the test above, syncing takes the same store purchase in, and the tier
		// becomes AdvancedCamera.
		LicenseManager.billingClient.syncBilling();
		assertEquals(CameraLicenseType.AdvancedCamera, LicenseManager.createComputerUpgradeHandler().getCurrentComputerTier());
	}

	@Test
	public void anUnknownServerReplyEndsTheCheckSoTheNextOneRuns() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress() reads back below.
		HttpServer check = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		check.createContext("/", exchange -> {
			// The declared length of 3 matches the three-byte body "500", which the check is
			// expected to treat as an unknown reply.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write("500".getBytes());
			exchange.close();
		});
		check.start();
		// Points the app's requests at this server; the URL ends in a slash.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_url", "http://127.0.0.1:" + check.getAddress().getPort() + "/").commit();
		Purchase camera = purchase(1, "watershot_android_advanced_camera_812", "cam_license", System.currentTimeMillis());
		PurchaseLicenseActivity.licenseHandler.purchase(camera, collect());
		// The same purchase is sent again only after the first reply. Reaching two results shows
		// that the unknown reply ended the first check rather than leaving it pending.
		await(() -> results.size() == 1);
		PurchaseLicenseActivity.licenseHandler.purchase(camera, collect());
		await(() -> results.size() == 2);
		check.stop(0);
		assertEquals("[error, error]", results.toString());
		assertTrue(LicenseManager.licenseStore.getAllLicenses().isEmpty());
	}

	@Test
	public void storedYearlyPurchasesStackFromTheOldestAndGrantLowerTiers() {
		// The two Nitrox purchases stack from the older one, 500 days ago, for two years, so Full
		// lasts until 500 days ago plus 2 YEAR, about 230 days ahead. Tech, bought two years ago,
		// has ended and adds nothing to that expiry.
		long now = System.currentTimeMillis();
		StoreStandIn store = new StoreStandIn(app);
		// kept newest first: the stacking must still start from the oldest; the Tech licence has expired
		store.addPurchase("watershot_android_divepal_nitrox_480", "nx_license", now - 200 * DAY);
		store.addPurchase("watershot_android_divepal_nitrox_480", "nx_license", now - 500 * DAY);
		store.addPurchase("watershot_android_divepal_tech_572", "tech_license", now - 2 * YEAR);
		LicenseManager.billingClient.syncBilling();
		assertTrue(LicenseManager.hasDivePalTier(DivePalTier.Full));
		assertTrue(LicenseManager.hasDivePalTier(DivePalTier.Nitrox));
		assertFalse(LicenseManager.hasDivePalTier(DivePalTier.Tech));
		assertEquals(now - 500 * DAY + 2 * YEAR, LicenseManager.getDivePalTierExpiry(DivePalTier.Full));
		// The current tier is Nitrox, the highest tier still held.
		assertEquals(DivePalTier.Nitrox, LicenseManager.createDivePalUpgradeHandler().getCurrentDivePalTier());
	}

	@Test
	public void cameraZoomAndDivePlanningStayClosedWithoutALicence() throws Exception {
		login();
		assertTrue(comms.isLoggedIn());
		// CameraActivity opens zoom from AdvancedCamera up; DiveLogCompoundActivity plans above Basic
		assertEquals(CameraLicenseType.None, LicenseManager.createComputerUpgradeHandler().getCurrentComputerTier());
		assertEquals(DivePalTier.Basic, LicenseManager.createDivePalUpgradeHandler().getCurrentDivePalTier());
	}
}
