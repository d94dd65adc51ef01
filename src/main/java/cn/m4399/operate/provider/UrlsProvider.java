/*
 * Builds each endpoint address by appending a fixed path to a base domain. These are compile-time
 * String constants, so Java copies their values into the classes that use them. A change here
 * therefore needs those classes rebuilt too.
 */
package cn.m4399.operate.provider;

/**
 * <strong>URL提供者</strong>
 * 
 */
public class UrlsProvider {

    /**
     * Ends with a slash because the paths below are appended without one.
     */
    public static final String OPE_DOMAIN = "https://m.sdk-api.example/";

    /**
     * Uses the same trailing-slash form as OPE_DOMAIN, so a path can be appended to either.
     */
    public static final String OPE_DOMAIN_DEBUG = "https://olt.sdk-api-debug.example/";

    public static final String login_url = OPE_DOMAIN + "openapi/oauth.html";

    public static final String login_callback_url = OPE_DOMAIN
            + "openapi/oauth-callback.html";
    // 登出
    public static final String logout_url = OPE_DOMAIN
            + "openapi/oauth-out.html";

    // 统计
    public static final String collect_url = OPE_DOMAIN + "openapi/collect.html";

    // 支付时取token信息url
    public static final String pay_url = OPE_DOMAIN + "openapi/pay.html";
    // 检测版本更新
    public static final String update_url = OPE_DOMAIN
            + "openapi/check-upgrade.html";
    // 游戏初始化配置
    public static final String gameConfig_url = OPE_DOMAIN
            + "openapi/game-config.html";

    // 迁移老用户
    public static final String UpdateTokenUrl = OPE_DOMAIN
            + "openapi/oauth-migrate.html";

    // 根据用户的refresh_token获取用户信息接口
    public static final String getInfoByRefreshTokenUrl = OPE_DOMAIN
            + "openapi/oauth-getInfoByRefresh.html";

    // 绑定手机号
    public static final String bindPhoneUrl = OPE_DOMAIN
            + "openapi/oauth-BindPhone.html";

    // 修改密码
    public static final String changePwdUrl = OPE_DOMAIN
            + "openapi/oauth-ChangePassword.html";

}
