/*
 * Defines three groups of system parameters for publishing promotion events, each an enum
 * implementing SystemParam. Every constant carries four strings: an identifier returned by getStr,
 * a key, a Chinese description and a default value. Within one enum all constants share the same
 * prefix from getPreParaStr and differ only by key. PUBLISH_CHANNEL lists publish channels,
 * JD_PARA holds interface settings and the promotion bill module numbers to publish, and
 * EVENT_PUBLISH names the task group, the factory list and the split, create and send-item task
 * steps for each promotion kind.
 */
package com.calnotor.omp.eventbus.rewrite.utils;

import com.calnotor.ocp.common.sysparam.SystemParam;

/**
 * Only nests the enums; it declares no fields or methods of its own.
 */
public class SysParaJd {

    /**
     * A single constant; its prefix "event.publish" lacks the "omp." start that the other two
     * enums use.
     */
    public static enum PUBLISH_CHANNEL implements SystemParam {

        /**
         * Identifier and default value are both "JD".
         */
        JD("JD", "jd.code", "京东到家", "JD");

        /**
         * Returned by getStr; in this enum it matches the constant name.
         */
        String str;

        String key;

        String desc;

        String defaultVal;

        PUBLISH_CHANNEL(String str, String key, String desc, String defaultVal) {
            this.str = str;
            this.key = key;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }

        public String getStr() {
            return this.str;
        }

        public String getKey() {
            return this.key;
        }

        public String getDesc() {
            return this.desc;
        }

        /**
         * Fixed for all constants, so adding a channel changes only its key, not this prefix.
         */
        public String getPreParaStr() {
            return "event.publish";
        }

        public String getDefaultVal() {
            return this.defaultVal;
        }
    }

    /**
     * Every default here is a string, so a caller wanting a number or flag must convert it.
     */
    public static enum JD_PARA implements SystemParam {

        /**
         * Defaults to "N", a one-letter flag value.
         */
        TESTMODE("TESTMODE", "testMode", "京东接口测试模式","N"),
        /**
         * The default base address ends with a slash.
         */
        URL("URL", "url", "京东接口url","https://openapi.jddj.com/djapi/"),
        BARGAIN_BILLMODULEID("BARGAIN_BILLMODULEID", "bargain.billmoduleid", "特价活动-要发布的促销单模块号","6002233"),
        FULLGIFT_BILLMODULEID("FULLGIFT_BILLMODULEID", "fullgift.billmoduleid", "买赠活动-要发布的促销单模块号","6001244"),
        SUITFIXPRICE_BILLMODULEID("SUITFIXPRICE_BILLMODULEID", "suitFixPrice.billmoduleid", "套餐活动-要发布的促销单模块号","6002202"),
        FULLQUOTACUT_BILLMODULEID("FULLQUOTACUT_BILLMODULEID", "fullquotacut.billmoduleid", "满减活动-要发布的促销单模块号","6001242"),
        NTHPIECECUT_BILLMODULEID("NTHPIECECUT_BILLMODULEID", "nthPieceCut.billmoduleid", "第N件直降活动-要发布的促销单模块号","6001230"),
        NTHPIECEREBATE_BILLMODULEID("NTHPIECEREBATE_BILLMODULEID", "nthPieceRebate.billmoduleid", "第N件折扣活动-要发布的促销单模块号","6001231"),
        FULLPIECEFIXPRICE_BILLMODULEID("FULLPIECEFIXPRICE_BILLMODULEID", "fullPieceFixPrice.billmoduleid", "N件M元活动-要发布的促销单模块号","6001233"),
        NTHPIECESPECIALPRICE_BILLMODULEID("NTHPIECESPECIALPRICE_BILLMODULEID", "nthPieceSpecialPrice.billmoduleid","第N件优惠价活动-要发布的促销单模块号", "6001232"),
        /**
         * Unlike the other module settings, the default holds two comma-separated module numbers,
         * and its first, 6001235, is also the default of FULLPIECEREBATE_BILLMODULEID, so a reader
         * of this value must split a list rather than parse one number.
         */
        FULLPIECEORQUOTAREBATE_BILLMODULEID("FULLPIECEORQUOTAREBATE_BILLMODULEID", "fullPieceOrQuotaRebate.billmoduleid","多买多折活动-要发布的促销单模块号", "6001235,6001234"),
        FULLPIECEREBATE_BILLMODULEID("FULLPIECEREBATE_BILLMODULEID", "fullPieceRebate.billmoduleid", "满件折扣活动-要发布的促销单模块号","6001235"),
        DISCOUNT_BILLMODULEID("DISCOUNT_BILLMODULEID", "discount.billmoduleid", "单品折扣-要发布的促销单模块号","6002203");


