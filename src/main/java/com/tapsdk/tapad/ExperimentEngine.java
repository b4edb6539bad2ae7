/*
 * The experiment decisions in force, kept sorted by key. The experiment string ("ewt") is a JSON
 * array of {"key": ..., "vid": ...} objects; vids joins the variants with commas and is what the
 * telemetry and the ad module receive. Exposures are reported through the given listener.
 */
package com.tapsdk.tapad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ExperimentEngine {
    public static final Comparator<Decision> COMPARATOR = new Comparator<Decision>() {
        @Override
        public int compare(Decision a, Decision b) {
            return a.key.compareTo(b.key);
        }
    };
    private static final ExperimentEngine DEFAULT = new ExperimentEngine(Collections.<Decision>emptyList());

    public final List<Decision> decisions;
    public final String vids;

    public interface ExposureListener {
        void onExposure(String key, String eventName, String vids);
    }

    private ExperimentEngine(List<Decision> decisions) {
        ArrayList<Decision> sorted = new ArrayList<>(decisions);
        Collections.sort(sorted, COMPARATOR);
        this.decisions = Collections.unmodifiableList(sorted);
        StringBuilder builder = new StringBuilder();
        for (Decision decision : sorted) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(decision.vid);
        }
        this.vids = builder.toString();
    }

    public static ExperimentEngine defaultEngine() {
        return DEFAULT;
    }

    /** Blank input gives the default engine; malformed JSON throws JSONException. */
    static ExperimentEngine parseStrict(String ewt) throws JSONException {
        if (ewt == null || ewt.trim().isEmpty()) {
            return DEFAULT;
        }
        JSONArray array = new JSONArray(ewt);
        TreeMap<String, Decision> byKey = new TreeMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String key = item.getString("key");
            byKey.put(key, new Decision(key, item.optString("vid", "")));
        }
        return new ExperimentEngine(new ArrayList<>(byKey.values()));
    }

    /** Malformed input gives the default engine. */
    public static ExperimentEngine parse(String ewt) {
        try {
            return parseStrict(ewt);
        } catch (JSONException e) {
            return DEFAULT;
        }
    }

    /** The other engine's decision wins where both decide the same key. */
    public ExperimentEngine merge(ExperimentEngine other) {
        if (other == null || other.decisions.isEmpty()) {
            return this;
        }
        TreeMap<String, Decision> byKey = new TreeMap<>();
        for (Decision decision : decisions) {
            byKey.put(decision.key, decision);
        }
        for (Decision decision : other.decisions) {
            byKey.put(decision.key, decision);
        }
        return new ExperimentEngine(new ArrayList<>(byKey.values()));
    }

    /** Adds "vids" when there are decisions; a null target is ignored. */
    public void addTelemetryFields(Map<String, Object> target) {
        if (target != null && !decisions.isEmpty()) {
            target.put("vids", vids);
        }
    }

    /** False when there is no listener or no decision to expose. */
    public boolean reportExposure(String key, String eventName, ExposureListener listener) {
        if (listener == null || decisions.isEmpty()) {
            return false;
        }
        listener.onExposure(key, eventName, vids);
        return true;
    }

    public void onParamConsumed(String featureKey, String exposurePoint, ExposureListener listener) {
        reportExposure(featureKey, exposurePoint, listener);
    }
}
