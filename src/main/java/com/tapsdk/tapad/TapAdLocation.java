/*
 * A location the app supplies in place of the device's own.
 */
package com.tapsdk.tapad;

public final class TapAdLocation {
    public final double latitude;
    public final double longitude;

    public TapAdLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
