/*
 * Encrypts the body of the event report request with the media's request key (see CryptoStrategy).
 */
package com.tapsdk.tapad.group.http;

import com.tapsdk.tapad.group.utils.CryptoStrategy;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class DirichletEventEncryptionInterceptor implements Interceptor {
    private final CryptoStrategy cryptoStrategy;

    public DirichletEventEncryptionInterceptor(CryptoStrategy cryptoStrategy) {
        this.cryptoStrategy = cryptoStrategy;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(cryptoStrategy.encryptRequest(chain.request()));
    }
}