        String str;

        String key;

        String desc;

        String defaultVal;

        JD_PARA(String str, String key, String desc, String defaultVal) {
            this.str = str;
            this.key = key;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }

        public String getStr() {
            return this.str;
        }

        public String getKey() {
            return this.key;
        }

        public String getDesc() {
            return this.desc;
        }

        /**
         * Shared by every module number, TESTMODE and URL, so keys only need to be unique within
         * this enum.
         */
        public String getPreParaStr() {
            return "omp.event.publish.jd";
        }

        public String getDefaultVal() {
            return this.defaultVal;
        }
    }

    /**
     * Apart from EVENT_TASK_GROUP, every constant defaults to an empty string.
     */
    public enum EVENT_PUBLISH implements SystemParam {

        /**
         * The identifier "EVENT_GROUP" differs from the constant name, and the default group is
         * "EVENT_PUBLISH".
         */
        EVENT_TASK_GROUP("EVENT_GROUP", "event.group", "默认任务分组", "EVENT_PUBLISH"),

        /**
         * Per its description the value is a comma-separated list of factory names; the empty
         * default names none.
         */
        EVENT_TASK_FACTORYS("EVENT_FACTORYS", "event.factorys", "促销活动分发初始任务创建工厂名称列表,使用逗号分隔", ""),

        JD_BARGAIN_SPLIT("JD_BARGAIN_SPLIT", "jd.bargain.split", "京东到家特价活动-拆分活动", ""),
        JD_BARGAIN_CREATE("JD_BARGAIN_CREATE", "jd.bargain.create", "京东到家特价活动-创建商品任务", ""),
        JD_BARGAIN_SEND_ITEM("JD_BARGAIN_SEND_ITEM", "jd.bargain.senditem", "京东到家特价活动-发布商品", ""),

        /**
         * The identifier carries a "_MASTER" suffix that the constant name lacks, so getStr and
         * name() give different strings here and in several other constants.
         */
        JD_DISCOUNT_CREATE("JD_DISCOUNT_CREATE_MASTER", "jd.discount.create", "京东到家折扣活动-创建活动主体", ""),

        JD_FULLQUOTAGIFT_CREATE("JD_FULLQUOTAGIFT_CREATE_MASTER", "jd.fullQuotaGift.create", "京东到家满额赠活动-创建活动主体", ""),

        JD_SUITFIXPRICE_CREATE("JD_SUITFIXPRICE_CREATE_MASTER", "jd.suitFixPrice.create", "京东到家套餐活动-创建活动主体", ""),

        JD_FULLQUOTACUT_CREATE("JD_FULLQUOTACUT_CREATE_MASTER", "jd.fullQuotaCut.create", "京东到家满减活动-创建活动主体", ""),

        JD_NTHPIECECUT_CREATE("JD_NTHPIECECUT_CREATE", "jd.nthPieceCut.create", "京东到家第N件直降活动-创建活动主体", ""),

        JD_NTHPIECEREBATE_CREATE("JD_NTHPIECEREBATE_CREATE", "jd.nthPieceRebate.create", "京东到家第N件折扣活动-创建活动主体", ""),

        JD_NTHPIECEREBATE_SPLIT("JD_NTHPIECEREBATE_SPLIT", "jd.nthPieceRebate.split", "京东到家第N件折扣活动-拆分活动",""),
        JD_NTHPIECEREBATE_SEND_ITEM("JD_NTHPIECEREBATE_SEND_ITEM", "jd.nthPieceRebate.senditem", "京东到家第N件折扣活动-发布商品",""),

