/*
 * The body cipher of the SDK's config and report requests ("tap_cryptor" content encoding).
 * The AES-256 key is the SHA-256 of the key text (one half of the media key); each message is
 * AES/GCM/NoPadding with a fresh random 12-byte IV, sent as IV followed by ciphertext and tag.
 * Encrypted requests carry the media id, key version and cipher version as headers so that the
 * server can pick the media's key.
 */
package com.tapsdk.tapad.group.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

public class CryptoStrategy {
    public static final String CONTENT_ENCODING = "tap_cryptor";
    public static final String HEADER_MEDIA_ID = "X-Media-Id";
    public static final String HEADER_KEY_VERSION = "X-Key-Version";
    public static final String HEADER_CRYPT_VERSION = "X-Crypt-Version";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final long mediaId;
    private final SecretKeySpec key;
    private final String keyVersion;
    private final String cryptVersion;

    public CryptoStrategy(long mediaId, String key, String keyVersion, String cryptVersion) {
        this.mediaId = mediaId;
        this.keyVersion = keyVersion;
        this.cryptVersion = cryptVersion;
        try {
            this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(byte[] plain) throws IOException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IOException("encrypt failed", e);
        }
    }

    public byte[] decrypt(byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IOException("decrypt failed", e);
        }
    }

    /**
     * Returns the request with its body encrypted and the key headers added.
     */
    public Request encryptRequest(Request request) throws IOException {
        RequestBody body = request.body();
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        MediaType type = body.contentType();
        return request.newBuilder()
                .header(HEADER_MEDIA_ID, String.valueOf(mediaId))
                .header(HEADER_KEY_VERSION, keyVersion)
                .header(HEADER_CRYPT_VERSION, cryptVersion)
                .method(request.method(), RequestBody.create(type, encrypt(buffer.readByteArray())))
                .build();
    }
}
