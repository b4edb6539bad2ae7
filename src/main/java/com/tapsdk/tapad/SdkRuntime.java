/*
 * SDK-wide experiment state for TapADN loads: the shared engine (the mediation layer's device
 * decisions) and the context attached to each request id. Attaching is refused while experiments
 * are switched off (setting "sirius_enabled") or without a request id.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.group.config.MediationDynamicParamManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SdkRuntime {
    private static final SdkRuntime INSTANCE = new SdkRuntime();
    private static final int MAX_CONTEXTS = 64;
    private static final SettingsStore.Key<Boolean> ENABLED = SettingsStore.bool("sirius_enabled", true);

    public final Experiments experiments = new Experiments();
    private final LinkedHashMap<String, RequestContext> contexts = new LinkedHashMap<String, RequestContext>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, RequestContext> eldest) {
            return size() > MAX_CONTEXTS;
        }
    };

    public static final class Experiments {
        public volatile ExperimentEngine engine = ExperimentEngine.defaultEngine();
    }

    /** Refreshes the shared engine from the current device decisions. */
    public static SdkRuntime get() {
        INSTANCE.experiments.engine = MediationDynamicParamManager.getInstance().getDeviceDecisionContext().asSharedContext();
        return INSTANCE;
    }

    public boolean isEnabled() {
        return SettingsStore.get().get(ENABLED);
    }

    public boolean attachParams(String requestId, Map<String, String> params, List<String> trackIds,
                                long mediaId, ExperimentEngine engine, boolean enabled) {
        if (!enabled || requestId == null || requestId.isEmpty()) {
            return false;
        }
        synchronized (contexts) {
            contexts.put(requestId, RequestContext.of(engine, new RequestParams(params)));
        }
        return true;
    }

    public RequestContext requestContext(String requestId) {
        synchronized (contexts) {
            RequestContext context = requestId == null ? null : contexts.get(requestId);
            return context != null ? context : RequestContext.EMPTY;
        }
    }

    public static String eventKey(String requestId) {
        return "sirius:" + requestId;
    }
}
