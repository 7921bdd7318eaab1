/*
 * Stand-in for the advertising-id client of Google Play services, which only answers on a device
 * with Google's Play services app. Compiled with the main code for Platform and left out of the
 * packaged jar; the game's build brings the real client.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {
    // The device's advertising id, made once per process
    private static final String _adId = UUID.randomUUID().toString();

    /**
     * Blocks on a real device, so it refuses to run on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        return new Info(_adId);
    }

    public static final class Info {
        private final String _id;

        Info(String id) {
            _id = id;
        }

        public String getId() {
            return _id;
        }
    }
}
