/*
 * String keys, one per charge operator, 41 in all and all distinct, so each key string maps back
 * to exactly one constant. Each value is its constant's name lower-cased with underscores removed,
 * e.g. WAN_WEI_YOU gives "wanweiyou". A new key has to keep this distinctness, or two operators
 * would share one string.
 */
package com.gallaza.charge.constant;

public interface OperatorConstant {
    
    public static final String WAN_WEI_YOU = "wanweiyou";
    public static final String KAI_YING = "kaiying";
    public static final String TAN_WAN = "tanwan";
    public static final String YUN_OS = "yunos";
    public static final String YIYU = "yiyu";
    public static final String YY = "yy";
    /**
     * H5-prefixed keys start with "h5" followed by the rest of the name, e.g. H5_602 gives "h5602"
     * and H5_52WAN gives "h552wan".
     */
    public static final String H5_602 = "h5602";
    public static final String H5_9377 = "h59377";
    public static final String BEAR_CI = "bearci";
    public static final String WARM_BLOOD = "warmblood";
    public static final String UC = "uc";
    public static final String LIANYUN_YY = "lianyunyy";
    /**
     * Platform variants are separate keys: "yy", "yyios" and "yyh5", "papa" and "papaios", "qure"
     * and "qureios", and "gaore" and "gaoreandroid" never equal each other, so a check against one
     * key does not match its variant.
     */
    public static final String YY_IOS = "yyios";
    public static final String PAPA = "papa";
    public static final String JUN_HAI = "junhai";
    public static final String GAO_RE = "gaore";
    public static final String AI_WEI_YOU = "aiweiyou";
    public static final String PLAY_GROUND = "playground";
    public static final String UNICORN = "unicorn";
    public static final String H5_52WAN = "h552wan";
    public static final String GAO_RE_ANDROID = "gaoreandroid";
    public static final String H5_1377 = "h51377";
    public static final String H5_07073 = "h507073";
    public static final String TAO_YOU = "taoyou";
    public static final String KING_CHEER = "kingcheer";
    public static final String YYB = "yyb";
    public static final String QQ_BROWSER = "qqbrowser";
    public static final String WANBA = "wanba";
    public static final String QURE = "qure";
    public static final String QURE_IOS = "qureios";
    public static final String NINELING = "nineling";
    public static final String YY_H5 = "yyh5";
    public static final String H5_7977 = "h57977";
    public static final String H5_4399 = "h54399";
    public static final String JIN_KE = "jinke";
    public static final String SHOU_QU = "shouqu";
    public static final String ANDROID_07073 = "android07073";
    public static final String H5_7K7K = "h57k7k";
    public static final String YI_WAN = "yiwan";
    public static final String H5_915 = "h5915";
    public static final String PAPA_IOS = "papaios";

}
