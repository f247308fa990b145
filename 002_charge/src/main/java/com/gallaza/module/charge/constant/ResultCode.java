package com.gallaza.module.charge.constant;

/**
 * Failures are negative and SUCCESS is zero, so callers can test the sign.
 */
public interface ResultCode {
    int SUCCESS = 0;
    int USER_NOT_FOUND = -8801;
    int PLAYER_NOT_FOUND = -8802;
    int CHARGE_DUPLICATE = -8803;
    int PROGRAM_EXCEPTION = -8804;
}
