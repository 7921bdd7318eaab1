/*
 * Reports the platform name and the advertising ID, which is read through the Play services
 * AdvertisingIdClient using the activity that Util holds.
 */
package com.bradero.ghsdk;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class Platform {
    public static String getAdId() {
        String adId = "";

        Activity activity = Util.getMainActivity();
        if (activity != null) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                adId = adInfo.getId();
            } catch (Exception e) {
                Logger.error("platform", e);
            }
        }

        return adId;
    }

    public static String getPlatform() {
        return "ANDROID";
    }
}
