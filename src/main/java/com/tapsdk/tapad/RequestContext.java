/*
 * An experiment engine with the parameters of one request. EMPTY is not valid: nothing is read or
 * reported through it.
 */
package com.tapsdk.tapad;

public final class RequestContext {
    public static final RequestContext EMPTY = new RequestContext(ExperimentEngine.defaultEngine(), RequestParams.EMPTY, false);

    public final ExperimentEngine engine;
    public final RequestParams parameters;
    public final boolean valid;

    private RequestContext(ExperimentEngine engine, RequestParams parameters, boolean valid) {
        this.engine = engine;
        this.parameters = parameters;
        this.valid = valid;
    }

    public static RequestContext of(ExperimentEngine engine, RequestParams parameters) {
        return new RequestContext(engine == null ? ExperimentEngine.defaultEngine() : engine,
                parameters == null ? RequestParams.EMPTY : parameters, true);
    }

    public static RequestContext empty() {
        return EMPTY;
    }

    /**
     * Reads "true" or "false" (any case, trimmed) and reports the exposure; anything else gives the
     * fallback without an exposure.
     */
    public boolean consume(String key, boolean fallback, String eventName, ExperimentEngine.ExposureListener listener) {
        String raw = valid && key != null && parameters.available ? parameters.values.get(key) : null;
        if (raw == null) {
            return fallback;
        }
        String value = raw.trim();
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            return fallback;
        }
        engine.reportExposure(key, eventName, listener);
        return Boolean.parseBoolean(value);
    }
}
