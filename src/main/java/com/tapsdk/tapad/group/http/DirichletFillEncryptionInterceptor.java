/*
 * Encrypts the body of the fill report request with the media's request key, as MediaConfigEncryptionInterceptor does.
 */
package com.tapsdk.tapad.group.http;

import com.tapsdk.tapad.group.utils.CryptoStrategy;

public class DirichletFillEncryptionInterceptor extends MediaConfigEncryptionInterceptor {
    public DirichletFillEncryptionInterceptor(CryptoStrategy cryptoStrategy) {
        super(cryptoStrategy);
    }
}
