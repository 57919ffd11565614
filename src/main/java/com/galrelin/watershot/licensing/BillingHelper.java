/*
 * Adapts StoreStandIn's string arrays to the billing model: product lookup, starting a purchase,
 * and listing owned purchases. Each call goes straight to the store, and nothing is cached.
 */
package com.galrelin.watershot.licensing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrelin.common.billing.core.BillingManager;
import com.galrelin.common.billing.model.ProductDetails;
import com.galrelin.common.billing.model.Purchase;
import com.galrelin.stubs.StoreStandIn;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's connection to the store, handed to BillingManager. The Google Play store can't be had
 * here, so it talks to the stand-in store (stubs/).
 */
public class BillingHelper implements BillingManager.Helper {
    private final StoreStandIn store;

    public BillingHelper(Context context) {
        store = new StoreStandIn(context);
    }

    @Override
    public ProductDetails getProductDetails(String sku) {
        String[] product = store.getProduct(sku);
        // The first two strings become the ProductDetails, and an unknown SKU gives null.
        return product != null ? new ProductDetails(product[0], product[1]) : null;
    }

    @Override
    public Intent launchPurchaseFlow(Activity activity, String sku, String payload) {
        // The activity is not used: the store builds the purchase intent from the SKU and payload
        // alone.
        return store.purchase(sku, payload);
    }

    @Override
    public List<Purchase> getPurchases() {
        // A new list on every call, empty when nothing is owned; each entry pairs the first two
        // strings of an owned record.
        List<Purchase> purchases = new ArrayList<Purchase>();
        for (String[] owned : store.getPurchases()) {
            purchases.add(new Purchase(owned[0], owned[1]));
        }
        return purchases;
    }
}
