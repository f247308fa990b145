package com.gallaza.module.charge.socket;

/**
 * The leading zeros make 01 to 07 octal literals. They still equal 1 to 7 only because no digit
 * exceeds 7, so adding a 9 with a leading zero will not compile.
 */
public interface ChargeCmd {
    /**
     * 充值给用户
     */
    int CHARGE_TO_USER = 01;

    /**
     * 赠送道具
     */
    int GIVE_PRESENT_TO_USER = 02;

    /**
     * 根据用户名查询userId
     */
    int QUERY_USER_BY_NAME = 03;

    /**
     * 根据角色名查询PlayerId
     */
    int QUERY_PLAYER_BY_NAME = 04;
    /**
     * 根据用户ID查询用户信息
     */
    int GET_USERINFO_BY_USER_ID = 05;
    /**
     * 根据用户名查询用户信息
     */
    int GET_USERINFO_BY_USER_NAME = 06;
    /**
     * 根据角色ID查询用户信息
     */
    int GET_USERINFO_BY_PLAYER_ID = 07;
    /**
     * 根据角色名查询用户信息
     */
    int GET_USERINFO_BY_PLAYER_NAME = 8;


}
