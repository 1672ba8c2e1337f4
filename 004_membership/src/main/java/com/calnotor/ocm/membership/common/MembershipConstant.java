/*
 * Holds the string and integer codes the membership module compares against, grouped into nested
 * interfaces so callers write MembershipConstant.Group.NAME. Every field declared in an interface
 * is implicitly public, static and final, so these are compile-time constants shared by every
 * class that uses them.
 */
package com.calnotor.ocm.membership.common;

public interface MembershipConstant {

    /**
     * Day counts for each membership period; PeriodType codes "0" to "3" name the same four
     * periods. The values are boxed Integer objects, and 365 and 182 lie outside the cached
     * Integer range, so compare them with equals or as int values, not with ==.
     */
    public static interface PeriodDays {
        public static final Integer YEAR    = 365;
        /**
         * 半年，默认 182 天
         */
        public static final Integer HALF_YEAR    = 182;
        /**
         * 季度, 默认 90 天
         */
        public static final Integer QUARTER = 90;
        /**
         * 月 默认：30 天
         */
        public static final Integer MONTH   = 30;
    }

    public static interface OrderStatus{
        //N下单，Y已经购买，C取消订单，T订单申退
        //下单
        public static final String NEW    = "N";
        //已购买
        public static final String PAID   = "Y";
        //取消订单
        public static final String CANCEL = "C";
        //申退
        public static final String REFUND = "T";

    }


    /**
     * Payment type codes are two-digit strings compared as text, so "01" and "1" are different
     * codes; no entry here uses "03".
     */
    public static interface PayType{
        /**
         * 积分
         */
        public static final String JF  = "01";
        /**
         * 消费券
         */
        public static final String Coupon  = "02";
        /**
         * 储值卡
         */
        public static final String ValueCard = "04";
        /**
         * 折扣券
         */
        public static final String DiscountCoupon = "05";
    }

    /**
     * Period type codes are digit strings "0" to "3"; they pair by meaning with PeriodDays, as
     * MSBuyServiceImpl.getPeriodDate pairs them.
     */
    public static interface PeriodType{
        /**
         * 年费会员
         */
        public static final String YEAR = "0";
        /**
         * 半年会员
         */
        public static final String HALF_YEAR = "1";
        /**
         * 季度会员
         */
        public static final String QUARTER = "2";
        /**
         * 30天会员（月会员）
         */
        public static final String MONTH = "3";

    }

    /**
     * Account group codes run from "01" to "07" as two-digit strings; PayType uses "01", "02" and
     * "04" for its own entries.
     */
    public static interface CustAccntGroup{
        public static final String Point  = "01";

        public static final String Coupon = "02";

        public static final String Balance = "03";

        public static final String CZ = "04";

        public static final String Rule = "05";

        public static final String XF = "06";

        public static final String DX = "07";
    }

    public static interface IdType{
        public static final String CID  = "C";
    }

    public static interface ActType{
        public static final String Buy  = "1";

        public static final String Renewal = "2";
    }

    /**
     * MembershipKey is sent as the nrcktyp value when MembershipBasetypeServiceImpl.searchMember
     * asks for a customer's membership tags.
     */
    public static interface KeyCode{
        public static final String MembershipKey  = "99999";
    }

}
