/*
 * Encrypts the body of the space config request with the media's request key, as MediaConfigEncryptionInterceptor does.
 */
package com.tapsdk.tapad.group.http;

import com.tapsdk.tapad.group.utils.CryptoStrategy;

public class SpaceConfigEncryptionInterceptor extends MediaConfigEncryptionInterceptor {
    public SpaceConfigEncryptionInterceptor(CryptoStrategy cryptoStrategy) {
        super(cryptoStrategy);
    }
}
