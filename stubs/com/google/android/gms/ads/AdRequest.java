// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no real ads, no network.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** One request for an ad, with the devices that are to get test ads. */
public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}
