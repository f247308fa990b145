package com.gallaza.module.charge.constant;

/**
 * These strings are the parameter keys of incoming requests, so renaming one changes what callers
 * must send.
 */
public interface ChargeConstant {
    // 模块Id
    int MODULE_ID = 100;


    // ===============================各种入参=========================
    String SERVER = "server";
    String USER_ID = "userId";
    String USER_NAME = "userName";
    String PLAYER_ID = "playerId";
    String PLAYER_NAME = "playerName";
    String GOLD = "gold";
    String COIN = "coin";
    String COUPON = "coupon";
    String ORDER = "order";
    String NAME = "name";
    String CONTENT = "content";
}
