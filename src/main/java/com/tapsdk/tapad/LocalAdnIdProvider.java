/*
 * The adn device id the mediation layer last received from its config server.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.group.http.infos.DeviceInfo;

public final class LocalAdnIdProvider {
    public static final LocalAdnIdProvider INSTANCE = new LocalAdnIdProvider();

    public String getAdnId() {
        return new DeviceInfo().getAdnDid();
    }
}
