/*
 * Works out which DivePal and camera/computer license tiers the app holds, and when they expire,
 * by merging four sources. The sources are purchases in the local LicenseStore, licenses restored
 * into default SharedPreferences, the tier reported by the server comms singleton (AppState for
 * DivePal expiry), and LicenseChecks when it is available. init must run first because it sets the
 * shared context, billing client and store that later calls read. Local and restored results are
 * cached in static fields; they are built lazily on the first query and rebuilt by the restore
 * methods. Purchases go through startPurchase, which sends the receipt to the server and, on
 * success for certain ids, registers it with the billing client before the caller's callback runs.
 * The factory methods wrap these queries in the billing library's provider and upgrade-handler
 * interfaces.
 */
package com.galrelin.watershot.licensing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.billing.Billing.LicenseInfo;
import com.galrelin.common.billing.Billing.PurchaseItem;
import com.galrelin.common.billing.BillingResult;
import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.billing.core.BillingClient;
import com.galrelin.common.billing.core.BillingManager;
import com.galrelin.common.billing.core.LicenseStore;
import com.galrelin.common.billing.model.ProductDetails;
import com.galrelin.common.billing.model.Purchase;
import com.galrelin.common.bluebuddyapp.AppState;
import com.galrelin.common.licensing.DeviceIds;
import com.galrelin.common.licensing.LicenseChecks;
import com.galrelin.common.licensing.camera.CameraLicense;
import com.galrelin.common.licensing.camera.CameraLicenseType;
import com.galrelin.common.licensing.divepal.DivePalLicense;
import com.galrelin.common.licensing.divepal.DivePalTier;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.watershot.R;
import com.galrelin.watershot.WatershotServerComms;

import java.util.ArrayList;
import java.util.List;

public class LicenseManager {

    /**
     * Created in init and handed to BillingManager by syncBilling; public so other code reaches
     * the same instance.
     */
    public static BillingHelper billingHelper;
    /**
     * Application context captured by init; the SharedPreferences and device-id lookups read it,
     * so init has to come before them.
     */
    private static Context context;
    /**
     * Best DivePal tier found among unexpired store purchases, with its computed expiry; null when
     * none was found. Rebuilt only by loadDivePalLicenses.
     */
    private static DivePalLicense divePalLicense;
    /**
     * Highest unexpired DivePal tier taken from the restored preference keys; rebuilt by
     * loadRestoredLicenses.
     */
    private static DivePalLicense divePalRestoredLicense;
    /**
     * Camera license derived from store purchases under the cam_license payload; when set it is
     * always typed AdvancedCamera.
     */
    private static CameraLicense computerLicense;
    /**
     * Highest unexpired camera/computer type taken from the restored preference keys.
     */
    private static CameraLicense computerRestoredLicense;
    public static BillingClient billingClient;
    public static LicenseStore licenseStore;
    /**
     * Makes init do its setup once; later calls, even with another context, change nothing.
     */
    private static boolean initialized = false;
    /**
     * The purchase currently being verified; non-null means a verification is in flight, and
     * startPurchase ignores new requests until it clears.
     */
    private static Purchase pendingProduct;
    /**
     * Caller callback set by the provider's purchase method; the listener forwards the final
     * result or error to it. It is not reset after use.
     */
    private static ResultCallback<BillingResult> pendingCallback;

    /**
     * Receives the server's verification verdict for pendingProduct.
     */
    private static ResultCallback<BillingResult> purchaseListener = new ResultCallback<BillingResult>() {
        @Override
        public void onResult(BillingResult result) {

            // Only an OK verdict for one of these four product ids registers the purchase with the
            // billing client; any other result or id just passes the outcome on to the caller.
            if (result == BillingResult.OK && (
                    pendingProduct.getProductId().equals("watershot_android_divepal_advanced_464") ||
                    pendingProduct.getProductId().equals("watershot_android_divepal_nitrox_480") ||
                    pendingProduct.getProductId().equals("watershot_android_divepal_tech_572") ||
                    pendingProduct.getProductId().equals("watershot_android_advanced_camera_812")
                    )) {
                billingClient.registerPurchase(pendingProduct);
            }

            // Clearing pendingProduct before calling back lets the callback start another purchase
            // straight away.
            pendingProduct = null;
            if (pendingCallback != null) {
                pendingCallback.onResult(result);
            }
        }

        @Override
        public void onError(String message) {
            // An error also frees the in-flight slot so a later purchase can be verified.
            pendingProduct = null;
            if (pendingCallback != null) {
                pendingCallback.onError(message);
            }
        }
    };

    /**
     * Points BillingManager at this class's helper; init calls it once the helper exists.
     */
    public static void syncBilling() {
        BillingManager.setHelper(billingHelper);
    }

    public static void init(Context appContext) {
        if (!initialized) {
            context = appContext;
            // The helper is created before syncBilling publishes it, and the client is set up and
            // the store built before the initialized flag is raised.
            billingHelper = new BillingHelper(appContext);
            billingClient = new BillingClient();
            billingClient.setup(appContext);
            licenseStore = new LicenseStore(appContext);
            syncBilling();
            initialized = true;
        }
    }

