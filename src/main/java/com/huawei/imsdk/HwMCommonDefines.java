/*
 * Holds the SDK's integer error codes, login-state values, RTM byte enumerations and message
 * extra-info keys as compile-time constants. Error codes are grouped by range: 1000–1007 for
 * general SDK errors, 1101–1110 for the login service, 1201–1211 for the chat service, 1501–1504
 * for the message service and 3001–3005 for RTM, with 9998 and 9999 set apart. ECSProxy gives
 * ERROR_REQUEST_CANCEL to pending callbacks when stopProxy or reconnectProxy flush them, and when
 * a message timeout arrives flagged as a cancel. It gives ERROR_REQUEST_TIMEOUT for plain request
 * timeouts and connect timeouts.
 */
package com.huawei.imsdk;

/**
 * SDK公共定义和错误码
 */
public class HwMCommonDefines {

    /**
     * 请求取消
     */
    public static final int ERROR_REQUEST_CANCEL = 9998;

    /**
     * 请求超时
     */
    public static final int ERROR_REQUEST_TIMEOUT = 9999;

    /**
     * 参数非法
     */
    public static final int ERROR_PARAM_INVALID = 1000;

    /**
     * 接口调用顺序不允许
     */
    public static final int ERROR_CALL_LIMIT = 1001;

    /**
     * 文件夹不存在
     */
    public static final int ERROR_FOLDER_NO_EXIST = 1002;

    /**
     * 文件不存在
     */
    public static final int ERROR_FILE_NO_EXIST = 1003;

    /**
     * 用户未登录
     */
    public static final int ERROR_NOT_LOGIN = 1004;

    /**
     * 用户未入会
     */
    public static final int ERROR_NOT_JOIN = 1005;

    /**
     * 用户已登录
     */
    public static final int ERROR_ALREADY_LOGIN = 1006;

    /**
     * 网络不可用
     */
    public static final int ERROR_NETWORK_INVALID = 1007;

    /*----------------------LOGIN---------------------*/
    /**
     * 服务系统错误
     */
    public static final int ERROR_LOGINSERV_SYSTEM_ERROR = 1101;
    /**
     * 用户鉴权失败
     */
    public static final int ERROR_LOGINSERV_AUTH_FAILED = 1102;
    /**
     * 用户SESSION不存在
     */
    public static final int ERROR_LOGINSERV_SESSION_NOT_EXIST = 1103;
    /**
     * 当前用户没有开通PUSH登录
     */
    public static final int ERROR_LOGINSERV_NO_PUSHLOGIN = 1104;

    /**
     * token非法
     */
    public static final int ERROR_LOGINSERV_TOKEN_INVALID = 1105;

    /**
     * 固化写SESSION失败
     */
    public static final int ERROR_LOGINSERV_SESSION_SOLID_FAIL = 1106;

    /**
     * 心跳校验失败
     */
    public static final int ERROR_LOGINSERV_HEARTBEAT_CHECK_FAIL = 1107;
    /**
     * 踢人失败
     */
    public static final int ERROR_LOGINSERV__KICK_FAIL = 1108;
    /**
     * 踢自己失败
     */
    public static final int ERROR_LOGINSERV_KICKSELF_FAIL = 1109;
    /**
     * 找不到对应的账号
     */
    public static final int ERROR_LOGINSERV_NOT_FIND_ACCOUNT = 1110;

    /*--------------------CHAT----------------------*/
    /**
     * 参数非法
     */
    public static final int ERROR_CHATSERV_PARAM_INVALID = 1201;
    /**
     * 系统错误
     */
    public static final int ERROR_CHATSERV_SYSTEM_ERROR = 1202;
    /**
     * 重复消息
     */
    public static final int ERROR_CHATSERV_DUPLICATE_MESSAGE = 1203;
    /**
     * 发送者不存在
     */
    public static final int ERROR_CHATSERV_SENDER_NOT_EXIST = 1204;
    /**
     * 接受者不存在
     */
    public static final int ERROR_CHATSERV_RECEIVER_NOT_EXIST = 1205;
    /**
     * 群组不存在
     */
    public static final int ERROR_CHATSERV_GROUP_NOT_EXIST = 1206;
    /**
     * 群无成员
     */
    public static final int ERROR_CHATSERV_GROUP_NO_MEMBER = 1207;

    /**
     * 发送者不在群内
     */
    public static final int ERROR_CHATSERV_SENDER_NOT_IN_GROUP = 1208;

    /**
     * 撤回超过时间限制
     */
    public static final int ERROR_CHATSERV_REDREW_OUT_TIME = 1209;

    /**
     * 无聊天权限
     */
    public static final int ERROR_CHATSERV_NO_CHAT_AUTHORITY = 1210;

    /**
     * 跨企业无权限
     */
    public static final int ERROR_CHATSERV_CROSS_ENTERPRISE_NO_AUTHORITY = 1211;

