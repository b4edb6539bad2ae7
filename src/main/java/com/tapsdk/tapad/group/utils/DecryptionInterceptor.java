/*
 * Decrypts response bodies sent with the "tap_cryptor" content encoding; other responses (for
 * example plain error pages) pass through unchanged.
 */
package com.tapsdk.tapad.group.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Responses are decrypted only when their Content-Encoding is exactly "tap_cryptor"; all other
 * responses, including bodyless ones, are returned as they arrived.
 */
public class DecryptionInterceptor implements Interceptor {
    private final CryptoStrategy cryptoStrategy;

    public DecryptionInterceptor(CryptoStrategy cryptoStrategy) {
        this.cryptoStrategy = cryptoStrategy;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        if (body == null || !CryptoStrategy.CONTENT_ENCODING.equals(response.header("Content-Encoding"))) {
            return response;
        }
        byte[] plain;
        try {
            // bytes() reads the whole body into memory, and a short body or a failed GCM tag check
            // becomes an IOException from decrypt; finally closes the original body either way.
            plain = cryptoStrategy.decrypt(body.bytes());
        } finally {
            body.close();
        }
        // The encoding and length headers describe the encrypted bytes, so they are dropped; the
        // plaintext body keeps the original content type.
        return response.newBuilder()
                .removeHeader("Content-Encoding")
                .removeHeader("Content-Length")
                .body(ResponseBody.create(body.contentType(), plain))
                .build();
    }
}
