/*
 * Error codes the SDK reports to the app, each with its default message. fromCode gives the entry
 * for a code, or UNKNOWN_ERROR for a code that has none, so a caller always gets a message.
 */
package com.tapsdk.tapad;

public enum ErrorCode {
    UNKNOWN_ERROR(-1, "未知错误"),
    LOAD_FAILED(100003, "加载失败"),
    NO_FILL(102001, "无广告填充"),
    LOAD_TIMEOUT(102002, "广告加载超时"),
    AD_ERROR(103001, "广告出错"),
    AD_ABNORMAL(103002, "广告异常"),
    CONTAINER_EMPTY(104003, "容器视图为空"),
    SPACE_CONFIG_EMPTY(200001, "广告位配置为空"),
    NO_AD(200002, "无填充广告"),
    AUTO_NO_FILL(200003, "无填充"),
    AD_EXPIRED(200004, "广告已失效");

    public final int code;
    public final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return UNKNOWN_ERROR;
    }
}
