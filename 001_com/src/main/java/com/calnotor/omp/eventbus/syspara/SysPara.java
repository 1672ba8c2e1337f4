/*
 * Groups three sets of system parameter definitions for activity publishing, each an enum
 * implementing SystemParam. Every constant carries four strings: a symbolic name returned by
 * getStr, a dotted key returned by getKey, a description and a default value. Each enum also
 * reports one fixed prefix from getPreParaStr, shared by all its constants. The enums hold no
 * mutable state; values are set only through their constructors.
 */
package com.calnotor.omp.eventbus.syspara;

import com.calnotor.ocp.common.sysparam.SystemParam;

@Deprecated
public class SysPara
{
    // 活动发布渠道
    public enum PUBLISH_CHANNEL implements SystemParam
    {
        /**
         * The only channel constant; its default value equals its symbolic name.
         */
        WDK("WDK", "wdk.code", "淘鲜达", "WDK");
        String key;

        String desc;

        String defaultVal;

        String str;

        @Override
        public String getStr()
        {
            return str;
        }

        @Override
        public String getKey()
        {
            return key;
        }

        @Override
        public String getDesc()
        {
            return desc;
        }

        @Override
        public String getPreParaStr()
        {
            return "activity.publish";
        }

        @Override
        public String getDefaultVal()
        {
            return defaultVal;
        }

        /**
         * The parameter order differs from the field names: the first argument becomes str and the
         * second becomes key, so for WDK getStr gives "WDK" and getKey gives "wdk.code".
         */
        PUBLISH_CHANNEL(String key, String value, String desc, String defaultVal)
        {
            this.str = key;
            this.key = value;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }
    }

    // 淘鲜达接口相关参数
    public enum WDK_PARA implements SystemParam
    {
        /**
         * TESTMODE defaults to "N"; the default is a flag string, not a boolean.
         */
        TESTMODE("TESTMODE", "testMode", "淘鲜达接口测试模式", "N"),
        /**
         * The three PRCMODE constants map each pricing mode (fixed price, discount rate, discount
         * amount) to the activity type name given as its default.
         */
        PRCMODE_1("PRCMODE_1", "prcmode.discount_price", "指定价格对应的活动类型", "itemFixPrice"),
        PRCMODE_2("PRCMODE_2", "prcmode.discount_rate", "指定折扣率对应的活动类型", "itemDiscount"),
        PRCMODE_3("PRCMODE_3", "prcmode.discount_amt", "指定折扣金额对应的活动类型", "itemDecreaseMoney"),

        URL("URL", "url", "淘鲜达接口url", "http://gw.api.taobao.com/router/rest"),
        APPKEY("APPKEY", "appkey", "淘鲜达接口appkey", "YOUR_APP_KEY"),
        SECRET("SECRET", "secret", "淘鲜达接口secret", "YOUR_APP_SECRET"),
        SESSIONKEY("SESSIONKEY", "sessionkey", "淘鲜达接口SessionKey", "YOUR_SESSION_KEY"),

        /**
         * An empty default here means no bill module number unless one is configured, while the
         * item pool entries below carry numeric defaults.
         */
        ITEMDISCOUNT_BILLMODULEID("ITEMDISCOUNT_BILLMODULEID", "itemdiscount.billmoduleid", "淘鲜达降价活动-要发布的促销单模块号", ""),
        ITEMPOOL_BILLMODULEID("ITEMPOOL_BILLMODULEID", "itempool.billmoduleid", "淘鲜达商品池活动-要发布的促销单模块号", "6002201"),
        /**
         * The default holds two module numbers separated by a comma, so a reader must split it
         * rather than treat it as one value.
         */
        ITEMPOOL_RULEMODULEID("ITEMPOOL_RULE_BILLMODULEID", "itempool.rulemoduleid", "淘鲜达商品池活动-要发布的促销单模块号", "6001205,6001209");

        String key;

        String desc;

        String defaultVal;

        String str;

        @Override
        public String getStr()
        {
            return str;
        }

        @Override
        public String getKey()
        {
            return key;
        }

        @Override
        public String getDesc()
        {
            return desc;
        }

        @Override
        public String getPreParaStr()
        {
            // Shared by every WDK_PARA constant, so all of them sit under one common prefix
            // alongside their own keys.
            return "omp.activity.publish.wdk";
        }

        @Override
        public String getDefaultVal()
        {
            return defaultVal;
        }

        WDK_PARA(String key, String value, String desc, String defaultVal)
        {
            this.str = key;
            this.key = value;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }
    }

    // 活动发布直接配置属性
    public enum ACTIVITY_PUBLISH implements SystemParam
    {
        TASK_GROUP("TASK_GROUP", "task.group", "默认任务分组", "ACTIVITY_PUBLISH"),
        /**
         * Factory names are expected as one comma-separated string; the empty default means no
         * names are listed.
         */
        TASK_FACTORYS("TASK_FACTORYS", "task.factorys", "促销活动分发初始任务创建工厂名称列表,使用逗号分隔", ""),

        WDK_ITEMPOOL_SPLIT("WDK_ITEMPOOL_SPLIT", "wdk.itempool.split", "淘鲜达商品池活动-按淘鲜达规则拆分活动", ""),
        WDK_ITEMPOOL_CREATE("WDK_ITEMPOOL_CREATE", "wdk.itempool.create", "淘鲜达商品池活动-创建淘鲜达活动单", ""),
        WDK_ITEMPOOL_ADDITEM("WDK_ITEMPOOL_ADDITEM", "wdk.itempool.additem", "淘鲜达商品池活动-添加活动商品", ""),

        WDK_ITEMDISCOUNT_CREATE_MASTER("WDK_ITEMDISCOUNT_CREATE_MASTER", "wdk.itemdiscount.createmaster", "淘鲜达降价活动-创建活动主体", ""),
        WDK_ITEMDISCOUNT_CREATE_ITEM("WDK_ITEMDISCOUNT_CREATE_ITEM", "wdk.itemdiscount.createitem", "淘鲜达降价活动-创建商品任务", ""),
        WDK_ITEMDISCOUNT_SEND_ITEM("WDK_ITEMDISCOUNT_SEND_ITEM", "wdk.itemdiscount.senditem", "淘鲜达降价活动-发布商品", ""),

        /**
         * SPLIT_HANDLE and SEND_HANDLE use single-word keys, unlike the dotted keys of the WDK
         * task entries above.
         */
        SPLIT_HANDLE("SPLIT_HANDLE", "split", "活动分解对象", ""),
        SEND_HANDLE("SEND_HANDLE", "send", "转换并发送第三方对象", "");

        String key;

        String desc;

        String defaultVal;

        String str;

        @Override
        public String getStr()
        {
            return str;
        }

        @Override
        public String getKey()
        {
            return key;
        }

        @Override
        public String getDesc()
        {
            return desc;
        }

        @Override
        public String getPreParaStr()
        {
            // Every ACTIVITY_PUBLISH constant reports this single prefix.
            return "omp.activity.publish";
        }

        @Override
        public String getDefaultVal()
        {
            return defaultVal;
        }

        /**
         * As in the other enums, the first argument is stored as str and the second as key.
         */
        ACTIVITY_PUBLISH(String key, String value, String desc, String defaultVal)
        {
            this.str = key;
            this.key = value;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }
    }
}
