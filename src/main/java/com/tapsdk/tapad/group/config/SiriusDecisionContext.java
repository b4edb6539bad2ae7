/*
 * Wraps a RequestContext, meaning an experiment engine plus request parameters, in an immutable
 * value with two extra flags: request-scoped isolation and protocol validity. Factories build it
 * from a JSON string, a parameter map or an SDK parameter message. The consume methods read a
 * typed parameter, return the fallback when the value is absent or unparsable, and report an
 * exposure through the engine only when a value is actually used. merge and the with* methods
 * return new instances.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.ExperimentEngine;
import com.tapsdk.tapad.Decision;
import com.tapsdk.tapad.ParamResolver;
import com.tapsdk.tapad.group.entities.SdkCommon;
import com.tapsdk.tapad.RequestParams;
import com.tapsdk.tapad.RequestContext;

import java.util.List;
import java.util.Map;

public final class SiriusDecisionContext {
    public static final String TELEMETRY_VIDS = "vids";
    private static final String ORIGIN_CONTEXT_MARKER = "__sirius_origin_context_bound";
    /**
     * Shared instance over RequestContext.EMPTY with isolation off and protocol validity on;
     * empty() returns it.
     */
    private static final SiriusDecisionContext EMPTY = new SiriusDecisionContext(RequestContext.EMPTY);

    private final RequestContext delegate;
    private final boolean requestScopedIsolation;
    /**
     * False when parameter resolution failed or a merge involved an invalid side; isValid needs
     * this and the delegate's own valid flag.
     */
    private final boolean protocolValid;

    /**
     * Returns true only if the map held the marker mapped to Boolean.TRUE, and removes it in any
     * case. A map stamped once by addOriginTelemetryFields answers true on the first call and
     * false after that; a null map gives false.
     */
    public static boolean consumeOriginContextMarker(Map<String, Object> extras) {
        return extras != null && Boolean.TRUE.equals(extras.remove(ORIGIN_CONTEXT_MARKER));
    }

    /**
     * Protocol validity is taken as true here, while the map-based factories take it from the
     * resolver's result.
     */
    public static SiriusDecisionContext fromJson(String ewt) {
        return new SiriusDecisionContext(RequestContext.of(ExperimentEngine.parse(ewt), RequestParams.EMPTY));
    }

    public static SiriusDecisionContext fromParams(Map<String, String> mutableSnapshot) {
        // The resolution's valid flag becomes protocolValid, and isolation starts off.
        ParamResolver.ParamResolution res = ParamResolver.resolve(mutableSnapshot, "mediation", null);
        return new SiriusDecisionContext(res.context, false, res.valid);
    }

    public static SiriusDecisionContext fromSdkParam(SdkCommon.SdkParam sdkParam) {
        Map<String, String> params = sdkParam == null ? null : sdkParam.getParamsMap();
        ParamResolver.ParamResolution res = ParamResolver.resolve(params, "mediation", null);
        return new SiriusDecisionContext(res.context, false, res.valid);
    }

    public void addOriginTelemetryFields(Map<String, Object> target) {
        ExperimentEngine engine = delegate.engine;
        if (target == null) return;
        // The marker is written before the engine's fields; a null target is ignored entirely.
        target.put(ORIGIN_CONTEXT_MARKER, Boolean.TRUE);
        engine.addTelemetryFields(target);
    }

    public void addTelemetryFields(Map<String, Object> target) {
        delegate.engine.addTelemetryFields(target);
    }

    public ExperimentEngine asSharedContext() {
        return delegate.engine;
    }

    public int consumeInt(String key, int fallback, String eventName, ExperimentEngine.ExposureListener listener) {
        String raw = null;
        RequestContext context = delegate;
        // A value is read only when the delegate is valid, the key is non-null and the parameters
        // are marked available; protocolValid is not consulted here.
        if (context.valid && key != null) {
            RequestParams params = context.parameters;
            raw = params.available ? params.values.get(key) : null;
        }
        if (raw != null) {
            try {
                // Trimming lets " 42 " yield 42. "4x" or an out-of-range number throws, the catch
                // falls through, and the fallback is returned without an exposure.
                int value = Integer.parseInt(raw.trim());
                context.engine.reportExposure(key, eventName, listener);
                return value;
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    public boolean consumeBoolean(String key, boolean fallback, String eventName, ExperimentEngine.ExposureListener listener) {
        return delegate.consume(key, fallback, eventName, listener);
    }

    public long consumeLong(String key, long fallback, String eventName, ExperimentEngine.ExposureListener listener) {
        String raw = null;
        RequestContext context = delegate;
        if (context.valid && key != null) {
            RequestParams params = context.parameters;
            raw = params.available ? params.values.get(key) : null;
        }
        if (raw != null) {
            try {
                // Same flow as consumeInt with long range; "3000000000" parses here but would fall
                // back in consumeInt.
                long value = Long.parseLong(raw.trim());
                context.engine.reportExposure(key, eventName, listener);
                return value;
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    public String consumeString(String key, String fallback, String eventName, ExperimentEngine.ExposureListener listener) {
        RequestContext context = delegate;
        if (context.valid && key != null) {
            RequestParams params = context.parameters;
            // No parsing is needed, so any present value, including an empty string, is returned
            // and reported.
            String value = params.available ? params.values.get(key) : null;
            if (value != null) {
                context.engine.reportExposure(key, eventName, listener);
                return value;
            }
        }
        return fallback;
    }

    public List<Decision> getDecisions() {
        return delegate.engine.decisions;
    }

    public boolean isEmpty() {
        return delegate.engine.decisions.isEmpty();
    }

    public boolean isRequestScoped() {
        if (requestScopedIsolation) {
            return true;
        }
        // The context also counts as request-scoped when any engine decision has the key
        // "request_id".
        for (Decision decision : delegate.engine.decisions) {
            if (decision.key.equals("request_id")) {
                return true;
            }
        }
        return false;
    }

    public boolean isValid() {
        return protocolValid && delegate.valid;
    }

    public SiriusDecisionContext merge(SiriusDecisionContext other) {
        if (other == null) {
            return this;
        }
        // If either side failed protocol validation, the result drops both engines and both sets
        // of parameters. It keeps isolation if either side had it and is marked invalid.
        if (!protocolValid || !other.protocolValid) {
            return new SiriusDecisionContext(RequestContext.EMPTY,
                    requestScopedIsolation || other.requestScopedIsolation,
                    false);
        }
        // The engines are merged, but only the other context's parameters are kept; this context's
        // parameters are discarded.
        RequestContext merged = RequestContext.of(delegate.engine.merge(other.delegate.engine), other.delegate.parameters);
        return new SiriusDecisionContext(merged,
                requestScopedIsolation || other.requestScopedIsolation,
                true);
    }

    public boolean reportExposure(String expName, String strategyId, ExperimentEngine.ExposureListener listener) {
        return delegate.engine.reportExposure(expName, strategyId, listener);
    }

    public SiriusDecisionContext withoutRequestParameters() {
        return new SiriusDecisionContext(RequestContext.of(delegate.engine, RequestParams.EMPTY), requestScopedIsolation, protocolValid);
    }

    private SiriusDecisionContext(RequestContext context) {
        this(context, false, true);
    }

    private SiriusDecisionContext(RequestContext context, boolean requestScopedIsolation) {
        this(context, requestScopedIsolation, true);
    }

    private SiriusDecisionContext(RequestContext context, boolean requestScopedIsolation, boolean protocolValid) {
        // A null context becomes RequestContext.empty(), so delegate is never null.
        this.delegate = context == null ? RequestContext.empty() : context;
        this.requestScopedIsolation = requestScopedIsolation;
        this.protocolValid = protocolValid;
    }

    public static SiriusDecisionContext empty() {
        return EMPTY;
    }

    public static SiriusDecisionContext fromRequestContext(RequestContext context) {
        return new SiriusDecisionContext(context);
    }

    public RequestContext asRequestContext() {
        return delegate;
    }

    public SiriusDecisionContext withRequestScopedIsolation() {
        return requestScopedIsolation ? this : new SiriusDecisionContext(delegate, true, protocolValid);
    }
}