    /**
     * Starts server-side verification of a purchase receipt together with this device's id; the
     * answer arrives later in purchaseListener.
     */
    public static void startPurchase(Purchase product) {
        // While another verification is pending the call is dropped silently, and no callback
        // fires for it.
        if (pendingProduct == null) {
            pendingProduct = product;
            WatershotServerComms.getInstance().verifyPurchase(
                    product.getPurchaseData(),
                    product.getSignature(),
                    product.getProductId(),
                    DeviceIds.getDeviceId(context),
                    purchaseListener);
        }
    }

    /**
     * Replaces the saved restored DivePal expiries with those in the list and then refreshes the
     * restored cache.
     */
    public static void restoreDivePalLicenses(List<DivePalLicense> restoredLicenses) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // All three keys are cleared first so a tier absent from the new list stops counting; if
        // the list holds several licenses of one tier, the last one's expiration wins.
        editor.remove("com.galrelin.watershot.billing.restored_dp_adv");
        editor.remove("com.galrelin.watershot.billing.restored_dp_nx");
        editor.remove("com.galrelin.watershot.billing.restored_dp_tech");
        
        for (DivePalLicense license : restoredLicenses) {
            // Tiers other than Full, Nitrox and Tech are not stored.
            switch (license.getTier()) {
                case Full:
                    editor.putLong("com.galrelin.watershot.billing.restored_dp_adv", license.expiration);
                    break;
                case Nitrox:
                    editor.putLong("com.galrelin.watershot.billing.restored_dp_nx", license.expiration);
                    break;
                case Tech:
                    editor.putLong("com.galrelin.watershot.billing.restored_dp_tech", license.expiration);
                    break;
            }
        }
        // commit writes synchronously, so the reload below reads the values just written.
        editor.commit();

