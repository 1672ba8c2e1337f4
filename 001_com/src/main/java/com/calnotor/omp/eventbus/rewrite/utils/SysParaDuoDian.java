/*
 * Groups three enums that implement SystemParam. Each constant bundles an identifier string, a
 * parameter key, a Chinese description and a default value for event-publishing configuration.
 * PUBLISH_CHANNEL names the publish channel. DUODIAN_PARA holds that channel's settings: test
 * mode, interface URL and the promotion bill module numbers. EVENT_PUBLISH names the task group,
 * the factory list and one task entry per activity type. The enums share no state and need no call
 * order, and within this file their fields are assigned only by the constructors shown.
 */
package com.calnotor.omp.eventbus.rewrite.utils;

import com.calnotor.ocp.common.sysparam.SystemParam;

public class SysParaDuoDian {

    /*
     * 事件通道
     * */
    public enum PUBLISH_CHANNEL implements SystemParam {
        /**
         * The single constant's str and defaultVal are both "DUODIAN", so reading its default
         * yields the same text as its identifier.
         */
        DUODIAN("DUODIAN", "duodian.code", "多点", "DUODIAN");

        /**
         * These fields are package-private and not final; only the constructor below assigns them
         * in this file.
         */
        String key;
        String desc;
        String defaultVal;
        String str;

        /**
         * Arguments arrive as str, key, desc, defaultVal, an order that differs from the field
         * declarations above; for DUODIAN, key becomes "duodian.code".
         */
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
         * Returns one fixed prefix whatever the constant, unlike getKey which varies; this enum's
         * prefix is "event.publish", while the other two enums return prefixes starting with
         * "omp.event.publish".
         */
        public String getPreParaStr() {
            return "event.publish";
        }

        @Override
        public String getDefaultVal() {
            return defaultVal;
        }
    }

    /*
     *多点渠道配置项
     * */
    public enum DUODIAN_PARA implements SystemParam {
        /**
         * TESTMODE maps key "testMode" to default "N"; keys in this enum mix all-lowercase and
         * camelCase forms, for example "fullquotacut" beside "nthPieceCut".
         */
        TESTMODE("TESTMODE", "testMode", "多点接口测试模式", "N"),
        URL("URL", "url", "多点接口url", "https://xxxx.com/{channel}/"),
        /**
         * Each *_BILLMODULEID constant carries a seven-digit module number as its default, held as
         * a String like every other value here.
         */
        BARGAIN_BILLMODULEID("BARGAIN_BILLMODULEID", "bargain.billmoduleid", "特价活动-要发布的促销单模块号", "6002233"),
        FULLGIFT_BILLMODULEID("FULLGIFT_BILLMODULEID", "fullgift.billmoduleid", "买赠活动-要发布的促销单模块号", "6001244"),
        SUITFIXPRICE_BILLMODULEID("SUITFIXPRICE_BILLMODULEID", "suitFixPrice.billmoduleid", "套餐活动-要发布的促销单模块号", "6002202"),
        FULLQUOTACUT_BILLMODULEID("FULLQUOTACUT_BILLMODULEID", "fullquotacut.billmoduleid", "满减活动-要发布的促销单模块号", "6001242"),
        NTHPIECECUT_BILLMODULEID("NTHPIECECUT_BILLMODULEID", "nthPieceCut.billmoduleid", "第N件直降活动-要发布的促销单模块号", "6001230"),
        NTHPIECEREBATE_BILLMODULEID("NTHPIECEREBATE_BILLMODULEID", "nthPieceRebate.billmoduleid", "第N件折扣活动-要发布的促销单模块号", "6001231"),
        FULLPIECEFIXPRICE_BILLMODULEID("FULLPIECEFIXPRICE_BILLMODULEID", "fullPieceFixPrice.billmoduleid", "N件M元活动-要发布的促销单模块号", "6001233"),
        NTHPIECESPECIALPRICE_BILLMODULEID("NTHPIECESPECIALPRICE_BILLMODULEID", "nthPieceSpecialPrice.billmoduleid", "第N件优惠价活动-要发布的促销单模块号", "6001232"),
        FULLQUOTAREBATE_BILLMODULEID("FULLQUOTAREBATE_BILLMODULEID", "fullquotarebate.billmoduleid", "满额折扣活动-要发布的促销单模块号", "6001241"),
        FULLPIECEREBATE_BILLMODULEID("FULLPIECEREBATE_BILLMODULEID", "fullPieceRebate.billmoduleid", "满件折扣活动-要发布的促销单模块号", "6001235"),
        /**
         * This default, "6001244", is the same as FULLGIFT_BILLMODULEID's, so when neither is
         * overridden both activity types resolve to one module number.
         */
        FULLQUOTAGIFT_BILLMODULEID("FULLQUOTAGIFT_BILLMODULEID", "fullquotagift.billmoduleid", "满额赠活动-要发布的促销单模块号", "6001244"),
        DISCOUNT_BILLMODULEID("DISCOUNT_BILLMODULEID", "discount.billmoduleid", "单品折扣-要发布的促销单模块号", "6002203");

