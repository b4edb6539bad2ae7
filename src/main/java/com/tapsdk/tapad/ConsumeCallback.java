/*
 * Reports an experiment parameter the ad module consumed as an experiment outcome of the request's
 * event key.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.util.HashMap;

public final class ConsumeCallback implements ExperimentEngine.ExposureListener {
    public final SdkRuntime runtime;
    public final String eventKey;

    public ConsumeCallback(SdkRuntime runtime, String eventKey) {
        this.runtime = runtime;
        this.eventKey = eventKey;
    }

    @Override
    public void onExposure(String key, String eventName, String vids) {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("event_key", eventKey);
        fields.put("feature_key", key);
        fields.put("exposure_point", eventName);
        fields.put("vids", vids);
        TrackingManager.getInstance().reportExperimentOutcome("param_consumed", fields);
    }
}
