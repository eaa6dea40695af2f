/*
 * Holds the SDK's server hosts and endpoint URLs as mutable static strings computed once when the
 * class loads. The four base hosts are built from envName unless the qcsdk.host system property
 * replaces them. The static block runs after those four fields and before the endpoint fields.
 * When envName is "tsdk" it points the secondary hosts at baseUrl, and on every load it sets
 * HttpUtil's read and connect timeouts. Because of this, merely touching ServerUrls changes the
 * global HTTP timeouts. buildUrls turns one path into a list of alternative URLs across the hosts.
 */
package com.privirix.qcsdk;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.util.QCLog;

/**
 * 内部域名配置
 */
public class ServerUrls {

    /**
     * Read only while the class loads; changing it afterwards rebuilds none of the URLs.
     */
    public static String envName = "sdk";
    // The system property qcsdk.host, when set, stands in for all four hosts (local runs and tests).
    public static String baseUrl = System.getProperty("qcsdk.host", "https://" + ServerUrls.envName + ".gamesdk.example");
    public static String secondaryBaseUrl = System.getProperty("qcsdk.host", "https://" + ServerUrls.envName + "2.gamesdk.example");
    public static String thirdBaseUrl = System.getProperty("qcsdk.host", "https://" + ServerUrls.envName + ".gamesdk3.example");
    public static String fourthBaseUrl = System.getProperty("qcsdk.host", "https://" + ServerUrls.envName + ".gamesdk4.example");

    static {
        // In the "tsdk" environment every host is baseUrl, so all endpoints, including those on
        // secondaryBaseUrl, share one server. The result is logged.
        if ("tsdk".equals(ServerUrls.envName)) {
            ServerUrls.secondaryBaseUrl = ServerUrls.baseUrl;
            ServerUrls.thirdBaseUrl = ServerUrls.baseUrl;
            ServerUrls.fourthBaseUrl = ServerUrls.baseUrl;
            QCLog.e("tag", "url--> " + ServerUrls.baseUrl + "  2--> " + ServerUrls.secondaryBaseUrl + "  3-- 》  " + ServerUrls.thirdBaseUrl + " 4--> " + ServerUrls.fourthBaseUrl);
        }

        // 设置读取超时时间为3.5s
        HttpUtil.READ_TIME_OUT = 3500;
        // 设置连接超时时间为3s
        HttpUtil.CONNECT_TIME_OUT = 3000;
    }

    // 版本静态配置
    public static String configUrl = baseUrl + "/v3/game/config";
    // 协议
    public static String agreementUrl = baseUrl + "/v3/game/agreement";
    // 发送短信验证码地址
    public static String sendSmsUrl = baseUrl + "/v3/send/sms";
    // 验证账号是否存在的地址
    public static String accountExistsUrl = baseUrl + "/v3/account/exists";
    // 一键登录地址
    public static String phoneLoginPath = "/v3/login/phone";
    /**
     * These three are paths without a host, unlike the full URLs around them; buildUrls can prefix
     * one with each host.
     */
    public static String auroraLoginPath = "/v3/login/aurora";
    public static String phoneLoginPath2 = "/v3/login/phone";
    // jodo登录
    public static String jodoLoginUrl = baseUrl + "/v3/login/jodo";
    // password登录地址
    public static String accountLoginUrl = baseUrl + "/v3/login/account";
    // 短信登录
    public static String smsLoginUrl = baseUrl + "/v3/login/sms";
    // 刷新登录信息
    public static String refreshLoginUrl = baseUrl + "/v3/login/refresh";
    /**
     * Endpoint fields are initialized in textual order after the static block, so they see the
     * hosts as that block left them.
     */
    public static String guestUrl = baseUrl + "/v3/guest";
    public static String registerUrl = baseUrl + "/v3/register";
    public static String accountUrl = baseUrl + "/v3/account";
    /**
     * Holds the same string as accountUrl.
     */
    public static String accountUrl2 = baseUrl + "/v3/account";
    // 帐号绑定
    public static String accountBindUrl = baseUrl + "/v3/account/bind";
    // QQ群配置
    public static String qqGroupUrl = baseUrl + "/v3/game/qq-group";
    // 服务协议
    public static String serviceAgreementUrl = "https://law.studio.example/zh-cn/service_agreement.html";
    // 隐私政策
    public static String privacyPolicyUrl = "https://law.studio.example/zh-cn/privacy_policy.html";
    // 未成年隐私政策
    public static String childPrivacyPolicyUrl = "https://www.studio.example/child_privacy_policy.html";
    // 分享政策
    public static String sharePolicyUrl = "https://law.studio.example/zh-cn/share_policy.html";
    // 用户信息
    public static String userInfoUrl = baseUrl + "/v3/account/userinfo";
    // 激活
    public static String activationLogUrl = baseUrl + "/v3/log/activation";
    // 客服
    public static String customerUrl = baseUrl + "/customer";
    // 登出
    public static String logoutUrl = baseUrl + "/v3/loginout";
    // 心跳日志
    public static String heartLogUrl = baseUrl + "/v3/log/heart";
    // Crash日志
    public static String buglyLogUrl = secondaryBaseUrl + "/v3/log/bugly";
    /**
     * Uses baseUrl, while the crash log above and the ID-card upload below use secondaryBaseUrl.
     */
    public static String qrcodeUrl = baseUrl + "/v3/game/qrcode-url";
    // 身份证验证
    public static String idCardUploadUrl = secondaryBaseUrl + "/v3/account/id-card-upload";
    /**
     * The upload and apply steps can point at different hosts unless envName is "tsdk" or
     * qcsdk.host is set.
     */
    public static String idCardApplyUrl = baseUrl + "/v3/account/id-card-apply";
    // 跳转地址
    public static String jumpConfigUrl = baseUrl + "/v3/config/jump";
    // 查询充值订单
    public static String checkOrderUrl = baseUrl + "/v3/pay/check_order/";

    /**
     * Public and not final, so any caller can change these values.
     */
    public static int stateZero = 0;
    public static int stateOne = 1;
    public static int stateTwo = 2;

    // 微信充值地址
    public static String wechatPrechargeUrl = baseUrl + "/v3/pay/precharge/wechat";
    // 支付宝充值地址
    public static String alipayPrechargeUrl = baseUrl + "/v3/pay/precharge/alipay";
    // Jodo充值地址
    public static String jodoPrechargeUrl = baseUrl + "/v3/pay/precharge/jodo";
    // 支付配置获取
    public static String payConfigUrl = baseUrl + "/v3/pay/config";
    /**
     * Has no initializer, so it stays null until some code assigns it.
     */
    public static String fallbackUrl;

    /**
     * Returns three URLs in fixed order: baseUrl + path, thirdBaseUrl + path, fourthBaseUrl +
     * path; secondaryBaseUrl is not included. When qcsdk.host is set, all three are the same
     * string.
     */
    public static String[] buildUrls(String path) {
        return new String[]{
                baseUrl + path,
                thirdBaseUrl + path,
                fourthBaseUrl + path
        };
    }

}