        JD_NTHPIECESPECIALPRICE_CREATE("JD_NTHPIECESPECIALPRICE_CREATE", "jd.nthPieceSpecialPrice.create", "京东到家第N件优惠价活动-创建活动主体", ""),

        JD_FULLPIECEFIXPRICE_CREATE("JD_FULLPIECEFIXPRICE_CREATE", "jd.fullPieceFixPrice.create", "京东到家N件M元活动-创建活动主体", ""),
        JD_FULLPIECEFIXPRICE_SPLIT("JD_FULLPIECEFIXPRICE_SPLIT", "jd.fullPieceFixPrice.split", "京东到家N件M元活动-拆分活动", ""),
        JD_FULLPIECEFIXPRICE_SEND_ITEM("JD_FULLPIECEFIXPRICE_SEND_ITEM", "jd.fullPieceFixPrice.senditem", "京东到家N件M元活动-发布商品",""),

        /**
         * Uses the same key "jd.fullQuotaCut.create" and prefix as JD_FULLQUOTACUT_CREATE, so the
         * two constants point at one setting; the split and send-item keys below reuse the same
         * fullQuotaCut stem.
         */
        JD_FULLQUOTASTAIRSCUT_CREATE("JD_FULLQUOTASTAIRSCUT_CREATE", "jd.fullQuotaCut.create", "京东到家满减活动-创建活动主体", ""),
        JD_FULLQUOTASTAIRSCUT_SPLIT("JD_FULLQUOTASTAIRSCUT_SPLIT", "jd.fullQuotaCut.split", "京东到家满减活动-拆分活动", ""),
        JD_FULLQUOTASTAIRSCUT_SEND_ITEM("JD_FULLQUOTASTAIRSCUT_SEND_ITEM", "jd.fullQuotaCut.senditem", "京东到家满减活动-发布商品", ""),

        JD_FULLPIECEORQUOTAREBATE_CREATE("JD_FULLPIECEORQUOTAREBATE_CREATE", "jd.fullPieceOrQuotaRebate.create", "京东到家多买多折活动-创建活动主体", ""),
        JD_FULLPIECEORQUOTAREBATE_SPLIT("JD_FULLPIECEORQUOTAREBATE_SPLIT", "jd.fullPieceOrQuotaRebate.split", "京东到家多买多折活动-拆分活动", ""),
        JD_FULLPIECEORQUOTAREBATE_SEND_ITEM("JD_FULLPIECEORQUOTAREBATE_SEND_ITEM", "jd.fullPieceOrQuotaRebate.senditem", "京东到家多买多折活动-发布商品", ""),
        JD_FULLQUOTAREBATE_CREATE("JD_FULLQUOTAREBATE_CREATE_MASTER", "jd.fullQuotaRebate.create", "京东到家满额折扣活动-创建活动主体", ""),


        JD_FULLGIFT_SPLIT("JD_FULLGIFT_SPLIT", "jd.fullGift.split", "京东到家买赠活动-拆分活动",""),
        JD_FULLGIFT_SEND_ITEM("JD_FULLGIFT_SEND_ITEM", "jd.fullGift.senditem", "京东买赠满减活动-发布商品",""),

        JD_FULLGIFT_CREATE("JD_FULLGIFT_CREATE_MASTER", "jd.fullGift.create", "买赠活动-创建商品任务", "");

        /**
         * Package-private and not final, like the other three fields, so only the getters expose
         * them outside this package.
         */
        String str;

        String key;

        String desc;

        String defaultVal;

        EVENT_PUBLISH(String str, String key, String desc, String defaultVal) {
            this.str = str;
            this.key = key;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }

        public String getStr() {
            return this.str;
        }

        public String getKey() {
            return this.key;
        }

        public String getDesc() {
            return this.desc;
        }

        /**
         * Shared by all task constants, so every key in this enum must stay distinct for two
         * constants to map to different settings.
         */
        public String getPreParaStr() {
            return "omp.event.publish";
        }

        public String getDefaultVal() {
            return this.defaultVal;
        }
    }

}
