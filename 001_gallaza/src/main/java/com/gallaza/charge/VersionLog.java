/*
 * Spring component that logs the fixed version mark and the injected default currency at error
 * level once during startup.
 */
package com.gallaza.charge;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VersionLog {

    @Autowired
    @Qualifier("default_currency")
    private String default_currency = "";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public final static String VERSION_MARK = "2014-08-21 16:17";

    /**
     * Runs once after injection, so default_currency holds the bean named default_currency, not
     * the empty initializer.
     */
    @PostConstruct
    private void log() {
        logger.error("当前充值服版本掩码 [{}]", VERSION_MARK);
        logger.error("默认的货币类型 [{}]", default_currency);
    }

}
