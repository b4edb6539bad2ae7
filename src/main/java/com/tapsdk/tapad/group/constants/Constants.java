/*
 * Holds the shared string keys, integer codes and enum-like integer sets of the ad SDK, as static
 * final members of one holder class and several nested holder classes. Nothing here keeps state or
 * runs logic. Every member is a compile-time constant, so javac copies its value into each class
 * that uses it, and a changed value takes effect only after those classes are recompiled.
 */
package com.tapsdk.tapad.group.constants;

/**
 * Top-level members are mostly snake_case map keys with a _FIELD suffix; the two int members below
 * are codes, not keys.
 */
public class Constants {

    public static final String ACTIVITY_NAME_FIELD = "activity_name";

    public static final String AD_TYPE_FIELD = "ad_type";

    public static final String AD_GROUP_ID_FIELD = "ad_group_id";

    public static final String AD_REQUEST_ID_FIELD = "ad_request_id";

    public static final String AD_REQUEST_TIME_FIELD = "ad_request_time";

    public static final String AD_ORIGIN_TRACK_ID_FIELD = "ad_origin_track_id";

    /**
     * This has the same text as the literal key that DirichletEventHelper.reportEvent writes the
     * track id under, but that code spells the string itself, so changing this value would not
     * change that key.
     */
    public static final String AD_TRACK_ID_FIELD = "ad_track_id";

    public static final String AD_NETWORK_TYPE_FIELD = "ad_network_type";

    public static final String AD_NETWORK_MEDIA_ID_FIELD = "ad_network_media_id";

    public static final String AD_CODEBIT_ID_FIELD = "ad_codebit_id";

    public static final String AD_SPACE_ID_FIELD = "ad_space_id";

    public static final String AD_SPACE_TYPE_FIELD = "ad_space_type";

    public static final String BIDDING_TYPE_FIELD = "bidding_type";

    public static final String CLICK_TRIGGER_FIELD = "click_trigger";

    public static final String CLICK_UP_X_FIELD = "click_up_x";

    public static final String CLICK_UP_Y_FIELD = "click_up_y";

    public static final String CODE_BIT_COUNT_FIELD = "code_bit_count";

    public static final String COUNT_FIELD = "count";

    public static final String DOWNLOAD_APP_NAME_FIELD = "download_app_name";

    public static final String DOWNLOAD_FILE_NAME_FIELD = "download_file_name";

    public static final String DOWNLOAD_TOTAL_BYTES_FIELD = "download_total_bytes";

    public static final String DOWNLOAD_TOTAL_CURR_BYTES_FIELD = "download_total_curr_bytes";

    public static final String ERROR_CODE_FIELD = "error_code";

    public static final String ERROR_MSG_FIELD = "error_msg";

    public static final String ERROR_STACK_TRACE_FIELD = "error_stack_trace";

    public static final String ERROR_MSG_HASH_FIELD = "error_msg_hash";

    public static final String ERROR_REQUEST_BODY_FIELD = "error_request_body";

    /**
     * This has the same text as the literal key that DirichletEventHelper.reportEvent and
     * DirichletEvent.getFieldsMap use for the event type name; neither reads this constant.
     */
    public static final String EVENT_TYPE_FIELD = "event_type";

    public static final String EXPRESS_VIEW_HEIGHT_FIELD = "express_view_height";

    public static final String EXPRESS_VIEW_WIDTH_FIELD = "express_view_width";

    public static final String EXTRA_FIELD = "extra";

    public static final String FIRST_PRICE_FIELD = "first_price";

    public static final String HEIGHT_FIELD = "height";

    public static final String INDEX_FIELD = "index";

    public static final String INIT_TIME_FIELD = "init_time";

    public static final String INVALID_REASON_FIELD = "invalid_reason";

    public static final String IS_CREATIVE_FIELD = "is_creative";

    public static final String IS_FIRST_FIELD = "is_first";

    public static final String IS_IN_CLICK_VIEW_FIELD = "is_in_click_view";

    public static final String IS_ITEM_FIELD = "is_item";

    public static final String IS_WIN_FIELD = "is_win";

    public static final String LOSS_REASON_FIELD = "loss_reason";

    public static final String LUA_DEBUG_INFO_FIELD = "lua_debug_info";

    public static final String LUA_PARAMS_FIELD = "lua_params";

    public static final String MEDIA_COUNT_FIELD = "media_count";

    /**
     * The key written is the short ss_ form, not the constant's longer name, so search payloads by
     * the value; the two keys below follow the same pattern.
     */
    public static final String SCREENSHOT_BASE64_FIELD = "ss_base64";

