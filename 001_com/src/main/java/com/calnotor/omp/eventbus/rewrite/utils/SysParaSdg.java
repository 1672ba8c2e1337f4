/*
 * Declares three enums of system parameters for publishing promotion events on the SDG channel.
 * Each constant implements SystemParam by carrying four strings: a str label, a key, a description
 * and a default value. Each enum returns one fixed prefix from getPreParaStr, so all its constants
 * share that prefix and only their keys tell them apart. PUBLISH_CHANNEL holds the channel code.
 * SDG_PARA holds interface settings and the bill module numbers to publish for each activity type.
 * EVENT_PUBLISH holds the task group, the factory list and the split, create and send-item task
 * steps.
 */
package com.calnotor.omp.eventbus.rewrite.utils;

import com.calnotor.ocp.common.sysparam.SystemParam;

public class SysParaSdg {
    /**
     * Channel-level parameters under the "event.publish" prefix, which differs from the
     * "omp.event.publish…" prefixes the other two enums use.
     */
    public enum PUBLISH_CHANNEL implements SystemParam {

        /**
         * Its str and its default value are both "SDG", so a lookup that falls back to the default
         * still yields the same code as the label.
         */
        SDG("SDG", "sdg.code", "闪电购", "SDG");

        /**
         * These four fields are set once by the constructor, and the getters return them
         * unchanged.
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

        @Override
        public String getStr() {
            return str;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getDesc() {
            return desc;
        }

        /**
         * The prefix is the same for every constant, whatever its key.
         */
        @Override
        public String getPreParaStr() {
            return "event.publish";
        }

        @Override
        public String getDefaultVal() {
            return defaultVal;
        }
    }

    /**
     * Interface settings and, per promotion type, the bill module numbers whose promotion bills
     * are to be published.
     */
    public enum SDG_PARA implements SystemParam {

        /**
         * Its default is the single letter "N", following the same Y/N style the description
         * implies for the test-mode switch.
         */
        TESTMODE("TESTMODE", "testMode", "闪电购接口测试模式", "N"),
        URL("URL", "url", "闪电购接口url", "http://api.51xianqu.com/router/rest"),
        /**
         * A default may hold several module numbers separated by commas, as here with two, so
         * readers of the value must split it rather than treat it as one number.
         */
        BARGAIN_BILLMODULEID("BARGAIN_BILLMODULEID", "bargain.billmoduleid", "特价活动-要发布的促销单模块号", "6002233,6002203"),
        FULLGIFT_BILLMODULEID("FULLGIFT_BILLMODULEID", "fullgift.billmoduleid", "买赠活动-要发布的促销单模块号", "6001244"),
        SUITFIXPRICE_BILLMODULEID("SUITFIXPRICE_BILLMODULEID", "suitFixPrice.billmoduleid", "套餐活动-要发布的促销单模块号", "6002202"),
        FULLQUOTACUT_BILLMODULEID("FULLQUOTACUT_BILLMODULEID", "fullquotacut.billmoduleid", "满减活动-要发布的促销单模块号", "6001242"),
        NTHPIECECUT_BILLMODULEID("NTHPIECECUT_BILLMODULEID", "nthPieceCut.billmoduleid", "第N件直降活动-要发布的促销单模块号", "6001230"),
        NTHPIECEREBATE_BILLMODULEID("NTHPIECEREBATE_BILLMODULEID", "nthPieceRebate.billmoduleid", "第N件折扣活动-要发布的促销单模块号", "6001231"),
        FULLPIECEFIXPRICE_BILLMODULEID("FULLPIECEFIXPRICE_BILLMODULEID", "fullPieceFixPrice.billmoduleid", "N件M元活动-要发布的促销单模块号", "6001233"),
        NTHPIECESPECIALPRICE_BILLMODULEID("NTHPIECESPECIALPRICE_BILLMODULEID", "nthPieceSpecialPrice.billmoduleid", "第N件优惠价活动-要发布的促销单模块号", "6001232"),
        /**
         * A module number can sit under more than one constant: 6001235 appears here and in
         * FULLPIECEREBATE_BILLMODULEID, and 6002203 appears in both BARGAIN_BILLMODULEID and
         * DISCOUNT_BILLMODULEID.
         */
        FULLPIECEORQUOTAREBATE_BILLMODULEID("FULLPIECEORQUOTAREBATE_BILLMODULEID", "fullPieceOrQuotaRebate.billmoduleid", "多买多折活动-要发布的促销单模块号", "6001235,6001234"),
        FULLPIECEREBATE_BILLMODULEID("FULLPIECEREBATE_BILLMODULEID", "fullPieceRebate.billmoduleid", "满件折扣活动-要发布的促销单模块号", "6001235"),
        DISCOUNT_BILLMODULEID("DISCOUNT_BILLMODULEID", "discount.billmoduleid", "单品折扣-要发布的促销单模块号", "6002203"),


