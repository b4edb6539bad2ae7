/*
 * Encrypts the body of the event report request with the media's request key, as MediaConfigEncryptionInterceptor does.
 */
package com.tapsdk.tapad.group.http;

import com.tapsdk.tapad.group.utils.CryptoStrategy;

public class DirichletEventEncryptionInterceptor extends MediaConfigEncryptionInterceptor {
    public DirichletEventEncryptionInterceptor(CryptoStrategy cryptoStrategy) {
        super(cryptoStrategy);
    }
}