    public static final String SCREENSHOT_BASE64_NAME_FIELD = "ss_name";

    public static final String SCREENSHOT_BASE64_SIZE_FIELD = "ss_size";

    public static final String SECOND_PRICE_FIELD = "second_price";

    public static final String PERMISSION_FIELD = "permission";

    public static final String PRICE_FIELD = "price";

    /**
     * This is an integer code, not a map key, unlike the _FIELD strings around it; it and
     * SDK_AD_LOAD_ERROR_CODE are the only int members at this level.
     */
    public static final int SDK_INIT_ERROR_CODE = 3001;

    public static final String APK_SIZE_FIELD = "apk_size";

    public static final int SDK_AD_LOAD_ERROR_CODE = 3006;

    public static final String THREAD_NAME_FIELD = "thread_name";

    public static final String VALUE_FIELD = "value";

    public static final String VIDEO_DURATION_FIELD = "video_duration";

    public static final String WIDTH_FIELD = "width";

    public static final String MINA_ID_FIELD = "mina_id";

    public static final String REWARD_AMOUNT_FIELD = "reward_amount";

    public static final String REWARD_NAME_FIELD = "reward_name";

    public static final String REWARD_VERIFY_FIELD = "reward_verify";

    public static final String DELAY_FIELD = "delay";

    public static final String OFFSET_FIELD = "offset";

    public static final String WIN_BIDDER_FIELD = "win_bidder";

    public static final String WATERFALL_LEVEL_FIELD = "waterfall_level";

    /**
     * Zero is the unknown case, so an int field left at its default reads as UNKOWN.
     */
    public static class InteractionType {
        public static final int UNKOWN = 0;
        public static final int DOWNLOAD = 1;
        public static final int DEEPLINK = 2;
        public static final int H5URL = 3;
        public static final int MINIPROGRAM = 4;
    }

    /**
     * Zero again means unknown, so a default-initialized int maps to UNKNOWN rather than to an
     * orientation.
     */
    public static class AdOrientation {

        public static final int UNKNOWN = 0;
        public static final int LANDSCAPE = 1;
        public static final int PORTRAIT = 2;

    }

    public static class ImageMode {
        public static final int BIG_IMAGE = 1;
        public static final int VIDEO = 2;
    }

    /**
     * HTTP compares header names case-insensitively, so these spellings match however a server
     * cases them.
     */
    public static class HTTP_STANDARD_HEADERS {
        public static final String CONTENT_LENGTH = "Content-Length";
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String USER_AGENT = "User-Agent";
    }

    public static class Api {
        /**
         * This value is meant for the USER_AGENT header above and is a fixed literal, so it
         * changes only by editing it here.
         */
        public static final String AD_HEADER_USER_AGENT_VALUE = "DirichletSDK/5.1.0.7";
    }

    /**
     * What must match is the value string, not the constant name: BROWSER_UA_ENABLE maps to the
     * browser_ua_enable key.
     */
    public static class FeatureFlagName {
        public static final String EVENT_FLAG_IS_CRASH_LOG_OPEN = "sdk_crash_log_is_open";
        public static final String BROWSER_UA_ENABLE = "browser_ua_enable";
    }

    /**
     * Both values are strings, not ints, so compare them with equals against the stored text;
     * allow is the string one and limit is the string zero.
     */
    public static class Personalization {
        public static final String PERSONAL_ADS_TYPE = "personal_ads_type";
        public static final String PERSONAL_ADS_TYPE_ALLOW = "1";
        public static final String PERSONAL_ADS_TYPE_LIMIT = "0";
    }

    /**
     * The values are not contiguous, so code must not treat them as array indices or as a range.
     */
    public static class BiddingLossReason {
        public static final int LOW_PRICE = 1;          // 价格低
        public static final int NO_AD = 2;              // 无广告
        public static final int NOT_COMPETITION = 101;
        public static final int OTHER = 10001;          // 其他原因
    }

    /**
     * LOSS_REASON holds lose_reason, while the top-level LOSS_REASON_FIELD holds loss_reason, so
     * the two constants are not interchangeable.
     */
    public static class Bidding {

        public static final String WIN_PRICE = "win_price";

        public static final String EXPECT_COST_PRICE = "expect_cost_price";

        public static final String HIGHEST_LOSS_PRICE = "highest_loss_price";

        public static final String ADN_ID = "adn_id";

        public static final String REQUEST_ID = "request_id";

        public static final String REQ_UUID = "req_uuid";

        public static final String SPACE_ID = "space_id";

        public static final String LOSS_REASON = "lose_reason";

    }
}
