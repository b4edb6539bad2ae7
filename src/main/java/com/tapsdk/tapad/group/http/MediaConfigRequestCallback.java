/*
 * Parses the response of the media config or Lua script request (both sent to the config host
 * through the media client) and hands the result to the matching listener. Transport errors,
 * non-2xx statuses and unparsable bodies all go to onFail.
 */
package com.tapsdk.tapad.group.http;

import com.tapsdk.tapad.group.entities.DirichletSdk;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Each constructor sets the other listener to null, so one instance serves one kind of response.
 * Both onResponse and fail check the Lua listener first. If a null listener is passed, results are
 * dropped with no call.
 */
public class MediaConfigRequestCallback implements Callback {

    public interface MediaConfigListener {
        void onSuccess(DirichletSdk.MediaConfigResponse mediaConfigResponse);

        void onFail(Exception ex, int errCode, String errMsg);
    }

    public interface LuaConfigListener {
        void onSuccess(DirichletSdk.LuaScriptResponse luaScriptResponse);

        void onFail(Exception ex, int status, String errorMsg);
    }

    private final MediaConfigListener mediaConfigListener;
    private final LuaConfigListener luaConfigListener;

    public MediaConfigRequestCallback(MediaConfigListener listener) {
        this.mediaConfigListener = listener;
        this.luaConfigListener = null;
    }

    public MediaConfigRequestCallback(LuaConfigListener listener) {
        this.mediaConfigListener = null;
        this.luaConfigListener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A transport failure has no HTTP status, so -1 stands in as the code; the message may be
        // null.
        fail(e, -1, e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (!response.isSuccessful()) {
                fail(new IOException("HTTP " + response.code() + " " + response.message()),
                        response.code(), response.message());
                return;
            }
            ResponseBody body = response.body();
            // A missing body is read as zero bytes, so a 2xx reply without a body reaches
            // parseFrom and does not fail here.
            byte[] bytes = body == null ? new byte[0] : body.bytes();
            if (luaConfigListener != null) {
                luaConfigListener.onSuccess(DirichletSdk.LuaScriptResponse.parseFrom(bytes));
            } else if (mediaConfigListener != null) {
                mediaConfigListener.onSuccess(DirichletSdk.MediaConfigResponse.parseFrom(bytes));
            }
        } catch (IOException e) {
            fail(e, response.code(), e.getMessage());
        } finally {
            // The response is closed on every path, including the early return after a non-2xx
            // status, so the connection is released.
            response.close();
        }
    }

    /**
     * Failures go to the listener that is set, with the same precedence as onResponse.
     */
    private void fail(Exception e, int code, String msg) {
        if (luaConfigListener != null) {
            luaConfigListener.onFail(e, code, msg);
        } else if (mediaConfigListener != null) {
            mediaConfigListener.onFail(e, code, msg);
        }
    }
}