        ;

        /**
         * These fields mirror those of PUBLISH_CHANNEL and are filled in the same way by the
         * constructor.
         */
        String str;
        String key;
        String desc;
        String defaultVal;

        SDG_PARA(String str, String key, String desc, String defaultVal) {
            this.str = str;
            this.key = key;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }

        @Override
        public String getStr() {
            return str;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getDesc() {
            return desc;
        }

        /**
         * A longer prefix than EVENT_PUBLISH's "omp.event.publish", so these keys sit one level
         * deeper under "sdg".
         */
        @Override
        public String getPreParaStr() {
            return "omp.event.publish.sdg";
        }

        @Override
        public String getDefaultVal() {
            return defaultVal;
        }
    }

    /**
     * Task-related parameters. Most constants name one step (split, create or send-item) of a
     * promotion type, and all of their defaults are empty strings.
     */
    public enum EVENT_PUBLISH implements SystemParam {
        /**
         * This is the only constant here with a non-empty default, the group name "EVENT_PUBLISH".
         */
        EVENT_TASK_GROUP("EVENT_GROUP", "event.group", "默认任务分组", "EVENT_PUBLISH"),
        /**
         * The description states that the value is a comma-separated list of factory names.
         */
        EVENT_TASK_FACTORYS("EVENT_FACTORYS", "event.factorys", "促销活动分发初始任务创建工厂名称列表,使用逗号分隔", ""),

        SDG_BARGAIN_SPLIT("SDG_BARGAIN_SPLIT", "sdg.bargain.split", "闪电购特价活动-拆分活动", ""),
        SDG_BARGAIN_CREATE("SDG_BARGAIN_CREATE", "sdg.bargain.create", "闪电购特价活动-创建商品任务", ""),
        SDG_BARGAIN_SEND_ITEM("SDG_BARGAIN_SEND_ITEM", "sdg.bargain.senditem", "闪电购特价活动-发布商品", ""),

        /**
         * The str label here ends in "_MASTER" while the constant name does not, so a lookup by
         * name and a lookup by str give different strings. The same holds for several other CREATE
         * constants.
         */
        SDG_DISCOUNT_CREATE("SDG_DISCOUNT_CREATE_MASTER", "sdg.discount.create", "闪电购折扣活动-创建活动主体", ""),
        SDG_FULLQUOTAGIFT_CREATE("SDG_FULLQUOTAGIFT_CREATE_MASTER", "sdg.fullQuotaGift.create", "闪电购满额赠活动-创建活动主体", ""),

        SDG_SUITFIXPRICE_CREATE("SDG_SUITFIXPRICE_CREATE_MASTER", "sdg.suitFixPrice.create", "闪电购套餐活动-创建活动主体", ""),
        SDG_FULLQUOTACUT_CREATE("SDG_FULLQUOTACUT_CREATE_MASTER", "sdg.fullQuotaCut.create", "闪电购满减活动-创建活动主体", ""),
        SDG_NTHPIECECUT_CREATE("SDG_NTHPIECECUT_CREATE", "sdg.nthPieceCut.create", "闪电购第N件直降活动-创建活动主体", ""),
        SDG_NTHPIECEREBATE_CREATE("SDG_NTHPIECEREBATE_CREATE", "sdg.nthPieceRebate.create", "闪电购第N件折扣活动-创建活动主体", ""),
        SDG_NTHPIECEREBATE_SPLIT("SDG_NTHPIECEREBATE_SPLIT", "sdg.nthPieceRebate.split", "闪电购第N件折扣活动-拆分活动", ""),
        SDG_NTHPIECEREBATE_SEND_ITEM("SDG_NTHPIECEREBATE_SEND_ITEM", "sdg.nthPieceRebate.senditem", "闪电购第N件折扣活动-发布商品", ""),