        loadRestoredLicenses();
    }

    /**
     * Returns whether any of the four sources grants at least the requested DivePal tier.
     */
    public static boolean hasDivePalTier(DivePalTier divePalTier) {

        // The server tier is read fresh on every call; local and restored tiers come from the
        // caches.
        DivePalTier serverLicense = WatershotServerComms.getInstance().getDivePalLicenseTier();
        DivePalTier localLicense = DivePalTier.None;
        DivePalTier restored_tier = DivePalTier.None;
        DivePalTier check_tier = DivePalTier.None;
        
        // Lazy load: the cache is built only when empty; this method compares tiers and never
        // reads an expiration.
        if (divePalLicense == null) {
            loadDivePalLicenses();
        }

        if (divePalLicense != null) {
            localLicense = divePalLicense.getTier();
        }

        if (divePalRestoredLicense == null) {
            loadRestoredLicenses();
        }

        if (divePalRestoredLicense != null) {
            restored_tier = divePalRestoredLicense.getTier();
        }

        // A LicenseChecks license counts only when the service is available and the license is
        // marked valid.
        if (LicenseChecks.isAvailable() && LicenseChecks.getDivePalLicense() != null && LicenseChecks.getDivePalLicense().valid) {
            check_tier = LicenseChecks.getDivePalLicense().getTier();
        }

        // A higher tier also grants every lower one (Full < Nitrox < Tech)
        switch (divePalTier) {
            // Worked case: a restored Nitrox license with every other source at None makes the
            // second group true, so Full is granted.
            case Full:
                return (localLicense == DivePalTier.Full || serverLicense == DivePalTier.Full || restored_tier == DivePalTier.Full || check_tier == DivePalTier.Full) || (
                       (localLicense == DivePalTier.Nitrox || serverLicense == DivePalTier.Nitrox || restored_tier == DivePalTier.Nitrox || check_tier == DivePalTier.Nitrox) ||
                       (localLicense == DivePalTier.Tech || serverLicense == DivePalTier.Tech || restored_tier == DivePalTier.Tech || check_tier == DivePalTier.Tech)
                    );
            case Nitrox:
                return (localLicense == DivePalTier.Nitrox || serverLicense == DivePalTier.Nitrox || restored_tier == DivePalTier.Nitrox || check_tier == DivePalTier.Nitrox) || (
                       (localLicense == DivePalTier.Tech || serverLicense == DivePalTier.Tech || restored_tier == DivePalTier.Tech || check_tier == DivePalTier.Tech));
            case Tech:
                // Tech needs a Tech license from at least one of the four sources.
                return (localLicense == DivePalTier.Tech || serverLicense == DivePalTier.Tech || restored_tier == DivePalTier.Tech || check_tier == DivePalTier.Tech);
        }

        return true;
    }

    /**
     * Same four-source merge as hasDivePalTier, for the camera/computer types and their ordering.
     */
    public static boolean hasComputerTier(CameraLicenseType cameraLicenseType) {

        // The cast reaches getCameraLicenseType on WatershotServerComms.
        CameraLicenseType serverLicense = ((WatershotServerComms) WatershotServerComms.getInstance()).getCameraLicenseType();
        CameraLicenseType localLicense = CameraLicenseType.None;
        CameraLicenseType restored_tier = CameraLicenseType.None;
        CameraLicenseType check_tier = CameraLicenseType.None;
        
        if (computerLicense == null) {
            // loadDivePalLicenses fills computerLicense as well as the DivePal cache, so it serves
            // as the loader for both.
            loadDivePalLicenses();
        }

        if (computerLicense != null) {
            localLicense = computerLicense.getType();
        }

        if (computerRestoredLicense == null) {
            loadRestoredLicenses();
        }

        if (computerRestoredLicense != null) {
            restored_tier = computerRestoredLicense.getType();
        }

        // A camera license from LicenseChecks counts only when it is marked active.
        if (LicenseChecks.isAvailable() && LicenseChecks.getCameraLicense() != null && LicenseChecks.getCameraLicense().active) {
            check_tier = LicenseChecks.getCameraLicense().getType();
        }

        // A higher tier also grants every lower one (AdvancedCamera < BasicComputer < AdvancedComputer < NitroxComputer)
        switch (cameraLicenseType) {
            // An AdvancedCamera query succeeds for any of the four types from any source; for
            // example, a server-side BasicComputer grants it.
            case AdvancedCamera:
                return (localLicense == CameraLicenseType.AdvancedCamera || serverLicense == CameraLicenseType.AdvancedCamera || restored_tier == CameraLicenseType.AdvancedCamera || check_tier == CameraLicenseType.AdvancedCamera) || (
                       (localLicense == CameraLicenseType.BasicComputer || serverLicense == CameraLicenseType.BasicComputer || restored_tier == CameraLicenseType.BasicComputer || check_tier == CameraLicenseType.BasicComputer) ||
                       (localLicense == CameraLicenseType.AdvancedComputer || serverLicense == CameraLicenseType.AdvancedComputer || restored_tier == CameraLicenseType.AdvancedComputer || check_tier == CameraLicenseType.AdvancedComputer) ||
                       (localLicense == CameraLicenseType.NitroxComputer || serverLicense == CameraLicenseType.NitroxComputer || restored_tier == CameraLicenseType.NitroxComputer || check_tier == CameraLicenseType.NitroxComputer)
                    );
            case BasicComputer:
                return (localLicense == CameraLicenseType.BasicComputer || serverLicense == CameraLicenseType.BasicComputer || restored_tier == CameraLicenseType.BasicComputer || check_tier == CameraLicenseType.BasicComputer) || (
                       (localLicense == CameraLicenseType.AdvancedComputer || serverLicense == CameraLicenseType.AdvancedComputer || restored_tier == CameraLicenseType.AdvancedComputer || check_tier == CameraLicenseType.AdvancedComputer) ||
                       (localLicense == CameraLicenseType.NitroxComputer || serverLicense == CameraLicenseType.NitroxComputer || restored_tier == CameraLicenseType.NitroxComputer || check_tier == CameraLicenseType.NitroxComputer)
                    );
            case AdvancedComputer:
                // AdvancedComputer is satisfied by AdvancedComputer or NitroxComputer, so a
                // BasicComputer license alone returns false here.
                return (localLicense == CameraLicenseType.AdvancedComputer || serverLicense == CameraLicenseType.AdvancedComputer || restored_tier == CameraLicenseType.AdvancedComputer || check_tier == CameraLicenseType.AdvancedComputer) || (
                       (localLicense == CameraLicenseType.NitroxComputer || serverLicense == CameraLicenseType.NitroxComputer || restored_tier == CameraLicenseType.NitroxComputer || check_tier == CameraLicenseType.NitroxComputer)
                    );
            case NitroxComputer:
                return (localLicense == CameraLicenseType.NitroxComputer || serverLicense == CameraLicenseType.NitroxComputer || restored_tier == CameraLicenseType.NitroxComputer || check_tier == CameraLicenseType.NitroxComputer);
        }

        return true;
    }

    /**
     * Returns the latest expiry among sources whose DivePal tier is at least the requested one, or
     * 0 if none qualifies.
     */
    public static long getDivePalTierExpiry(DivePalTier tier) {
        
        long localLicenseExpiry = 0;
        DivePalTier localLicense = DivePalTier.None;
        // Unlike hasDivePalTier, the server tier and its expiry here come from AppState.
        DivePalTier serverLicense = AppState.getInstance().getDivePalLicenseTier();
        long serverLicenseExpiry = AppState.getInstance().getDivePalExpiration();
        long restored_tierExpiry = 0;
        DivePalTier restored_tier = DivePalTier.None;
        long check_tierExpiry = 0;
        DivePalTier check_tier = DivePalTier.None;
        
        if (divePalLicense == null) {
            loadDivePalLicenses();
        }

        if (divePalRestoredLicense == null) {
            loadRestoredLicenses();
        }
        
        // The caches are loaded before either is read, so both values reflect the same point in
        // time.
        if (divePalLicense != null) {
            localLicenseExpiry = divePalLicense.expiration;
            localLicense = divePalLicense.getTier();
        }
        
        if (divePalRestoredLicense != null) {
            restored_tierExpiry = divePalRestoredLicense.expiration;
            restored_tier = divePalRestoredLicense.getTier();
        }

        if (LicenseChecks.isAvailable() && LicenseChecks.getDivePalLicense() != null && LicenseChecks.getDivePalLicense().valid) {
            check_tierExpiry = LicenseChecks.getDivePalLicense().expiration;
            check_tier = LicenseChecks.getDivePalLicense().getTier();
        }

        // Each source's expiry is kept only if its tier's ordinal is at least the requested one,
        // which assumes DivePalTier declares Full, Nitrox and Tech with rising ordinals.
        switch (tier) {
            case Full:
                if (serverLicense.ordinal() < DivePalTier.Full.ordinal()) {
                    serverLicenseExpiry = 0;
                }
                if (localLicense.ordinal() < DivePalTier.Full.ordinal()) {
                    localLicenseExpiry = 0;
                }
                if (restored_tier.ordinal() < DivePalTier.Full.ordinal()) {
                    restored_tierExpiry = 0;
                }
                if (check_tier.ordinal() < DivePalTier.Full.ordinal()) {
                    check_tierExpiry = 0;
                }
                break;
            // Nitrox example: a server Full expiring at 500 is zeroed, a local Tech at 800 is
            // kept, a restored Nitrox at 900 is kept, so the result is 900.
            case Nitrox:
                if (serverLicense.ordinal() < DivePalTier.Nitrox.ordinal()) {
                    serverLicenseExpiry = 0;
                }
                if (localLicense.ordinal() < DivePalTier.Nitrox.ordinal()) {
                    localLicenseExpiry = 0;
                }
                if (restored_tier.ordinal() < DivePalTier.Nitrox.ordinal()) {
                    restored_tierExpiry = 0;
                }
                if (check_tier.ordinal() < DivePalTier.Nitrox.ordinal()) {
                    check_tierExpiry = 0;
                }
                break;
            case Tech:
                if (serverLicense.ordinal() < DivePalTier.Tech.ordinal()) {
                    serverLicenseExpiry = 0;
                }
                if (localLicense.ordinal() < DivePalTier.Tech.ordinal()) {
                    localLicenseExpiry = 0;
                }
                if (restored_tier.ordinal() < DivePalTier.Tech.ordinal()) {
                    restored_tierExpiry = 0;
                }
                if (check_tier.ordinal() < DivePalTier.Tech.ordinal()) {
                    check_tierExpiry = 0;
                }
                break;
            // Any other requested tier, such as None, yields 0 without consulting the sources.
            default:
                return 0;
        }

        // Zeroed sources cannot win the max; when nothing qualifies the result is 0.
        return Math.max(
                    Math.max(restored_tierExpiry, check_tierExpiry),
                    Math.max(serverLicenseExpiry, localLicenseExpiry)
                );
    }

    /**
     * Camera/computer counterpart of getDivePalTierExpiry; the server type and expiry come from
     * WatershotServerComms, and local and restored values come from expiresAt.
     */
    public static long getComputerTierExpiry(CameraLicenseType tier) {
        
        long localLicenseExpiry = 0;
        CameraLicenseType localLicense = CameraLicenseType.None;
        CameraLicenseType serverLicense = ((WatershotServerComms) WatershotServerComms.getInstance()).getCameraLicenseType();
        long serverLicenseExpiry = ((WatershotServerComms) WatershotServerComms.getInstance()).getCameraLicenseExpiration();
        long restored_tierExpiry = 0;
        CameraLicenseType restored_tier = CameraLicenseType.None;
        long check_tierExpiry = 0;
        CameraLicenseType check_tier = CameraLicenseType.None;
        
        if (computerLicense == null) {
            loadDivePalLicenses();
        }

        if (computerRestoredLicense == null) {
            loadRestoredLicenses();
        }
        
        if (computerLicense != null) {
            localLicenseExpiry = computerLicense.expiresAt;
            localLicense = computerLicense.getType();
        }
        
        if (computerRestoredLicense != null) {
            restored_tierExpiry = computerRestoredLicense.expiresAt;
            restored_tier = computerRestoredLicense.getType();
        }

        if (LicenseChecks.isAvailable() && LicenseChecks.getCameraLicense() != null && LicenseChecks.getCameraLicense().active) {
            check_tierExpiry = LicenseChecks.getCameraLicense().expiresAt;
            check_tier = LicenseChecks.getCameraLicense().getType();
        }

        // Same ordinal filter, which assumes AdvancedCamera, BasicComputer, AdvancedComputer and
        // NitroxComputer have rising ordinals in that order.
        switch (tier) {
            case AdvancedCamera:
                if (serverLicense.ordinal() < CameraLicenseType.AdvancedCamera.ordinal()) {
                    serverLicenseExpiry = 0;
                }
                if (localLicense.ordinal() < CameraLicenseType.AdvancedCamera.ordinal()) {
                    localLicenseExpiry = 0;
                }
                if (restored_tier.ordinal() < CameraLicenseType.AdvancedCamera.ordinal()) {
                    restored_tierExpiry = 0;
                }
                if (check_tier.ordinal() < CameraLicenseType.AdvancedCamera.ordinal()) {
                    check_tierExpiry = 0;
                }
                break;
            case BasicComputer:
                if (serverLicense.ordinal() < CameraLicenseType.BasicComputer.ordinal()) {
                    serverLicenseExpiry = 0;
                }
                if (localLicense.ordinal() < CameraLicenseType.BasicComputer.ordinal()) {
                    localLicenseExpiry = 0;
                }
                if (restored_tier.ordinal() < CameraLicenseType.BasicComputer.ordinal()) {
                    restored_tierExpiry = 0;
                }
                if (check_tier.ordinal() < CameraLicenseType.BasicComputer.ordinal()) {
                    check_tierExpiry = 0;
                }
                break;
            case AdvancedComputer:
                if (serverLicense.ordinal() < CameraLicenseType.AdvancedComputer.ordinal()) {
                    serverLicenseExpiry = 0;
                }
                if (localLicense.ordinal() < CameraLicenseType.AdvancedComputer.ordinal()) {
                    localLicenseExpiry = 0;
                }
                if (restored_tier.ordinal() < CameraLicenseType.AdvancedComputer.ordinal()) {
                    restored_tierExpiry = 0;
                }
                if (check_tier.ordinal() < CameraLicenseType.AdvancedComputer.ordinal()) {
                    check_tierExpiry = 0;
                }
                break;
            case NitroxComputer:
                if (serverLicense.ordinal() < CameraLicenseType.NitroxComputer.ordinal()) {
                    serverLicenseExpiry = 0;
                }
                if (localLicense.ordinal() < CameraLicenseType.NitroxComputer.ordinal()) {
                    localLicenseExpiry = 0;
                }
                if (restored_tier.ordinal() < CameraLicenseType.NitroxComputer.ordinal()) {
                    restored_tierExpiry = 0;
                }
                if (check_tier.ordinal() < CameraLicenseType.NitroxComputer.ordinal()) {
                    check_tierExpiry = 0;
                }
                break;
            // Requested types outside the four, including None, give 0.
            default:
                return 0;
        }

        return Math.max(
                    Math.max(restored_tierExpiry, check_tierExpiry),
                    Math.max(serverLicenseExpiry, localLicenseExpiry)
                );
    }


    /**
     * Rebuilds both purchase-based caches from the LicenseStore: DivePal from three payload
     * groups, and the camera license from cam_license.
     */
    public static void loadDivePalLicenses() {

        // The clock is read once, so every group is judged against the same instant.
        long wallTime = System.currentTimeMillis();

        Purchase advLicenses[] = licenseStore.getLicenses("adv_license");
        Purchase nxLicenses[] = licenseStore.getLicenses("nx_license");
        Purchase techLicenses[] = licenseStore.getLicenses("tech_license");
        Purchase camLicenses[] = licenseStore.getLicenses("cam_license");
        
        // Checked from the highest tier down: 0 = Tech, 1 = Nitrox, 2 = Full
        for (int tier = 0; tier < 3; tier++) {
            
            Purchase licenses[] = null;
            
            switch (tier) {
                case 0:
                    licenses = techLicenses;
                    break;
                case 1:
                    licenses = nxLicenses;
                    break;
                case 2:
                    licenses = advLicenses;
                    break;
            }

            // An empty or missing group sets the DivePal cache to null and the loop moves on to
            // the next lower tier.
            if (licenses != null && licenses.length != 0) {
                
                // In-place sort by ascending purchase time; the window chaining below depends on
                // this order.
                for (int i = 0; i < licenses.length; i++) {
                    for (int j = i + 1; j < licenses.length; j = j + 1) {
                        if (licenses[i].getPurchaseTime() > licenses[j].getPurchaseTime()) {
                            Purchase l_temp = licenses[i];
                            licenses[i] = licenses[j];
                            licenses[j] = l_temp;
                        }
                    }
                }
    
                // sub_start is the start of the current contiguous window and sub_end is its
                // length, so their sum is the window's end.
                long sub_start = 0, sub_end = 0;
    
                // Each purchase adds one year (in milliseconds) to the subscription
                for (Purchase x : licenses) {
                    // Trace with Y as one year: purchases at 0 and 0.5Y give start 0 and length Y,
                    // then 0.5Y is before Y so the length grows to 2Y, and the expiry is 2Y.
                    // Purchases at 0 and 1.5Y instead restart at 1.5Y with length Y, and the
                    // expiry is 2.5Y. A purchase made exactly at the window's end also restarts
                    // it.
                    if (sub_start + sub_end > x.getPurchaseTime()) {
                        sub_end = sub_end + 31556926000L;
                    }
                    else {
                        sub_start = x.getPurchaseTime();
                        sub_end = 31556926000L;
                    }
                }
    
                // Only an unexpired window creates a license; the tier is picked by which array
                // object is being processed.
                if ((sub_start + sub_end) > wallTime) {
                    divePalLicense = new DivePalLicense(true);
                    if (licenses == techLicenses) {divePalLicense.tierCode = DivePalTier.encode(DivePalTier.Tech);}
                    if (licenses == nxLicenses) {divePalLicense.tierCode = DivePalTier.encode(DivePalTier.Nitrox);}
                    if (licenses == advLicenses) {divePalLicense.tierCode = DivePalTier.encode(DivePalTier.Full);}
                    divePalLicense.expiration = sub_start + sub_end;
                }
            }
            else {
                divePalLicense = null;
            }
            
            // Stop at the first tier that produced a license, so a higher tier hides the lower
            // ones.
            if (divePalLicense != null) {
                break;
            }
        }

        // Camera purchases use the same sort and window chaining as the DivePal groups.
        if (camLicenses != null && camLicenses.length != 0) {
            
            for (int i = 0; i < camLicenses.length; i++) {
                for (int j = i + 1; j < camLicenses.length; j = j + 1) {
                    if (camLicenses[i].getPurchaseTime() > camLicenses[j].getPurchaseTime()) {
                        Purchase l_temp = camLicenses[i];
                        camLicenses[i] = camLicenses[j];
                        camLicenses[j] = l_temp;
                    }
                }
            }
    
            long sub_start = 0, sub_end = 0;
    
            for (Purchase x : camLicenses) {
                if (sub_start + sub_end > x.getPurchaseTime()) {
                    sub_end = sub_end + 31556926000L;
                }
                else {
                    sub_start = x.getPurchaseTime();
                    sub_end = 31556926000L;
                }
            }
    
            // Whatever product was bought under this payload, the resulting license is typed
            // AdvancedCamera.
            if ((sub_start + sub_end) > wallTime) {
                computerLicense = new CameraLicense(true);
                computerLicense.typeCode = CameraLicenseType.encodeType(CameraLicenseType.AdvancedCamera);
                computerLicense.expiresAt = sub_start + sub_end;
            }
        }
        else {
            computerLicense = null;
        }
    }

    /**
     * Camera/computer counterpart of restoreDivePalLicenses: it clears the four keys, writes one
     * expiry per type (the last wins on duplicates), commits, then reloads.
     */
    public static void restoreComputerLicenses(List<CameraLicense> restoredLicenses) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.remove("com.galrelin.watershot.billing.restored_sdcc_cam");
        editor.remove("com.galrelin.watershot.billing.restored_sdcc_basic");
        editor.remove("com.galrelin.watershot.billing.restored_sdcc_adv");
        editor.remove("com.galrelin.watershot.billing.restored_sdcc_nx");
        
        for (CameraLicense license : restoredLicenses) {
            // Types outside these four, such as None, are not stored.
            switch (license.getType()) {
                case AdvancedCamera:
                    editor.putLong("com.galrelin.watershot.billing.restored_sdcc_cam", license.expiresAt);
                    break;
                case BasicComputer:
                    editor.putLong("com.galrelin.watershot.billing.restored_sdcc_basic", license.expiresAt);
                    break;
                case AdvancedComputer:
                    editor.putLong("com.galrelin.watershot.billing.restored_sdcc_adv", license.expiresAt);
                    break;
                case NitroxComputer:
                    editor.putLong("com.galrelin.watershot.billing.restored_sdcc_nx", license.expiresAt);
                    break;
            }
        }
        editor.commit();

        loadRestoredLicenses();
    }
    
    /**
     * Rebuilds both restored caches from SharedPreferences, keeping the highest tier whose saved
     * expiry is still in the future.
     */
    public static void loadRestoredLicenses() {

        long wallTime = System.currentTimeMillis();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 marks a missing key; it is never later than the current time, so an absent tier is
        // treated as expired.
        long advLicense = sp.getLong("com.galrelin.watershot.billing.restored_dp_adv", -1);
        long nxLicense = sp.getLong("com.galrelin.watershot.billing.restored_dp_nx", -1);
        long techLicense = sp.getLong("com.galrelin.watershot.billing.restored_dp_tech", -1);
        
        long camLicense = sp.getLong("com.galrelin.watershot.billing.restored_sdcc_cam", -1);
        long basicComputerLicense = sp.getLong("com.galrelin.watershot.billing.restored_sdcc_basic", -1);
        long advComputerLicense = sp.getLong("com.galrelin.watershot.billing.restored_sdcc_adv", -1);
        long nxComputerLicense = sp.getLong("com.galrelin.watershot.billing.restored_sdcc_nx", -1);
        
        // Checked from the highest tier down: 0 = Tech, 1 = Nitrox, 2 = Full
        for (int tier = 0; tier < 3; tier++) {
            
            long expiration = -1;
            
            switch (tier) {
                case 0:
                    expiration = techLicense;
                    break;
                case 1:
                    expiration = nxLicense;
                    break;
                case 2:
                    expiration = advLicense;
                    break;
            }

            // A missing or expired tier clears the cached license before the next tier is tried.
            if (expiration <= wallTime) {
                divePalRestoredLicense = null;
            }
            else if (expiration > wallTime) {
                divePalRestoredLicense = new DivePalLicense(true);
                if (tier == 0) {divePalRestoredLicense.tierCode = DivePalTier.encode(DivePalTier.Tech);}
                if (tier == 1) {divePalRestoredLicense.tierCode = DivePalTier.encode(DivePalTier.Nitrox);}
                if (tier == 2) {divePalRestoredLicense.tierCode = DivePalTier.encode(DivePalTier.Full);}
                divePalRestoredLicense.expiration = expiration;
            }

            // Break at the first live tier; for example, a restored Tech expiring tomorrow wins
            // over a Nitrox key expiring next year.
            if (divePalRestoredLicense != null) {
                break;
            }
        }

        // Checked from the highest tier down: 0 = Nitrox, 1 = Advanced, 2 = Basic computer, 3 = Advanced camera
        for (int tier = 0; tier < 4; tier++) {
            
            long expiration = -1;
            
            switch (tier) {
                case 0:
                    expiration = nxComputerLicense;
                    break;
                case 1:
                    expiration = advComputerLicense;
                    break;
                case 2:
                    expiration = basicComputerLicense;
                    break;
                case 3:
                    expiration = camLicense;
                    break;
            }

            // Same clearing rule as the DivePal loop: an expired or missing type resets the cache
            // before the next lower type is tried.
            if (expiration <= wallTime) {
                computerRestoredLicense = null;
            }
            else if (expiration > wallTime) {
                computerRestoredLicense = new CameraLicense(true);
                if (tier == 0) {computerRestoredLicense.typeCode = CameraLicenseType.encodeType(CameraLicenseType.NitroxComputer);}
                if (tier == 1) {computerRestoredLicense.typeCode = CameraLicenseType.encodeType(CameraLicenseType.AdvancedComputer);}
                if (tier == 2) {computerRestoredLicense.typeCode = CameraLicenseType.encodeType(CameraLicenseType.BasicComputer);}
                if (tier == 3) {computerRestoredLicense.typeCode = CameraLicenseType.encodeType(CameraLicenseType.AdvancedCamera);}
                computerRestoredLicense.expiresAt = expiration;
            }

            if (computerRestoredLicense != null) {
                break;
            }
        }

    }

    /**
     * Adapts this class to the billing library's provider interface; each method delegates to
     * billingClient, licenseStore or the tier queries above.
     */
    public static Billing.BillingProvider createBillingProvider() {
        return new Billing.BillingProvider() {
            @Override
            public boolean isTestMode() {
                return false;
            }

            @Override
            public ProductDetails getProductDetails(String id) {
                return billingClient.queryProductDetails(id);
            }

            @Override
            public void launchPurchase(String sku, String payload, int requestCode, Activity activity) {
                billingClient.startPurchaseFlow(sku, payload, requestCode, activity);
            }

            // Maps a product id to the tier query it stands for; the payload is not read. Ids not
            // listed, and null, report no license.
            @Override
            public boolean hasLicense(String productId, String payload) {
                
                if (productId != null && productId.equals("watershot_android_divepal_tech_572")) {
                    return hasDivePalTier(DivePalTier.Tech);
                }
                else if (productId != null && productId.equals("watershot_android_divepal_nitrox_480")) {
                    return hasDivePalTier(DivePalTier.Nitrox);
                }
                else if (productId != null && productId.equals("watershot_android_divepal_advanced_464")) {
                    return hasDivePalTier(DivePalTier.Full);
                }
                else if (productId != null && productId.equals("watershot_android_nitrox_dive_computer_815")) {
                    return hasComputerTier(CameraLicenseType.NitroxComputer);
                }
                else if (productId != null && productId.equals("watershot_android_air_dive_computer_814")) {
                    return hasComputerTier(CameraLicenseType.AdvancedComputer);
                }
                else if (productId != null && productId.equals("watershot_android_advanced_camera_812")) {
                    return hasComputerTier(CameraLicenseType.AdvancedCamera);
                }
                else {
                    return false;
                }
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                billingClient.handleActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void purchase(Purchase license, ResultCallback<BillingResult> resultCallback) {
                // The callback is stored before the purchase starts so purchaseListener can reach
                // it when the verdict comes back.
                pendingCallback = resultCallback;
                startPurchase(license);
            }

            @Override
            public Purchase findPurchase(String sku) {
                // Linear scan of every stored license; the first whose product id equals sku is
                // returned, and null if the store is empty or nothing matches.
                ArrayList<Purchase> list = licenseStore.getAllLicenses();

                if (list != null && list.size() > 0) {
                    for (Purchase x : list) {
                        if (x.getProductId().equals(sku)) {
                            return x;
                        }
                    }
                }

                return null;
            }

            @Override
            public long getDefaultExpiry() {
                return 0;
            }

            @Override
            public Purchase findLicense(String payload) {
                // Returns the first element of the store's array for this payload, or null when
                // the store has none.
                Purchase[]licenses = licenseStore.getLicenses(payload);
                
                if (licenses != null && licenses.length > 0) {
                    return licenses[0]; 
                }

                return null;
            }

            // Same id-to-tier mapping as hasLicense, returning the merged expiry, or 0 for unknown
            // or null ids.
            @Override
            public long getLicenseExpiry(String productId, String payload) {
                
                if (productId != null && productId.equals("watershot_android_divepal_tech_572")) {
                    return getDivePalTierExpiry(DivePalTier.Tech);
                }
                else if (productId != null && productId.equals("watershot_android_divepal_nitrox_480")) {
                    return getDivePalTierExpiry(DivePalTier.Nitrox);
                }
                else if (productId != null && productId.equals("watershot_android_divepal_advanced_464")) {
                    return getDivePalTierExpiry(DivePalTier.Full);
                }
                else if (productId != null && productId.equals("watershot_android_nitrox_dive_computer_815")) {
                    return getComputerTierExpiry(CameraLicenseType.NitroxComputer);
                }
                else if (productId != null && productId.equals("watershot_android_air_dive_computer_814")) {
                    return getComputerTierExpiry(CameraLicenseType.AdvancedComputer);
                }
                else if (productId != null && productId.equals("watershot_android_advanced_camera_812")) {
                    return getComputerTierExpiry(CameraLicenseType.AdvancedCamera);
                }
                else {
                    return 0;
                }
            }
        };
    }
    
    /**
     * Builds the LicenseInfo the billing library uses for DivePal upgrades.
     */
    public static LicenseInfo createDivePalUpgradeHandler() {
        
        return new LicenseInfo() {
            @Override
            public DivePalTier getCurrentDivePalTier() {
                
                // Checks run from the highest tier down, so the first match is the one reported;
                // each check may trigger lazy loading of the caches.
                if (hasDivePalTier(DivePalTier.Tech) || hasComputerTier(CameraLicenseType.AdvancedComputer)) {
                    return DivePalTier.Tech;
                }
                else if (hasDivePalTier(DivePalTier.Nitrox) || hasComputerTier(CameraLicenseType.AdvancedComputer)) {
                    return DivePalTier.Nitrox;
                }
                else if (hasDivePalTier(DivePalTier.Full) || hasComputerTier(CameraLicenseType.AdvancedComputer)) {
                    return DivePalTier.Full;
                }
                
                // When no check matches, the result is Basic rather than None.
                return DivePalTier.Basic;
            }
    
            @Override
            public Intent createDivePalUpgradeIntent(Context context, DivePalTier upgradeToLicense) {
                
                // Whatever tier is requested, this returns the computer cart intent with
                // AdvancedComputer as the starting point, which carries all three product ids plus
                // the advanced and nitrox computer payloads.
                return createComputerUpgradeHandler().createComputerUpgradeIntent(context,  CameraLicenseType.AdvancedComputer);
            }
        };
    }

    /**
     * Builds the PurchaseItem that reports the current computer tier and creates the cart intent.
     */
    public static PurchaseItem createComputerUpgradeHandler() {
        return new PurchaseItem () {
            @Override
            public CameraLicenseType getCurrentComputerTier() {
                
                // Highest type first. BasicComputer is never returned: a BasicComputer-only
                // license fails the first two checks, passes the AdvancedCamera one, and is
                // reported as AdvancedCamera.
                if (hasComputerTier(CameraLicenseType.NitroxComputer)) {
                    return CameraLicenseType.NitroxComputer;
                }
                else if (hasComputerTier(CameraLicenseType.AdvancedComputer)) {
                    return CameraLicenseType.AdvancedComputer;
                }
                else if (hasComputerTier(CameraLicenseType.AdvancedCamera)) {
                    return CameraLicenseType.AdvancedCamera;
                }
                
                return CameraLicenseType.None;
            }
    
            @Override
            public Intent createComputerUpgradeIntent(Context context, CameraLicenseType upgradeFromLicense) {
                
                // Every product id is always added; payload extras are added only for products at
                // or above the starting type.
                Intent cartchain = new Intent (context, PurchaseLicenseActivity.class);

                cartchain.putExtra("com.galrelin.common.billing.activities.PRODUCT_ID_ADV_CAMERA_LICENSE", "watershot_android_advanced_camera_812");
                // Trace: AdvancedCamera adds all three payloads, AdvancedComputer adds the
                // computer and nitrox ones, NitroxComputer adds only the nitrox one, and None or
                // BasicComputer adds none.
                if (upgradeFromLicense == CameraLicenseType.AdvancedCamera) {
                    cartchain.putExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_ADV_CAMERA_LICENSE", "cam_license");
                }

                cartchain.putExtra("com.galrelin.common.billing.activities.PRODUCT_ID_ADV_COMPUTER_LICENSE", "watershot_android_air_dive_computer_814");
                if (upgradeFromLicense == CameraLicenseType.AdvancedCamera || upgradeFromLicense == CameraLicenseType.AdvancedComputer) {
                    cartchain.putExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_ADV_COMPUTER_LICENSE", "air_dc_license");
                }

                cartchain.putExtra("com.galrelin.common.billing.activities.PRODUCT_ID_NITROX_COMPUTER_LICENSE", "watershot_android_nitrox_dive_computer_815");
                if (upgradeFromLicense == CameraLicenseType.AdvancedCamera || upgradeFromLicense == CameraLicenseType.AdvancedComputer || upgradeFromLicense == CameraLicenseType.NitroxComputer) {
                    cartchain.putExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_NITROX_COMPUTER_LICENSE", "nx_dc_license");
                }

                // Cart display options: the DivePal cart logo and no beta warning.
                cartchain.putExtra("com.galrelin.common.billing.activities.PRODUCT_LOGO_RESOURCE_ID", R.drawable.ic_divepal_cart);
                cartchain.putExtra("com.galrelin.common.billing.activities.SHOW_BETA_WARNING", false);
                return cartchain;
            }
        };
    }

}
