/*
 * Parses the response of the space config request and hands it to the listener. Transport
 * errors, non-2xx statuses and unparsable bodies all go to onFail.
 */
package com.tapsdk.tapad.group.http;

import com.tapsdk.tapad.group.entities.DirichletSdk;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Failures carry only the exception. For non-2xx replies the status is found only in the message
 * of the IOException built here, for example "HTTP 503 Service Unavailable".
 */
public class SpaceConfigRequestCallback implements Callback {

    public interface SpaceConfigListener {
        void onSuccess(DirichletSdk.SpaceConfigResponse spaceConfigResponse);

        void onFail(Exception ex);
    }

    private final SpaceConfigListener listener;

    public SpaceConfigRequestCallback(SpaceConfigListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (listener != null) {
            listener.onFail(e);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // With no listener the body is never read, but the response is still closed so its
        // connection is released.
        if (listener == null) {
            response.close();
            return;
        }
        try {
            if (!response.isSuccessful()) {
                listener.onFail(new IOException("HTTP " + response.code() + " " + response.message()));
                return;
            }
            ResponseBody body = response.body();
            // A missing body is passed to parseFrom as an empty array. Errors from reading or
            // parsing fall to the IOException catch below.
            listener.onSuccess(DirichletSdk.SpaceConfigResponse.parseFrom(body == null ? new byte[0] : body.bytes()));
        } catch (IOException e) {
            listener.onFail(e);
        } finally {
            // This runs after every path, the non-2xx return included.
            response.close();
        }
    }
}
