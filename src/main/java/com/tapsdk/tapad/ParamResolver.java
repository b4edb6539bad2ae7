/*
 * Turns a dynamic-parameter map into a request context: the reserved key "ewt" carries the
 * experiment decisions (see ExperimentEngine), every other entry is a request parameter. A
 * malformed "ewt" makes the resolution invalid; a map without one uses the fallback engine.
 */
package com.tapsdk.tapad;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ParamResolver {
    public static final String KEY_EXPERIMENTS = "ewt";

    private ParamResolver() {
    }

    public static final class ParamResolution {
        public final RequestContext context;
        public final boolean valid;

        ParamResolution(RequestContext context, boolean valid) {
            this.context = context;
            this.valid = valid;
        }
    }

    /** scope names the parameter consumer ("mediation"); a null map resolves to the empty context. */
    public static ParamResolution resolve(Map<String, String> params, String scope, ExperimentEngine fallback) {
        if (params == null) {
            return new ParamResolution(RequestContext.EMPTY, true);
        }
        LinkedHashMap<String, String> values = new LinkedHashMap<>(params);
        String ewt = values.remove(KEY_EXPERIMENTS);
        ExperimentEngine engine = fallback != null ? fallback : ExperimentEngine.defaultEngine();
        if (ewt != null) {
            try {
                engine = ExperimentEngine.parseStrict(ewt);
            } catch (JSONException e) {
                return new ParamResolution(RequestContext.EMPTY, false);
            }
        }
        return new ParamResolution(RequestContext.of(engine, new RequestParams(values)), true);
    }
}
