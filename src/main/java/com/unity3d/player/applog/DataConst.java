package com.unity3d.player.applog;

/**
 * Key strings and event codes that are sent with logged events. The string and int values are what
 * gets recorded, so changing one changes the data, not just the code.
 */
public class DataConst {

    //  用于事件区分的 key
    public static final String kAppId = "app_id";                   //  项目标识
    /**
     * Keys shared by all events.
     */
    public static final String kChannelId = "channel_id";           //  渠道标识
    //  ↑↑↑↑↑↑↑↑↑↑ App Common ↑↑↑↑↑↑↑↑↑↑

    //  事件类型
    public static final int EVT_REGISTER = 1;                   //  注册事件
    /**
     * Codes run from 1 to 11 with no gaps. A reused or renumbered code would be read as a
     * different event.
     */
    public static final int EVT_PURCHASE = 2;                   //  发起支付
    public static final int EVT_PURCHASE_FINISHED = 3;          //  完成支付
    public static final int EVT_ROLE_LOGIN = 4;                 //  角色登陆
    public static final int EVT_ACTIVATE = 5;                   //  激活账号(服务器角色创建)
    public static final int EVT_CREATE_ROLE = 6;                //  创建角色
    public static final int EVT_PUT_CART = 7;                   //  加入购物车
    public static final int EVT_CHANNEL_LOGIN = 8;              //  渠道登陆
    public static final int EVT_REWARDED_AD_LOAD = 9;           //  激励广告请求
    public static final int EVT_REWARDED_AD_SHOW = 10;          //  激励广告展示事件
    public static final int EVT_REWARDED_AD_REWARD = 11;        //  激励广告获得奖励事件

    //  用于事件发起的 key
    public static final String kAmountMoney = "amount_money";       //  现实世界: 本次充值金额
    /**
     * Keys for event parameters.
     */
    public static final String kCurrency = "currency";              //  现实世界: 货币类型
    public static final String kPaymentChannel = "payment_channel"; //  现实世界: 支付渠道
    public static final String kPrice = "price";                    //  现实世界: 价格
    public static final String kQuantity = "quantity";              //  现实世界: 数量
    public static final String kMethod = "method";                  //  现实世界: 方式(平台)
    /**
     * The value sent is "sku", not the constant's name, so search by the string when matching
     * logged data.
     */
    public static final String kProductId = "sku";                  //  游戏世界: 商品唯一ID
    public static final String kProductName = "sku_name";           //  游戏世界: 商品名称
    public static final String kProductType = "sku_type";           //  游戏世界: 商品类型
    public static final String kIsSuccess = "is_success";           //  事件结果: 是否成功
}
