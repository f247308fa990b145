/*
 * Writes one comma-separated line per charge or extra outcome to the logger named "PAY_LOG", with
 * each item written as "name:value". Error outcomes go out at info level and successes at debug
 * level. Each method checks its level before building the text, so no string is assembled when
 * that level is off. All members are static helpers on an abstract class.
 */
package com.gallaza.charge.log;

import com.gallaza.charge.entity.Server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PayLogger {

    public static final String DELIMITER_BETWEEN_ITEMS = ",";
    public static final String DELIMITER_ARGS = ":";

    private static final Logger logger = LoggerFactory.getLogger("PAY_LOG");

    /**
     * A name and value pair whose toString gives, for example, "gold:100", or "gold:null" for a
     * null value.
     */
    static class Term {
        String name;
        Object value;

        static Term valueOf(String name, Object value) {
            Term result = new Term();
            result.name = name;
            result.value = value;

            return result;
        }

        @Override
        public String toString() {
            return name + DELIMITER_ARGS + value;
        }
    }

    /**
     * Appends each item followed by a comma, then deletes the trailing comma. Two terms give, for
     * example, "order:A1,money:6", and no items give an empty string.
     */
    private static String getLogContent(Object... objects) {
        StringBuilder builder = new StringBuilder();
        for (Object obj : objects) {
            builder.append(obj).append(DELIMITER_BETWEEN_ITEMS);
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    public static void chargeError(Server server, String order, long userId,
                                   int money, int gold, int goodsId, int result) {
        if (logger.isInfoEnabled()) {
            // Fields always appear in this order, with userId written under the name "target". An
            // example line is
            // "operator:OP,server:S,order:A1,target:7,money:6,gold:60,goodsId:3,result:1".
            String content = getLogContent(
                    Term.valueOf("operator", server.getOperator()),
                    Term.valueOf("server", server.getServer()),
                    Term.valueOf("order", order),
                    Term.valueOf("target", userId),
                    Term.valueOf("money", money),
                    Term.valueOf("gold", gold),
                    Term.valueOf("goodsId", goodsId),
                    Term.valueOf("result", result));
            logger.info(content);
        }
    }

    public static void chargeSuccess(Server server, String order, long userId,
                                     int money, int gold, int goodsId, int result) {
        // Logging at debug means successes disappear when the logger allows only info and above.
        if (logger.isDebugEnabled()) {
            String content = getLogContent(Term.valueOf("operator", server.getOperator()),
                    Term.valueOf("server", server.getServer()),
                    Term.valueOf("order", order), Term.valueOf("target", userId),
                    Term.valueOf("money", money), Term.valueOf("gold", gold),
                    Term.valueOf("goodsId", goodsId), Term.valueOf("result", result));
            logger.debug(content);
        }
    }

    public static void chargeSuccess(Server server, String order, long userId, int money, int gold, int goodsId, int result, String message) {
        if (logger.isDebugEnabled()) {
            // Unlike the other success overload, this one adds a "message" item just before
            // "result".
            String content = getLogContent(Term.valueOf("operator", server.getOperator()),
                    Term.valueOf("server", server.getServer()),
                    Term.valueOf("order", order), Term.valueOf("target", userId),
                    Term.valueOf("money", money), Term.valueOf("gold", gold),
                    Term.valueOf("goodsId", goodsId),
                    Term.valueOf("message", message),
                    Term.valueOf("result", result));
            logger.debug(content);
        }
    }

    public static void extraError(Server server, String order, long userId, String extraId, int result) {
        if (logger.isInfoEnabled()) {
            // Extra outcomes carry "extra" in place of the money, gold and goods fields.
            String content = getLogContent(Term.valueOf("operator", server.getOperator()),
                    Term.valueOf("server", server.getServer()),
                    Term.valueOf("order", order), Term.valueOf("target", userId),
                    Term.valueOf("extra", extraId), Term.valueOf("result", result));
            logger.info(content);
        }
    }

    public static void extraSuccess(Server server, String order, long userId,
                                    String extraId, int result) {
        if (logger.isDebugEnabled()) {
            // Same fields as extraError, but logged at debug level.
            String content = getLogContent(Term.valueOf("operator", server.getOperator()),
                    Term.valueOf("server", server.getServer()),
                    Term.valueOf("order", order), Term.valueOf("target", userId),
                    Term.valueOf("extra", extraId), Term.valueOf("result", result));
            logger.debug(content);
        }
    }


}