        SDG_NTHPIECESPECIALPRICE_CREATE("SDG_NTHPIECESPECIALPRICE_CREATE", "sdg.nthPieceSpecialPrice.create", "闪电购第N件优惠价活动-创建活动主体", ""),

        SDG_FULLPIECEFIXPRICE_CREATE("SDG_FULLPIECEFIXPRICE_CREATE", "sdg.fullPieceFixPrice.create", "闪电购N件M元活动-创建活动主体", ""),
        SDG_FULLPIECEFIXPRICE_SPLIT("SDG_FULLPIECEFIXPRICE_SPLIT", "sdg.fullPieceFixPrice.split", "闪电购N件M元活动-拆分活动", ""),
        SDG_FULLPIECEFIXPRICE_SEND_ITEM("SDG_FULLPIECEFIXPRICE_SEND_ITEM", "sdg.fullPieceFixPrice.senditem", "闪电购N件M元活动-发布商品", ""),

        SDG_FULLQUOTASTAIRSCUT_CREATE("SDG_FULLQUOTASTAIRSCUT_CREATE", "sdg.fullQuotaCut.create", "闪电购满减活动-创建活动主体", ""),
        SDG_FULLQUOTASTAIRSCUT_SPLIT("SDG_FULLQUOTASTAIRSCUT_SPLIT", "sdg.fullQuotaCut.split", "闪电购满减活动-拆分活动", ""),
        SDG_FULLQUOTASTAIRSCUT_SEND_ITEM("SDG_FULLQUOTASTAIRSCUT_SEND_ITEM", "sdg.fullQuotaCut.senditem", "闪电购满减活动-发布商品", ""),

        SDG_FULLPIECEORQUOTAREBATE_CREATE("SDG_FULLPIECEORQUOTAREBATE_CREATE", "sdg.fullPieceOrQuotaRebate.create", "闪电购多买多折活动-创建活动主体", ""),
        SDG_FULLPIECEORQUOTAREBATE_SPLIT("SDG_FULLPIECEORQUOTAREBATE_SPLIT", "sdg.fullPieceOrQuotaRebate.split", "闪电购多买多折活动-拆分活动", ""),
        SDG_FULLPIECEORQUOTAREBATE_SEND_ITEM("SDG_FULLPIECEORQUOTAREBATE_SEND_ITEM", "sdg.fullPieceOrQuotaRebate.senditem", "闪电购多买多折活动-发布商品", ""),


        SDG_FULLQUOTAREBATE_CREATE("SDG_FULLQUOTAREBATE_CREATE_MASTER", "sdg.fullQuotaRebate.create", "闪电购满额折扣活动-创建活动主体", ""),

        SDG_FULLGIFT_SPLIT("SDG_FULLGIFT_SPLIT", "sdg.fullGift.split", "闪电购买赠活动-拆分活动", ""),
        SDG_FULLGIFT_SEND_ITEM("SDG_FULLGIFT_SEND_ITEM", "sdg.fullGift.senditem", "闪电购买赠满减活动-发布商品", ""),
        SDG_FULLGIFT_CREATE("SDG_FULLGIFT_CREATE_MASTER", "sdg.fullGift.create", "买赠活动-创建商品任务", ""),

        ;

        /**
         * Same four-field layout as the other two enums, set once in the constructor.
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

        @Override
        public String getStr() {
            return str;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getDesc() {
            return desc;
        }

        /**
         * A shared prefix for every task key in this enum.
         */
        @Override
        public String getPreParaStr() {
            return "omp.event.publish";
        }

        @Override
        public String getDefaultVal() {
            return defaultVal;
        }
    }
}