    /**
     * 消息服务错误码
     */
    public static final int ERROR_MSGSERV_SYSTEM_ERROR = 1501;
    /**
     * The message service has its own invalid-parameter code, 1502, apart from the chat service's
     * 1201 and the general 1000, so the same condition carries a different number depending on its
     * source.
     */
    public static final int ERROR_MSGSERV_PARAM_INVALID = 1502;
    /**
     * Group-not-found as reported by the message service; the chat service uses 1206 for the same
     * condition.
     */
    public static final int ERROR_MSGSERV_GROUP_NOT_EXIST = 1503;
    /**
     * Highest message-service code; no constant in this class uses the range from 1505 to 3000.
     */
    public static final int ERROR_MSGSERV_SYSTEM_BUSY = 1504;

    /**
     * 客户端登录状态定义
     */
    public static final int LOGIN_STATE_INIT = 0; // 初始状态
    /**
     * Login states are plain int constants, not an enum, numbered consecutively from 0 to 7; any
     * int can be stored where a state is expected, so code reading a state must handle values
     * outside this range.
     */
    public static final int LOGIN_STATE_CONNECTING = 1; // 主动建链状态
    public static final int LOGIN_STATE_RECONNECTING = 2; // 失败重试状态
    /**
     * CONNECTED (3) means the link is up but not yet logged in; the two login-in-progress states,
     * LOGINING (4) and RELOGINING (5), come after it.
     */
    public static final int LOGIN_STATE_CONNECTED = 3; // 连接成功未登录状态
    public static final int LOGIN_STATE_LOGINING = 4; // 登录中状态
    public static final int LOGIN_STATE_RELOGINING = 5; // 重新登录中状态
    /**
     * LOGIN (6) is the only logged-in value; LOGOUT (7) is a separate number from INIT (0),
     * although neither is logged in.
     */
    public static final int LOGIN_STATE_LOGIN = 6; // 已登录状态
    public static final int LOGIN_STATE_LOGOUT = 7; // 未登录状态



    /**
     * RTM ERROR
     */
    /** 参数非法 */
    public static final int ERROR_RTM_ILLEGAL_PARAM = 3001;
    /** 频道未上报 */
    public static final int ERROR_RTM_CHANNEL_NOT_REPORT = 3002;
    /** 空地域 */
    public static final int ERROR_RTM_CHANNEL_EMPTY_REGION = 3003;
    /**RAW大小超出限制 */
    public static final int ERROR_RTM_RAW_SIZE_EXCEED_LIMIT = 3004;
    /** 消息的个数超出限制 */
    public static final int ERROR_RTM_MSG_EXCEED_LIMIT = 3005;

    /**
     * RTM 枚举
     */
    /** 消息级别 拉取消息：离线下发 */
    public static final byte RTM_MSG_LEVEL_PULL = 0x00;
    /** 消息级别 推送消息：在线下发 */
    public static final byte RTM_MSG_LEVEL_PUSH = 0x01;
    /** 消息类型 文本 */
    public static final byte RTM_MSG_CONTENT_TYPE_TXT = 0x00;
    /** 消息类型 二进制 */
    public static final byte RTM_MSG_CONTENT_TYPE_BIN = 0x14;
    /** 消息类型 MEME消息 */
    public static final byte RTM_MSG_CONTENT_TYPE_MEME = 0x15;
    /** 消息类型 EMOJI消息 */
    public static final byte RTM_MSG_CONTENT_TYPE_EMOJI = 0x16;


    /**
     * SEND RTM Message ExternalInfo
     */
    /** 设置消息展示名称 */
    public static final String KEY_SENDER_NAME = "KEY_SENDER_NAME";
    /** 设置原生名字 */
    public static final String KEY_SENDER_NATIVE_NAME = "KEY_SENDER_NATIVE_NAME";
    /** 是否为私有消息 */
    public static final String KEY_IS_PRIVATE_MSG = "isPrivate";
    /** 私有消息接收用户 */
    public static final String KEY_PRIVATE_ACCOUNTS = "privateAccounts";
    /** 用于发送消息的设备类型 */
    public static final String KEY_SEND_DEVICE_TYPE = "senderDeviceType";


    /**
     * 设备类型
     */
    public static final byte DEVICE_TYPE_PC = 0;
    /**
     * Device types are byte constants, like the RTM enumerations above, running from PC as 0 to
     * UNKNOWN as 4, with MOBILE as 1.
     */
    public static final byte DEVICE_TYPE_MOBILE = 1;
    public static final byte DEVICE_TYPE_WEB = 2;
    public static final byte DEVICE_TYPE_PAD = 3;
    /**
     * UNKNOWN (4) is the highest value; every device type is a non-negative byte, so widening one
     * to int keeps the same number.
     */
    public static final byte DEVICE_TYPE_UNKNOWN = 4;


}
