/*
 * App-level ad settings. The loss-notice template comes from the setting "lose_notice_template";
 * adTemplate is null while it is unset.
 */
package com.tapsdk.tapad;

public final class AppConfigHolder {
    public static final AppConfigHolder INSTANCE = new AppConfigHolder();

    public final Store store = new Store();

    public static final class Store {
        public volatile AdTemplate adTemplate;

        Store() {
            String template = SettingsStore.get().get("lose_notice_template");
            adTemplate = template == null ? null : new AdTemplate(template);
        }
    }

    public static final class AdTemplate {
        public final String loseNoticeTemplate;

        public AdTemplate(String loseNoticeTemplate) {
            this.loseNoticeTemplate = loseNoticeTemplate;
        }
    }
}