        String key;
        String desc;
        String defaultVal;
        String str;


        /**
         * Same argument order as the PUBLISH_CHANNEL constructor: TESTMODE gets str "TESTMODE",
         * key "testMode", its description, then default "N".
         */
        DUODIAN_PARA(String str, String key, String desc, String defaultVal) {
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
         * Fixed prefix shared by every DUODIAN_PARA constant; it extends this file's EVENT_PUBLISH
         * prefix with ".duodian".
         */
        public String getPreParaStr() {
            return "omp.event.publish.duodian";
        }

        @Override
        public String getDefaultVal() {
            return defaultVal;
        }
    }

    /*
     * 事件发布
     * */
    public enum EVENT_PUBLISH implements SystemParam {

        /**
         * The str here is "EVENT_GROUP", not the constant name, so getStr() and name() differ. The
         * same holds for EVENT_TASK_FACTORYS and for entries whose str ends in "_CREATE_MASTER".
         */
        EVENT_TASK_GROUP("EVENT_GROUP", "event.group", "默认任务分组", "EVENT_PUBLISH"),
        /**
         * Its description says the value is a list of factory names separated by commas.
         */
        EVENT_TASK_FACTORYS("EVENT_FACTORYS", "event.factorys", "促销活动分发初始任务创建工厂名称列表,使用逗号分隔", ""),
        DUODIAN_BARGAIN_CREATE("DUODIAN_BARGAIN_CREATE", "duodian.bargain.create", "多点特价活动-创建商品任务", ""),
        DUODIAN_BARGAIN_SEND_ITEM("DUODIAN_BARGAIN_SEND_ITEM", "duodian.bargain.senditem", "多点特价活动-发布商品", ""),
        DUODIAN_DISCOUNT_CREATE("DUODIAN_DISCOUNT_CREATE_MASTER", "duodian.discount.create", "多点折扣活动-创建活动主体", ""),
        DUODIAN_FULLQUOTAGIFT_CREATE("DUODIAN_FULLQUOTAGIFT_CREATE_MASTER", "duodian.fullQuotaGift.create", "多点满额赠活动-创建活动主体", ""),
        DUODIAN_SUITFIXPRICE_CREATE("DUODIAN_SUITFIXPRICE_CREATE_MASTER", "duodian.suitFixPrice.create", "多点套餐活动-创建活动主体", ""),
        DUODIAN_FULLQUOTACUT_CREATE("DUODIAN_FULLQUOTACUT_CREATE_MASTER", "duodian.fullQuotaCut.create", "多点满减活动-创建活动主体", ""),
        DUODIAN_NTHPIECECUT_CREATE("DUODIAN_NTHPIECECUT_CREATE", "duodian.nthPieceCut.create", "多点第N件直降活动-创建活动主体", ""),
        DUODIAN_NTHPIECEREBATE_CREATE("DUODIAN_NTHPIECEREBATE_CREATE", "duodian.nthPieceRebate.create", "多点第N件折扣活动-创建活动主体", ""),
        DUODIAN_NTHPIECESPECIALPRICE_CREATE("DUODIAN_NTHPIECESPECIALPRICE_CREATE", "duodian.nthPieceSpecialPrice.create", "多点第N件优惠价活动-创建活动主体", ""),
        DUODIAN_FULLPIECEFIXPRICE_CREATE("DUODIAN_FULLPIECEFIXPRICE_CREATE", "duodian.fullPieceFixPrice.create", "多点N件M元活动-创建活动主体", ""),
        /**
         * Has the same description as DUODIAN_FULLQUOTACUT_CREATE but the distinct key
         * "duodian.fullQuotaStairsCut.create", so desc alone does not identify the constant.
         */
        DUODIAN_FULLQUOTASTAIRSCUT_CREATE("DUODIAN_FULLQUOTASTAIRSCUT_CREATE", "duodian.fullQuotaStairsCut.create", "多点满减活动-创建活动主体", ""),
        DUODIAN_FULLPIECEREBATE_CREATE("DUODIAN_FULLPIECEREBATE_CREATE", "duodian.fullPieceRebate.create", "多点满件折扣活动-创建活动主体", ""),
        DUODIAN_FULLQUOTAREBATE_CREATE("DUODIAN_FULLQUOTAREBATE_CREATE_MASTER", "duodian.fullQuotaRebate.create", "多点满额折扣活动-创建活动主体", ""),
        DUODIAN_FULLGIFT_CREATE("DUODIAN_FULLGIFT_CREATE_MASTER", "duodian.fullGift.create", "买赠活动-创建商品任务", "");

        String key;
        String desc;
        String defaultVal;
        String str;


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
         * Same prefix for every EVENT_PUBLISH constant, and also the start of DUODIAN_PARA's
         * prefix.
         */
        public String getPreParaStr() {
            return "omp.event.publish";
        }

        @Override
        public String getDefaultVal() {
            return defaultVal;
        }
    }

}
