/*
 * Application startup wiring: it gives the server comms object its context, runs the base
 * initialisation, then fills static hooks in the licensing, billing, dive log and mapping
 * libraries with handlers from this app. After that it opens the working set and map database,
 * initialises the depth simulator and starts the SdccDiveManager service. When purchases are
 * flagged as restored, it syncs billing and runs a two-request license fetch through one shared
 * callback. The syncPhase field routes each reply: DivePal licenses come from the first reply and
 * camera licenses from the second. A login listener clears or stores credentials as logins
 * complete.
 */
package com.galrelin.watershot;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.galrelin.common.licensing.DeviceIds;
import com.galrelin.common.licensing.LicenseChecks;
import com.galrelin.common.licensing.LoginResult;
import com.galrelin.common.licensing.camera.CameraLicense;
import com.galrelin.common.licensing.divepal.DivePalLicense;
import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.billing.config.BillingConfig;
import com.galrelin.common.bluebuddyapp.BlueBuddyApplication;
import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.camera.PurchaseHolder;
import com.galrelin.common.camera.util.CrashHandler;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.mapping.DiveMapServiceHolder;
import com.galrelin.common.mapping.comm.MapService;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.login.LoginListener;
import com.galrelin.common.sdc.archive.WorkingSetManager;
import com.galrelin.common.sdc.simulation.SdccDiveManager;
import com.galrelin.common.sdc.simulation.SensorDepthSimulator;
import com.galrelin.watershot.licensing.LicenseManager;

import java.util.ArrayList;
import java.util.List;

public class WatershotApplication extends BlueBuddyApplication
{
    @Override
    public void onCreate()
    {
        // create the server comms instance before super.onCreate()
        WatershotServerComms.getInstance().setContext(this);

        super.onCreate();

        CrashHandler.install(this, WatershotActivity.class);

        DiveLogExtensions.activityHandler = WatershotMenuHandler.getInstance();
        DiveLogExtensions.divePalUpgradeHandler = LicenseManager.createDivePalUpgradeHandler();
        PurchaseHolder.purchase = LicenseManager.createComputerUpgradeHandler();

        // Billing configuration is initialised from a fixed array of string fragments before
        // LicenseManager.init runs.
        BillingConfig.init(new String[]{ "QKJBIjAN", "9cmrhkiG", "wg8FCREF", "|SX>>O9@", "oZ@=@eLB", "\\CL=ii8t",
            "#OojzMy3", "lx)[4wJ@", "~|9=DqGJ", "INb;HNb7", "9Gduv5f0", "{bMp1tUm", "${mM7VVB", "&3oEKBXR",
            "IxVvR.x@", "DEBO4Iwx", "/tgs7IRr", "!QN5)U5x", "6'T>vfTx", "0bBg//8g", ">d3E7P6m", "mJcTQ0pJ",
            "LjmzhmJX", "xus=Vq:A", "5j;X`8Tc", "Fe pezRq", "W}Hioplz", "KPFolxX2", "#B[{PyXz",
            "JnxHWHdg", "m]9gnG7Z", "S!e{o`8Q", "O$bCfiNj", "i%k?Q@JB", "p;8+KeC4", ":\"Jz7CES",
            "k\"MFKV5Q", "'xjlfs5g", "&Wilw0nA", "zqrVZQ@f", "LkjsOQ4J", "zu|/Qgbd", "N):@KmeV",
            ",;k3vF42", "t>IKLtmc", "z!^qT,*m", "#vu3aIcI", "',xeCCyj", "o]V==SBA" });

        LicenseManager.init(this);
        WatershotServerComms.getInstance().addLoginListener(loginListener2);
        PurchaseLicenseActivity.webService = WatershotServerComms.getInstance();
        PurchaseLicenseActivity.licenseHandler = LicenseManager.createBillingProvider();
        // The chained assignment makes billingProvider, resultHandler and
        // PurchaseLicenseActivity.licenseHandler all refer to the same billing provider object.
        DiveLogExtensions.billingProvider = DiveLogExtensions.resultHandler = PurchaseLicenseActivity.licenseHandler;
        // Overwrites the handler assigned earlier in this method with one created after
        // LicenseManager.init(this) has run.
        PurchaseHolder.purchase = LicenseManager.createComputerUpgradeHandler();

        // The cast requires the comms instance to implement MapService; otherwise it throws
        // ClassCastException at startup.
        MapService mapService = (MapService) WatershotServerComms.getInstance();
        DiveMapServiceHolder.webService = mapService;

        // initialize working set
        WorkingSetManager.getInstance().open(this);

        // open map database
        DiveMapManager.getInstance().open(this);

        // initialize sensor depth simulator
        SensorDepthSimulator.getInstance().init(this);

    	// start bluebuddy manager service
        startService(new Intent(this, SdccDiveManager.class));

        // The flag is reset after the fetch is started, so a restore triggers one sync and one
        // license fetch per flag setting.
        if (CameraPrefs.isPurchasesRestored(this))
        {
        	LicenseManager.billingClient.syncBilling();
        	fetchDiveList();
        	CameraPrefs.resetPurchasesRestored(this);
        }

        // simulated computer is not available at startup
        PreferenceManager.getDefaultSharedPreferences(this).edit()
        	.putBoolean("simulation_computer_avail", false)
        	.apply();
    }

