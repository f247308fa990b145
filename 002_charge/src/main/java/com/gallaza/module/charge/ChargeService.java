package com.gallaza.module.charge;

import com.gallaza.module.charge.model.UserInfo;

/**
 * Each method takes the target server first. The overloads of getUserInfoByUser and
 * getUserInfoByPlayer differ only by a long id or a String name, so a caller passing a numeric
 * name must send a String.
 */
public interface ChargeService {
    /**
     *
     * 给用户充值
     */
    Result<UserInfo> chargeToUser(String server, long userId, int gold, int coin, int coupon, String order);

    /**
     * 赠送物品给玩家
     */
    int givePresentToUser(String server, long playerId, String title, String content);

    /**
     * 根据用户名字查询用户的Id
     */
    Result<Long> queryUser(String server, String userName);

    /**
     * 根据角色名字查询角色id
     */
    Result<Long> queryPlayer(String server, String playerName);

    /**
     * 根据userId 查询用户信息
     */
    Result<UserInfo> getUserInfoByUser(String server, long userId);


    /**
     * 根据用户名查询用户信息
     */
    Result<UserInfo> getUserInfoByUser(String server, String userName);

    /**
     * 根据角色id查询用户信息
     */
    Result<UserInfo> getUserInfoByPlayer(String server, long playerId);


    /**
     * 根据角色名查询用户信息
     */
    Result<UserInfo> getUserInfoByPlayer(String server, String playerName);
}
