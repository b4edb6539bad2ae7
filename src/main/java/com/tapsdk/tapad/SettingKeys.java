/*
 * Names and defaults of the stored settings used by the security module bootstrap. The base URL
 * defaults to the tapad.api.base setting.
 */
package com.tapsdk.tapad;

/**
 * Each key is read through SettingsStore as the system property "tapad.setting." plus the key's
 * name. A blank value gives the default declared here.
 */
public final class SettingKeys {
    public static final SettingsStore.Key<String> IONIA_SWITCHES = SettingsStore.string("ionia_switches", "");
    /**
     * A stored value is read with Boolean.valueOf after trimming, so any text other than "true" in
     * any case, such as "yes", turns the switch off instead of falling back to the true default.
     */
    public static final SettingsStore.Key<Boolean> IONIA_IDENTITY_ENABLED = SettingsStore.bool("ionia_identity_enabled", true);
    public static final SettingsStore.Key<Boolean> IONIA_RESOLVE_ENABLED = SettingsStore.bool("ionia_resolve_enabled", true);
    public static final SettingsStore.Key<Boolean> IONIA_ENRICH_ENABLED = SettingsStore.bool("ionia_enrich_enabled", true);
    /**
     * When nothing is stored, the default is read from the system property tapad.api.base at each
     * get, or "" when that is also unset.
     */
    public static final SettingsStore.Key<String> IONIA_BASE_URL = SettingsStore.stringOrProperty("ionia_base_url", "tapad.api.base");
    public static final SettingsStore.Key<String> IONIA_RESOLVE_PATH = SettingsStore.string("ionia_resolve_path", "/security/v1/eid/resolve");
    public static final SettingsStore.Key<String> IONIA_ENRICH_PATH = SettingsStore.string("ionia_enrich_path", "/security/v1/device_token/enrich");
    public static final SettingsStore.Key<String> IONIA_ASSET_PATH = SettingsStore.string("ionia_asset_path", "core/security.wasm");
    public static final SettingsStore.Key<String> IONIA_MODULE_NAME = SettingsStore.string("ionia_module_name", "security");
    /** Base64 attestation code handed to the module at bootstrap. */
    public static final SettingsStore.Key<String> IONIA_TOKEN = SettingsStore.string("ionia_token", "");
    /** Decimal long; blank or unparsable keeps the caller's default. */
    public static final DynamicParam IONIA_ATTRIBUTION_FLAGS = new DynamicParam("ionia_attribution_flags",
            new DynamicParam.Parser() {
                // The value is trimmed before parsing, so " 42 " gives 42L; null or all-whitespace
                // input returns def unchanged.
                public Object parse(String raw, Object def) {
                    return raw == null || raw.trim().isEmpty() ? def : Long.valueOf(raw.trim());
                }
            },
            new DynamicParam.PresenceCheck() {
                // Uses the same null-or-blank test as the parser, so a value the parser would
                // replace with def counts as unset.
                public boolean isSet(String raw) {
                    return raw != null && !raw.trim().isEmpty();
                }
            });

    /**
     * Holds only constants and is never instantiated.
     */
    private SettingKeys() {
    }
}
