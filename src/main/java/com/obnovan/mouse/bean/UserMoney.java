package com.obnovan.mouse.bean;

/**
 * Balances refreshed after EVENT_TYPE_USE_MONEY, named as in the USER_INFO json.
 */
public class UserMoney {
    /**
     * Public long balances read directly, as MeFragment does for coin and diamond.
     */
    public long diamond;
    public long voucher;
    public long coupon;
    public long coin;
}