    /**
     * 0 while the first license request is pending and 1 after its reply arrives. Both requests
     * share one callback object, so this value alone decides how a reply is read.
     */
    private int syncPhase;

    private ResultCallback<List<LoginResult>> diveListCallback = new ResultCallback<List<LoginResult>>()
    {
        @Override
        public void onResult(List<LoginResult> results)
        {
            // The phase switches to 1 before the second request is sent, so that reply reaches the
            // camera branch. The second request goes out even when the first list is empty.
            // Example: 2 results in phase 0 restore 2 DivePal licenses, then the SDCC request
            // follows.
            if (syncPhase == 0)
            {
                syncPhase = 1;
                WatershotServerComms.getInstance().requestNotLoggedInSdccLicenses(DeviceIds.getDeviceId(WatershotApplication.this), diveListCallback);
                if (results.size() > 0) {
                    List<DivePalLicense> divePals = new ArrayList<DivePalLicense>();
                    for (LoginResult result : results) {
                        divePals.add(new DivePalLicense(result));
                    }
                    LicenseManager.restoreDivePalLicenses(divePals);
                }
            }
            else if (results.size() > 0) {
                List<CameraLicense> cameras = new ArrayList<CameraLicense>();
                for (LoginResult result : results) {
                    cameras.add(new CameraLicense(result));
                }
                LicenseManager.restoreComputerLicenses(cameras);
            }
        }

        // Errors are dropped, so a failed first request never issues the second one.
        @Override
        public void onError(String message) {
        }
    };

    /**
     * Resets the phase to 0 and starts the two-request chain. Calling it again during a fetch
     * restarts the routing from the first branch.
     */
    public void fetchDiveList()
    {
        if (WatershotServerComms.getInstance() != null)
        {
        	syncPhase = 0;
        	WatershotServerComms.getInstance().requestNotLoggedInLicenses(DeviceIds.getDeviceId(this), diveListCallback);
        }
    }

    /**
     * Registered with the comms object in onCreate.
     */
    private LoginListener loginListener2 = new LoginListener()
    {
        @Override
        public void onLoggedIn(LoginResult loginResult)
        {
            // A login the server reports as invalid also removes any stored login.
            if (!loginResult.valid)
                LicenseChecks.clearLogin(WatershotApplication.this);
        }

        @Override
        public void saveCredentials(String username, String hashedPassword)
        {
            // The cast is needed because getUserId is called on the WatershotServerComms type; the
            // session token is read at the moment credentials are saved.
            LicenseChecks.storeLogin(WatershotApplication.this, username, hashedPassword,
                    WatershotServerComms.getInstance().getSessionToken(), ((WatershotServerComms) WatershotServerComms.getInstance()).getUserId());
        }
    };
}
