/*
 * Interaction settings of one ad code, read from the JSON in its "extra" string: whether shaking
 * the phone counts as a click, and the per-axis thresholds the shake detectors use (speed for the
 * accelerometer, degrees of tilt for the rotation-vector sensor). Missing keys keep the defaults,
 * and an empty or unparsable string gives a config with shake off.
 */
package com.tapsdk.tapad.group.config;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Fields are private and have no setters, so once getADUIConfig returns, the values cannot change.
 * The x, y and z thresholds are independent, and each has its own enable flag.
 */
public class AdUIConfig {
    private boolean shake = false;
    private boolean xSpeedEnable = false;
    private boolean ySpeedEnable = false;
    private boolean zSpeedEnable = false;
    /**
     * Speed thresholds default to 150 on every axis.
     */
    private float xSpeed = 150f;
    private float ySpeed = 150f;
    private float zSpeed = 150f;
    private boolean xDegreeEnable = false;
    private boolean yDegreeEnable = false;
    private boolean zDegreeEnable = false;
    /**
     * Tilt thresholds default to 30 degrees on every axis.
     */
    private int xDegree = 30;
    private int yDegree = 30;
    private int zDegree = 30;

    /**
     * Starts from the defaults and overwrites only the keys present, because each opt call falls
     * back to the field's current value. For example, {"shake":true,"x_speed":200} gives shake on
     * and xSpeed 200, and everything else keeps its default.
     */
    public static AdUIConfig getADUIConfig(String extra) {
        AdUIConfig config = new AdUIConfig();
        // isEmpty covers both null and "", so either one returns the defaults without parsing.
        if (TextUtils.isEmpty(extra)) {
            return config;
        }
        try {
            // Throws for text that is not a JSON object, such as "abc" or "[1]", which the catch
            // turns into defaults.
            JSONObject json = new JSONObject(extra);
            config.shake = json.optBoolean("shake", config.shake);
            config.xSpeedEnable = json.optBoolean("x_speed_enable", config.xSpeedEnable);
            config.ySpeedEnable = json.optBoolean("y_speed_enable", config.ySpeedEnable);
            config.zSpeedEnable = json.optBoolean("z_speed_enable", config.zSpeedEnable);
            // optDouble gives a double that is narrowed to float, so very precise values lose
            // digits.
            config.xSpeed = (float) json.optDouble("x_speed", config.xSpeed);
            config.ySpeed = (float) json.optDouble("y_speed", config.ySpeed);
            config.zSpeed = (float) json.optDouble("z_speed", config.zSpeed);
            config.xDegreeEnable = json.optBoolean("x_degree_enable", config.xDegreeEnable);
            config.yDegreeEnable = json.optBoolean("y_degree_enable", config.yDegreeEnable);
            config.zDegreeEnable = json.optBoolean("z_degree_enable", config.zDegreeEnable);
            // optInt truncates decimals, so 45.7 becomes 45; a value that cannot be read as a
            // number keeps 30.
            config.xDegree = json.optInt("x_degree", config.xDegree);
            config.yDegree = json.optInt("y_degree", config.yDegree);
            config.zDegree = json.optInt("z_degree", config.zDegree);
        } catch (Exception e) {
            // A fresh default object is returned instead of the partly filled one, so a failed
            // parse never leaves some keys applied and others not.
            return new AdUIConfig();
        }
        return config;
    }

    public boolean isShake() {
        return shake;
    }

    public boolean isxSpeedEnable() {
        return xSpeedEnable;
    }

    public boolean isySpeedEnable() {
        return ySpeedEnable;
    }

    public boolean iszSpeedEnable() {
        return zSpeedEnable;
    }

    public float getxSpeed() {
        return xSpeed;
    }

    public float getySpeed() {
        return ySpeed;
    }

    public float getzSpeed() {
        return zSpeed;
    }

    public boolean isxDegreeEnable() {
        return xDegreeEnable;
    }

    public boolean isyDegreeEnable() {
        return yDegreeEnable;
    }

    public boolean iszDegreeEnable() {
        return zDegreeEnable;
    }

    public int getxDegree() {
        return xDegree;
    }

    public int getyDegree() {
        return yDegree;
    }

    public int getzDegree() {
        return zDegree;
    }
}
