/*
 * Holds the backend host lists for each environment and a table from integer result codes to
 * user-facing messages. Both tasks send every request to defaultHosts[0], and defaultHosts refers
 * to the production list, so reassigning it switches all requests at once. The message table is
 * filled once in the static initializer; its keys are the same codes the tasks write to
 * AppState.resultCode, such as -10801019 for a busy limiter and -10801307 for a null response.
 */
package com.quararex.woa;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK使用到的常量配置
 */
public class WoaConstants {
    // 后台地址
    /**
     * 生产环境后台地址
     */
    public static final String[] woaHosts = new String[]{"api.example", "api.example"};
    /**
     * 内部测试环境
     */
    public static final String[] testHosts = new String[]{"staging.api.example", "staging.api.example"};
    /**
     * 开发环境
     */
    public static final String[] devHosts = new String[]{"192.168.90.22:1234", "192.168.90.22:1234"};
    /**
     * 默认环境使用线上环境
     */
    public static final String[] defaultHosts = woaHosts;

    /**
     * Raw map whose int keys are autoboxed to Integer, so lookups need Integer keys; it starts
     * with capacity 0 and grows as entries are added.
     */
    public static final Map errorMessages = new HashMap(0);

    static {
        errorMessages.put(0, "成功");
        errorMessages.put(-10801001, "未知错误");
        errorMessages.put(-10801002, "处理失败");
        errorMessages.put(-10801003, "网络异常");
        errorMessages.put(-10801011, "等待安全校验");
        // -10801021 is also the code AutoLoginTask presets before its network steps.
        errorMessages.put(-10801021, "云游账号密码登录中");
        errorMessages.put(-10801004, "没有SIM卡");
        errorMessages.put(-10801010, "需要密宝验证");
        errorMessages.put(-10801020, "需要A8密宝验证");
        errorMessages.put(-10801030, "需要安全卡验证");
        errorMessages.put(-10801005, "没有自动登录标识");
        errorMessages.put(-10801006, "发送短信失败");
        errorMessages.put(-10801101, "需要输入手机号码");
        errorMessages.put(-10801102, "需要输入验证码");
        errorMessages.put(-10801103, "请先使用账号密码登录");
        errorMessages.put(-10801099, "SDK没有初始化");
        errorMessages.put(-10801007, "请先使用本机号码登录");

        errorMessages.put(-10801008, "其他服务正在运行,请稍候重试");

        errorMessages.put(-10801104, "需要输入账号密码");

        errorMessages.put(-10801009, "SIM卡所属运营商不是国内的");

        errorMessages.put(-10801012, "超时");
        errorMessages.put(-10801013, "SIM卡无效");
        errorMessages.put(-10801014, "网络运营商不是国内的");
        errorMessages.put(-10801015, "SIM卡不是国内的");
        errorMessages.put(-10801016, "无法上行短信");
        //取消
        errorMessages.put(-10801017, "被取消");
        //应用程序禁止发送短信
        errorMessages.put(-10801603, "应用程序禁止发送短信");

        //手机无法联网
        errorMessages.put(-10801303, "手机没有联网");
        //无法连接后台服务
        errorMessages.put(-10801304, "连接不上后台服务");
        //后台服务HTTP响应异常
        errorMessages.put(-10801305, "后台服务HTTP响应异常");
        //后台服务响应数据异常
        errorMessages.put(-10801306, "后台服务响应数据异常");
        //HTTP解析异常
        errorMessages.put(-10801307, "HTTP解析异常");

        //已经有其他服务在运行
        errorMessages.put(-10801019, "已经有其他服务在运行,请稍候再试");

        errorMessages.put(-10801022, "已经存在自动登录标识");

        // UserNameExistTask uses this code both for missing input and for a failed URL encoding.
        errorMessages.put(-10801023, "参数无效");
        //无法读取短信内容
        errorMessages.put(-10801024, "无法读取短信内容");
        //自动登录标识被清除
        errorMessages.put(-10801025, "自动登录标识被清除");
    }
}
