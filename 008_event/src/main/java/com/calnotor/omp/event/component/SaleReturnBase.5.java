package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.component.ext.ExtCustomerService;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopGainsBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

/**
 * Computes the clawback pay lines for coupons, rebates and points given on the original sale,
 * appending them to orderpays. Coupon groups are keyed as "group-type" strings and amounts are
 * compared at two decimals via PrecisionUtils.
 */
public class SaleReturnBase extends PromotionImpl  {

    //计算订单返券返利抵扣
    public void calcBackFQKH(OrderMainBean order, CalcOutputBean output, Map<String, Double> already_back_gain, boolean fullback,
                             OrderMainBean original_order, OrderMainBean calc_order,
                             List<OrderSellPayBean> orderpays, OrderSellPayBean sytkpay) throws Exception {
        //判断原单的返利返券是否都已经被使用,如果都已经被使用不允许扣回真实付款
        if (fullback && isOrderStatusNoGain(original_order.getInvoice_status())) {
            // A full return of an original order whose invoice status says no gain is left
            // produces no clawback lines at all.
            return;
        }

        // Cleared whenever an amount cannot be covered by account balance; a full return then ends
        // in an exception unless account quota checks are switched off.
        boolean enough = true;
        double orije = 0;
        double newje = 0;

        // Negative points balance that must be charged back as cash (dxje); stays zero unless the
        // points balance itself is negative and not covered.
        double dxje = 0;           //顾客垫付金额
        // Customer credit allowance for the consumer type; it is read as a negative number, so a
        // value of -50 allows points to go 50 below zero.
        double zqbje = 0;          //顾客自欠币金额
        //查询顾客的自欠币金额
        if (!StringUtils.isEmpty(order.getConsumers_type())) {
            // A configured customer service bean takes priority; the REST service is only asked
            // when no bean name is set.
            if(! StringUtils.isEmpty(getCalcConfig().getCustService())){
                ExtCustomerService svr = SpringBeanFactory
                        .getBean(getCalcConfig().getCustService(), ExtCustomerService.class);
                zqbje = svr.doGetCustCreditAmount(getCalcConfig().getCustService(), order.getConsumers_type());
            }else {
                String custsvr = "ocm.info.custtype.search";
                // When the lookup service has no registered URI, the credit amount stays 0.
                if (!StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(custsvr))) {
                    JSONObject param = new JSONObject();
                    param.put("ctcode", order.getConsumers_type());
                    ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(order.getEnt_id(), custsvr, param.toJSONString());
                    try {
                        // Takes only the first custtype row; a missing data object, empty array or
                        // wrong type falls into the catch and leaves the credit at 0.
                        Object custtype = ((JSONObject) response.getData()).getJSONArray("custtype").get(0);
                        zqbje = ((JSONObject) custtype).getDoubleValue("ctnum1");
                    } catch (Exception e) {
                        zqbje = 0;
                    }
                }
            }
        }

        //获取原单所有返券返利策略汇总
        Map<String, Double> origain = this.getGainCouponAmount(original_order.getSell_details());
        //如果原单没有返券返利,但是原单或者抵扣时有特殊政策，则必须计算是否要返回特殊政策积分
        if ((origain == null || origain.size() <= 0)) {
            boolean exist_gain_pop=false;
            for(OrderSellDetailBean item:original_order.getSell_details()){
                List<OrderSellPopBean> pops=item.getPop_details();
                if(pops!=null){
                    for (OrderSellPopBean pop : pops) {
                        // Only these three policy groups count as gain promotions; any other group
                        // on the lines does not keep the calculation alive.
                        if ("COUPONGAIN".equalsIgnoreCase(pop.getPop_policy_group()) ||
                                "POINTGAIN".equalsIgnoreCase(pop.getPop_policy_group()) ||
                                "POINTGAINBASE".equalsIgnoreCase(pop.getPop_policy_group())) {
                            exist_gain_pop=true;
                            break;
                        }
                    }
                }
                if(exist_gain_pop){
                    break;
                }
            }
            if(!exist_gain_pop) {
                // No gains and no gain promotions on the original order: nothing to claw back.
                return;
            }
        }
        //如果扣回时没有扣回或部分扣回时,需要判断零售单返券更改或者返券冻结时
        Map<String, Double> newgain = null;
        if (calc_order != null) {
            // On a partial return the remaining goods are recalculated so that only the gains they
            // no longer earn are taken back.
            if (!fullback) {
                // An order marked SWITCH keeps its current gains as they are and is not
                // recalculated.
                if (!"SWITCH".equalsIgnoreCase(calc_order.getReceive_province())) {
                    //清除返券返利和返券返利分摊信息
                    output.setBack_recalc("BACK");
                    output.setCalc_scene("GAIN");
                    // Old gain lists must be cleared first, otherwise calcPromotion would add new
                    // gains on top of the stale ones.
                    calc_order.setGainslist(null);
                    for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
                        sellitem.setCoupon_gains(null);
                    }
                    this.calcPromotion(calc_order, output);
                    checkOrderPointPrecision(calc_order, output);
                }
                //获取零售单所有返券返利策略汇总
                newgain = this.getGainCouponAmount(calc_order.getSell_details());
            }
            //判断零售单中原策略是否返券返利
            if (calc_order.getGainsmany() != null && calc_order.getGainsmany().size() > 0) {
                // Gains recorded on the recalculated order are added into the original totals per
                // key. For example, original 01-A 20 plus gainsmany 01-A 5 gives 25 to take back.
                for (String key : calc_order.getGainsmany().keySet()) {
                    if (origain == null) {
                        origain = new HashMap<>();
                    }
                    double je = 0;
                    if (origain.containsKey(key)) {
                        je = origain.get(key);
                    }
                    je = PrecisionUtils.doubleConvert(je + calc_order.getGainsmany().get(key));
                    origain.put(key, je);
                }
            }
        }
        //会员卡账户明细
        JSONArray use_list = null;
        //返券返利明细
        List<CalcOutputCouponGainBean> gain_list = null;
        //判断积分的抵消并处理自欠币
        if (origain != null && origain.size() > 0) {
            //获取会员账户明细信息
            if (!StringUtils.isEmpty(order.getConsumers_id()) && use_list == null) {
                // 获取会员账户剩余情况
                try{
                    // With account quota checks off, an empty account list is used so no balance
                    // limits apply.
                    if (getCalcConfig().isReturnnoaccntquota()) {
                        use_list = new JSONArray();
                    } else {
                        use_list = CouponUseImpl.getInstance().getAccountKHDetail(original_order, order.getChannel(), order.getConsumers_id());
                    }
                } catch (Exception ex){
                    // Any failure here aborts the whole return, unlike the later lookup, which can
                    // tolerate a failure for points-only orders.
                    throw new ServiceException("10000","查询会员账户失败,无法计算扣回:{0}",new Object[]{ex.getMessage()});
                }
            }

            double totkhjf = 0;//累计积分扣减
            double jfye = 0;
            //判断自欠币是否包含积分
            if (PrecisionUtils.doubleCompare(-1 * zqbje, 0, 2) > 0) {
                if (use_list != null) {
                    for (int j = 0; j < use_list.size(); j++) {
                        JSONObject json = use_list.getJSONObject(j);
                        if (json.getString("group_id").equals("01")) {
                            // jfye is the total points balance over all group 01 accounts.
                            jfye = PrecisionUtils.doubleConvert(jfye + json.getDouble("balance"));
                        }
                    }
                }
                //获取原单积分扣减
                for (String key : origain.keySet()) {
                    // Keys are "group-type"; a key without "-" still yields its whole text as the
                    // group here.
                    String group_id = key.split("-")[0];
                    if (group_id.equalsIgnoreCase("01")) {
                        double ori_je = origain.get(key);
                        double new_je = 0;
                        if (newgain != null && newgain.containsKey(key)) {
                            new_je = newgain.get(key);
                        }
                        // Points to take back per key are the original amount minus what the
                        // remaining goods still earn.
                        new_je = PrecisionUtils.doubleConvert(ori_je - new_je);
                        totkhjf += new_je;
                    }
                }
                //判断原单积分扣减后是否全额扣减自欠币积分
                if (PrecisionUtils.doubleConvert(jfye - totkhjf) > zqbje) {
                    for (int j = 0; j < use_list.size(); j++) {
                        JSONObject json = use_list.getJSONObject(j);
                        if (json.getString("group_id").equals("01")) {
                            json.put("balance", PrecisionUtils.doubleConvert(json.getDouble("balance") - zqbje));
                            break;
                        }
                    }
                } else if (jfye < 0) {
                    // Otherwise a balance that is already negative is carried as dxje and charged
                    // later as cash.
                    dxje = jfye;
                }
            }
        }

        // The credit amount is only used above; later per-key logic starts from zero.
        zqbje = 0;
        //遍历所有的返券计算冲抵和退款
        for (String key : origain.keySet()) {
            orije = origain.get(key);
            //判断是否有未计算的返券,如果有汇总退款金额
            newje = 0;
            if (newgain != null && newgain.containsKey(key)) {
                newje = newgain.get(key);
            }
            //计算已经被扣回的返券返利
            double already_back_fqkh = 0;
            //计算应扣回的返券返利
            if (already_back_gain != null && already_back_gain.containsKey(key)) {
                already_back_fqkh = already_back_gain.get(key);
            }

            //应该扣回的金额=原单加回的返券金额-零售辅助加回-已经扣回
            newje = PrecisionUtils.doubleConvert(orije - newje - already_back_fqkh);
            if (newje > 0) {
                //需要退款的返券,新建对象
                int sep = key.indexOf("-");
                // A key without "-" makes indexOf return -1 and substring throw.
                String cop_group = key.substring(0, sep);
                String cop_type = key.substring(sep + 1);

                //查询返券描述和可返转金额
                Map<String, Object> map = this.getGainCouponInfo(original_order.getEnt_id(), cop_group, cop_type);
                String desc = null;
                if (map != null && map.containsKey("name")) {
                    desc = "[" + map.get("name") + "]扣回";
                } else {
                    desc = "[" + cop_group + "-" + cop_type + "]扣回";
                }
    			
    			String usertype = null;
    			if(map!=null && map.containsKey("usertype")) {
    				usertype = String.valueOf(map.get("usertype"));
    			}

                double rate = 1.0;
                //返利黑积分都允许扣回负金额
                boolean negative = false;
                // VALIDAMT defaults to no cash rate and allows a negative balance; both defaults
                // are overridden by return_rate and canbenegative below.
                if (cop_group.equalsIgnoreCase("VALIDAMT")) {
                    rate = 0.0;
                    negative = true;
                }
                //判断是否可返转,如果设置了覆盖默认值
                if (map != null && map.containsKey("return_rate")) {
                    rate = Double.parseDouble(String.valueOf(map.get("return_rate")));
                }
                //判断是否可退负
                if (map != null && map.containsKey("canbenegative")) {
                    negative = "Y".equalsIgnoreCase(String.valueOf(map.get("canbenegative")));
                }
                //判断积分是否允许垫付
                if (negative && "01".equalsIgnoreCase(cop_group) &&
                        order.getConsumers_data() != null && "N".equalsIgnoreCase((String) order.getConsumers_data().get("consumers_isfl"))) {
                    negative = false;
                }
                //重置自欠币金额
                zqbje = 0;

                // This lookup runs only if the earlier one was skipped, for example when the
                // credit allowance block did not run.
                if (!StringUtils.isEmpty(order.getConsumers_id()) && use_list == null) {
                    // 获取会员账户剩余情况
                    try{
                        if (getCalcConfig().isReturnnoaccntquota()) {
                            //不查询账户余额
                            use_list = new JSONArray();
                        } else {
                            use_list = CouponUseImpl.getInstance().getAccountKHDetail(original_order, order.getChannel(), order.getConsumers_id());
                        }
                    } catch (Exception ex){
                        boolean ok=false;
                        // A lookup failure is tolerated only when every key in origain is a points
                        // (01) group that may go negative; the work then goes on with an empty
                        // account list.
                        if (negative && "01".equalsIgnoreCase(cop_group)) {
                            boolean only=true;
                            for (String copkey : origain.keySet()) {
                                int pos = copkey.indexOf("-");
                                String group = copkey.substring(0, pos);
                                if(!"01".equalsIgnoreCase(group)) {
                                    only = false;
                                    break;
                                }
                            }
                            if (only) {
                                ok = true;
                            }
                        }
                        if(!ok) {
                            throw new ServiceException("10000", "查询会员账户失败,无法计算扣回:{0}", new Object[]{ex.getMessage()});
                        } else {
                            use_list =new JSONArray();
                        }
                    }

                }
                //获取原单返券返利明细列表
                if(gain_list==null) {
                    // Built once and reused for all keys. Balancing rows added below stay in the
                    // list for later keys.
                    gain_list =getGainCouponList(original_order.getSell_details(),already_back_gain);
                }
                // For these groups, a balancing row with account "0" is added when the listed
                // gains for this key add up to less than the amount to take back, so the rows
                // cover the full amount.
                if (cop_group.equals("02") || cop_group.equals("05") || cop_group.equals("09") || cop_group.equals("07") || cop_group.equals("01")) {
                    //先比较零售辅助累计加回了该活动多少金额,如果小于应扣回金额,则补一条差额明细
                    double gainje = 0;
                    for (int i = gain_list.size() - 1; i >= 0; i--) {
                        CalcOutputCouponGainBean gain = gain_list.get(i);
                        if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())) {
                            gainje = PrecisionUtils.doubleConvert(gainje + gain.getAmount());
                        }
                    }
                    if (PrecisionUtils.doubleCompare(gainje, newje, 2) < 0) {
                        gainje = PrecisionUtils.doubleConvert(newje - gainje);
                        CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
                        gain.setCoupon_group(cop_group);
                        gain.setCoupon_type(cop_type);
                        gain.setAccount("0");
                        gain.setAmount(gainje);
                        gain_list.add(gain);
                    }
                }

                //循环返券返利信息,对商品进行分摊
                //根据返券策略找到参与活动的商品
                EventCalcItemGroup itemgroup = new EventCalcItemGroup();
                itemgroup.setOrder(order);
                // Only items that received this coupon group and type share the clawback, weighted
                // by sale amount.
                for (int i = 0; i < order.getSell_details().size(); i++) {
                    List<OrderCopGainAllotBean> gains = order.getSell_details().get(i).getCoupon_gains();
                    if (gains != null) {
                        for (OrderCopGainAllotBean gain : gains) {
                            if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())) {
                                itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
                                //计算商品总金额,包含恒赠商品
                                itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
                                break;
                            }
                        }
                    }
                }
                // When no item carries this gain, the clawback is spread over all items in
                // proportion, as for a whole-store promotion.
                if (itemgroup.getItems() == null || itemgroup.getItems().size() <= 0) {
                    //如果从商品的返券找不到参与商品,那么按全场的方式按比例退款
                    for (int i = 0; i < order.getSell_details().size(); i++) {
                        itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
                        //计算商品总金额,包含恒赠商品
                        itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
                    }
                }

                //先按原单逆向找到了还有未使用的账户
                int preindex = -1;
                // Searching from the end, this picks the latest real-account gain whose amount
                // equals the clawback and whose account still has a balance, so that same coupon
                // is taken back first.
                for (int i = gain_list.size() - 1; i >= 0; i--) {
                    CalcOutputCouponGainBean gain = gain_list.get(i);
                    if (cop_group.equalsIgnoreCase(gain.getCoupon_group())
                            && cop_type.equalsIgnoreCase(gain.getCoupon_type())
                            && isValidAccount(gain.getAccount())
                            && PrecisionUtils.doubleCompare(newje, gain.getAmount(), 2) == 0) {
                        //虚账户需要判断账户金额是否用完
                        //通过返券信息查找账户明细为否有余额
                        double accntje = 0;
                        if (use_list != null) {
                            for (int j = 0; j < use_list.size(); j++) {
                                JSONObject json = use_list.getJSONObject(j);
                                if (cop_group.equalsIgnoreCase(json.getString("group_id"))
                                        && cop_type.equalsIgnoreCase(json.getString("type_id"))
                                        && isValidAccount(gain.getAccount())
                                        && gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))) {
                                    accntje = PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));
                                    if (isValidAccount(gain.getAccount()) && accntje > 0) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (accntje > 0) {
                            preindex = i;
                            break;
                        }
                    }
                }
                //如果没找到有余额的账户,则从头开始逐笔退款
                if (preindex < 0) {
                    // No match found, so rows are walked from the last one backward.
                    preindex = gain_list.size() - 1;
                }
                //先判断是否需要用到实体卡抵消,先匹配账户金额
                double faceval = 0;//购物卡面值
                // Goes backward through the gain rows, taking the clawback from each matching
                // account until newje reaches zero.
                for (int i = preindex; i >= 0; i--) {
                    CalcOutputCouponGainBean gain = gain_list.get(i);
                    //查找返券活动在原单促销明细中对应的档期
                    gain.getGain_event_id();
                    long pop_event_scd=0;
                    Boolean finded=false;
                    // Finds the schedule of the event that gave this gain. When several lines
                    // match, the last one found wins, because the break only leaves the inner
                    // loop.
                    for (int j = 0; j < original_order.getSell_details().size(); j++) {
                        List<OrderSellPopBean> pops = original_order.getSell_details().get(j).getPop_details();
                        for (int k = 0; k < pops.size(); k++) {
                            if (gain.getGain_event_id()==pops.get(k).getPop_event_id()) {
                                finded=true;
                                pop_event_scd=pops.get(k).getPop_event_scd();
                                break;
                            }
                        }
                    }
                    if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())) {

                        int faceequ = -1;
                        //是否选中账户号
                        String accntno = gain.getAccount();
                        //通过返券信息查找账户明细为否有余额
                        double accntje = 0;
                        //如果账户余额不足，计算用自欠币抵扣账户余额的最大金额
                        double negaccntje=0;
                        double accntkh = 0;
                        JSONObject lastuse=null;
                        if (use_list != null) {
                            for (int j = 0; j < use_list.size(); j++) {
                                JSONObject json = use_list.getJSONObject(j);
                                // An account matches when its group agrees, when schedules agree
                                // for coupons if matching is on, and when it is either the gain's
                                // own account, the gain has no real account, or on a partial
                                // return it is another account of the same type whose balance
                                // equals the clawback exactly.
                                if (cop_group.equalsIgnoreCase(json.getString("group_id"))
                                        && ( (getCalcConfig().getIsmatchscd() == false) || //是否判断因果关系
                                            ( getCalcConfig().getIsmatchscd() == true
                                                && json.containsKey("getevtscd")
                                                && json.getLong("getevtscd")==pop_event_scd) //因果关系判断档期一致
                                            || ! "02".equals(gain.getCoupon_group()) // 不是券时不进行绑定
                                    )
                                        && (!isValidAccount(gain.getAccount())
                                        || gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))  //返券账户与消费账户相同
                                        || (!fullback   //不是全额退货
                                        && cop_type.equalsIgnoreCase(json.getString("type_id"))  //返券政策与消费政策一致
                                        && isValidAccount(gain.getAccount())  // 返券账户有效
                                        && isValidAccount(json.getString("accnt_no"))  // 消费账户有效
                                        && PrecisionUtils.doubleCompare(newje, json.getDouble("balance"), 2) == 0  //返券金额等于账户余额
                                        && PrecisionUtils.doubleCompare(json.getDouble("balance"), 0.0, 2) > 0
                                ))) {

                                    //定位最后一个能够使用的账户号
                                    //判断是否实体购物卡号
                                    if (isValidAccount(gain.getAccount())
                                            && !gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))) {
                                        // A different real account is only remembered as the first
                                        // fallback index and is not drawn from here.
                                        if (faceequ < 0) {
                                            faceequ = j;
                                        }
                                    } else {
                                        if("02".equalsIgnoreCase(json.getString("group_id"))){
                                            json.put("point_usemode","");
                                        }
                                        //判断是否接收退货抵扣的账户别
                                        if(theAccntTypeisCanBeUse(json,cop_group,cop_type)) {
                                            //累计计算抵消的余额
                                            double khamount = 0;
                                            if (json.containsKey("khamount")) {
                                                khamount = json.getDouble("khamount");
                                            }
                                            accntje = PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));
                                            accntkh = PrecisionUtils.doubleConvert(accntkh + khamount);
                                            //如果是消耗账户余额等于使用金额时，跳过该账户号，用下一个账户来退货，如果没有账户时，就执行下面的退货判断
                                            if( PrecisionUtils.doubleCompare((json.getDouble("balance")-khamount), 0.0, 2) <= 0 ){
                                                continue;
                                            }else
                                                //最后可退款的账户余额大于零的账户号
                                                lastuse=json;
                                        }

                                        //虚账户判断是否使用完，精确判断账户余额
                                        if (isValidAccount(gain.getAccount()) && (accntje > 0)) {
                                            //可退情况
                                            accntno = json.getString("accnt_no");
                                            // For a real account, stop at the first one with a
                                            // positive sum; its number becomes the payment's
                                            // account.
                                            break;
                                        }
                                    }
                                }
                            }
                            //扣除累计被抵消的部分
                            accntje = PrecisionUtils.doubleConvert(accntje-accntkh);
                            // On a partial return with nothing left, another account of the same
                            // type whose balance is at or below the clawback is looked for,
                            // starting at the remembered fallback index.
                            if(accntje<=0 && !fullback ){
                                //要加上自欠币额度可以扣除的部分
                                if(PrecisionUtils.doubleCompare(zqbje, 0, 2)!=0){
                                    // zqbje was reset to 0 above, so negaccntje stays 0 here.
                                    negaccntje=accntje;
                                }
                                //如果没有账户余额，就判断积分协议的消耗额大于退货金额的销售单，可以作为最后的选择，进行退货返券的计算
                                accntje=0;
                                accntkh=0;
                                int j=0;
                                if(faceequ>=0){
                                    j=faceequ;
                                }
                                // use_list is not null in this branch; it is only reached inside
                                // the use_list check.
                                for (; j<use_list.size();j++){
                                    JSONObject json = use_list.getJSONObject(j);
                                    //判断需要接收累计冲消的账户类型
                                    if (cop_group.equalsIgnoreCase(json.getString("group_id"))
                                            && cop_type.equalsIgnoreCase(json.getString("type_id"))
                                            && ( (getCalcConfig().getIsmatchscd() == false) ||
                                            (getCalcConfig().getIsmatchscd() == true
                                                && json.getLong("getevtscd")==pop_event_scd)
                                            || ! "02".equals(gain.getCoupon_group())
                                        )
                                            && isValidAccount(gain.getAccount())  // 返券账户有效
                                            && isValidAccount(json.getString("accnt_no"))  // 消费账户有效
                                            && PrecisionUtils.doubleCompare(newje, json.getDouble("balance"), 2) >=0   //账户余额小于等于返券金额
                                            && PrecisionUtils.doubleCompare(json.getDouble("balance"), 0.0, 2) > 0  // 账户余额大于零
                                    ) {
                                        //累计计算抵消的余额
                                        double khamount=0;
                                        if(json.containsKey("khamount")) {
                                            khamount = json.getDouble("khamount");
                                        }
                                        accntje = PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));
                                        accntkh = PrecisionUtils.doubleConvert(accntkh + khamount);
                                        if( PrecisionUtils.doubleCompare((json.getDouble("balance")-khamount),0.0,2)>0){
                                            //金额计算正常的销售单
                                            lastuse=json;
                                            accntno = json.getString("accnt_no");
                                            break;
                                        }
                                    }
                                }
                                //扣除累计被抵消的部分
                                accntje = PrecisionUtils.doubleConvert(accntje-accntkh);
                            }
                        }

                        // When a message is configured, a points clawback larger than the
                        // available balance is refused outright.
                        if(!StringUtils.isEmpty(getCalcConfig().getReturndisablepointmsg())
                                &&"01".equalsIgnoreCase(cop_group)
                                && PrecisionUtils.doubleConvert(newje-accntje)>0) {
                            throw new ServiceException("10000", getCalcConfig().getReturndisablepointmsg(),new Object[]{});
                        }
                        //设置退款金额
                        double je = 0;
                        //如果没有是实体卡的话金额可以直接退光
                        if (use_list != null && !isValidAccount(gain.getAccount()) && negative) {
                            je = newje;
                        } else {
                            //面值,如果是实体卡话,需要每笔退的面值都与加回面值一致,
                            faceval = gain.getFace_value();
                            if (!isValidAccount(gain.getAccount())) {
                                //虚账户,要按自欠币规则退款
                                if (zqbje != 0 && "01".equalsIgnoreCase(cop_group)) {
                                    if (PrecisionUtils.doubleCompare(accntje + negaccntje - newje, zqbje, 2) < 0) {
                                        je = (accntje + negaccntje) - zqbje;
                                        zqbje = 0;
                                    } else {
                                        je = newje;
                                        if ((accntje + negaccntje) - newje < 0) {
                                            zqbje = zqbje - ((accntje + negaccntje) - newje);
                                        }
                                    }
                                } else {
                                    if (accntje <= 0) {
                                        //该账户不能抵消,找下一个
                                        continue;
                                    }
                                    //虚账户按账户金额退
                                    je = Math.min(accntje, newje);
                                }
                            } else {
                                //实体账户需要调整说面值退款
                                if (accntje <= 0) {
                                    //该账户不能抵消,找下一个
                                    continue;
                                }
                                // A real account gives up its whole available balance; newje may
                                // then go below 0 and end the loop.
                                je = accntje;
                            }
                        }
                        String khtype = EventConstant.AccountRefundTypeGain.get(cop_group);
                        OrderSellPayBean pay = createReturnKHPay(khtype, desc, null, je);
                        pay.setFlag("3");
                        pay.setConsumers_id(order.getConsumers_id());
                        if (isValidAccount(gain.getAccount())) {
                            pay.setPayno(accntno);
                            // The original coupon was already spent, so another account of the
                            // same type pays it back; the original account is kept in the token.
                            if (!gain.getAccount().equalsIgnoreCase(accntno)) {
                                pay.setPaymemo("原返券[" + gain.getAccount() + "]已使用,用账户其他券抵扣");
                                pay.setCoupon_pay_token(String.valueOf(gain.getAccount()));
                                pay.setPayname(pay.getPayname() + "(已使用替代扣回)");
                            } else {
                                pay.setPayname(pay.getPayname() + "(未使用可扣回)");
                            }
                        }
                        pay.setCoupon_group(cop_group);
                        pay.setCoptype(cop_type);
                        pay.setCoupon_event_id(gain.getGain_event_id());
                        pay.setCoupon_policy_id(gain.getGain_policy_id());
                        pay.setRate(rate);
                        // Clawback lines are negative amounts with zero money and flag "3".
                        pay.setAmount(0 - je);
                        pay.setMoney(0);
                        pay.setCoupon_balance(accntje);
                        orderpays.add(pay);
                        // Row numbers are 1-based positions in orderpays and must be set after the
                        // add.
                        pay.setRowno(orderpays.size());
                        allotReturnKHPay(pay, itemgroup);
                        //更新累计可抵消累计金额
                        if(lastuse!=null) {
                            double khamount = 0;
                            if(lastuse.containsKey("khamount")) {
                                khamount = lastuse.getDouble("khamount");
                            }
                            // Records how much of this account was consumed, so later keys and
                            // rows do not draw the same balance twice.
                            lastuse.put("khamount", PrecisionUtils.doubleConvert(khamount + je));
                        }
                        newje = PrecisionUtils.doubleConvert(newje - je);
                        if (newje <= 0) {
                            break;
                        }
                    }
                }
                //其次判断销售返券是否存在未被使用,如果未被使用调整原单退货为假退货(但是要判断全额退货情况)
                if (PrecisionUtils.doubleCompare(newje, 0, 2) > 0) {
                    int zs = 1;
                    //计算需要退款的张数
                    if (faceval > 0 && (StringUtils.isEmpty(usertype) || !"01".equals(usertype)) ) {
                        // Count of coupons rounded up. For example, 25 due at face value 10 gives
                        // 2, raised to 3 because 20 < 25. usertype "01" keeps a single pass.
                        zs = (int) (newje / faceval);
                        if (PrecisionUtils.doubleCompare((faceval * zs), newje, 2) < 0) {
                            zs = zs + 1;
                        }
                    }
                    List<OrderCopGainsBean> gain_paper = new ArrayList<OrderCopGainsBean>();
                    for (int i = 0; i < zs; i++) {
                        OrderCopGainAllotBean khgain = null;
                        boolean found_paper = false;
                        if (faceval > 0) {
                            for (int j = 0; j < itemgroup.getItemsCount(); j++) {
                                List<OrderCopGainAllotBean> gains = itemgroup.getItemsSellBean(j).getCoupon_gains();
                                if (gains != null) {
                                    for (OrderCopGainAllotBean gain : gains) {
                                        if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type()) && isValidAccount(gain.getCoupon_account())) {
                                            //已经生成过退款的不再生成
                                            boolean exist = false;
                                            // Coupon accounts that already have an FQKH or JFKH
                                            // clawback line are not chosen again.
                                            for (OrderSellPayBean pay : orderpays) {
                                                if ("3".equals(pay.getFlag())
                                                        && ("FQKH".equalsIgnoreCase(pay.getPaytype()) || "JFKH".equalsIgnoreCase(pay.getPaytype()))) {
                                                    String accntno = gain.getCoupon_account();
                                                    if (accntno.equalsIgnoreCase(pay.getPayaccountno()) ||
                                                            accntno.equalsIgnoreCase(pay.getCoupon_pay_token())) {
                                                        exist = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!exist) {
                                                khgain = gain;
                                                break;
                                            }
                                        }
                                    }
                                    if (khgain != null) {
                                        break;
                                    }
                                }
                            }
                            if (khgain != null && original_order.getCoupon_gains() != null) {
                                for (int k = 0; k < original_order.getCoupon_gains().size(); k++) {
                                    if (original_order.getCoupon_gains().get(k).getCoupon_account().equalsIgnoreCase(khgain.getCoupon_account())) {
                                        if ("1".equalsIgnoreCase(original_order.getCoupon_gains().get(k).getMedia())
                                                || CouponUseBase.isPaperBalanceCoupon(original_order.getCoupon_gains().get(k).getCoupon_account(), this.getCalcConfig())) {
                                            // A paper coupon (media "1" or paper balance) is
                                            // recorded once, so the next pass picks a different
                                            // one.
                                            if (!gain_paper.contains(original_order.getCoupon_gains().get(k))) {
                                                gain_paper.add(original_order.getCoupon_gains().get(k));
                                                found_paper = true;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        enough = false;
                        //按面值退款,合规退的是纸券,这里退款应该需要退成虚账户
                        String khtype = EventConstant.AccountRefundTypeGain.get(cop_group);
                        OrderSellPayBean khpay = createReturnKHPay(khtype, desc, desc + "冲抵退款(账户余额不足扣回抵现)", newje);
                        khpay.setConsumers_id(order.getConsumers_id());
                        khpay.setCoupon_group(cop_group);
                        khpay.setCoptype(cop_type);
                        if (khgain != null) {
                            khpay.setPayno("0");
                            khpay.setPayaccountno(khgain.getCoupon_account());
                            if (found_paper) {
                                khpay.setMedia("1");
                                khpay.setPayname(khpay.getPayname());
                            } else {
                                khpay.setPayname(khpay.getPayname() + "([" + khgain.getCoupon_account() + "]已使用需抵扣)");
                            }
                            khpay.setCoupon_event_id(khgain.getEvent_id());
                            khpay.setCoupon_policy_id(khgain.getPolicy_id());
                            //面值
                            if(found_paper &&(!StringUtils.isEmpty(usertype) && "01".equals(usertype)) ) {
                            	khpay.setAmount(newje);
                            }else {
                            	// Each paper pass takes at most one face value, unless usertype
                            	// "01" takes all that is due at once.
                            	khpay.setAmount(Math.min(faceval, newje));
                            }
                            
                            newje = PrecisionUtils.doubleConvert(newje - khpay.getAmount());
                        } else {
                            // With no coupon left to point at, the whole remainder goes on one
                            // line and the loop ends.
                            khpay.setAmount(newje);
                            newje = 0;
                        }
                        if (!found_paper) {
                            khpay.setRate(1.0);
                            khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
                            //先用同类账户抵扣
                            khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
                            khpay.setRate(rate);
                            khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
                            double newje2 = khpay.getMoney();
                            // A zero rate (for example VALIDAMT by default) means the shortfall
                            // needs no cash, so only a "no cash needed" line is written.
                            if (newje2 > 0 && khpay.getRate() > 0.0) {
                                if (khpay.getMoney() > 0) {
                                    khpay = chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
                                }
                                if (khpay.getMoney() > 0) {
                                    khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
                                }
                                //收银抵现
                                if (khpay.getMoney() > 0) {
                                    String paycode = "SYTK";
                                    if (sytkpay != null) {
                                        paycode = sytkpay.getPaycode();
                                    }
                                    //积分不允许补收银不足的金额
                                    if (StringUtils.isEmpty(order.getSell_details().get(0).getOriginal_billno()) &&
                                            "01".equalsIgnoreCase(khpay.getCoupon_group())) {
                                        khpay.setDxtype("Y");
                                    }
                                    chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                                }
                            } else {
                                if (khpay.getAmount() > 0) {
                                    //积分不足的部分不需要退款
                                    khpay.setFlag("3");
                                    khpay.setAmount(0 - khpay.getAmount());
                                    String paycode = "SYTK";
                                    if (sytkpay != null) {
                                        paycode = sytkpay.getPaycode();
                                    }
                                    khpay.setPaycode(paycode);
                                    desc = "无需补现";
                                    if (StringUtils.isEmpty(khpay.getPaymemo())) {
                                        khpay.setPaymemo(desc);
                                    } else {
                                        khpay.setPaymemo(khpay.getPaymemo() + ";" + desc);
                                    }
                                    orderpays.add(khpay);
                                    khpay.setRowno(orderpays.size());
                                    allotReturnKHPay(khpay, itemgroup);
                                }
                            }
                        } else {
                            // Paper coupons cannot be offset; a negative line asks for the coupon
                            // back or for cash.
                            khpay.setAmount(0 - khpay.getAmount());
                            khpay.setRate(rate);
                            khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
                            khpay.setFlag("3");
                            khpay.setPaymemo("需扣回或者补现");
                            orderpays.add(khpay);
                            khpay.setRowno(orderpays.size());
                            allotReturnKHPay(khpay, itemgroup);
                        }
                        //退款完查看是否余额为0
                        if (newje <= 0) {
                            break;
                        }
                    }
                }

                //如果有需要扣减顾客积分
                if (PrecisionUtils.doubleCompare(dxje, 0, 2) < 0 && "01".equalsIgnoreCase(cop_group)) {
                    newje = 0 - dxje;
                    if (newje > 0) {
                        enough = false;
                        String khtype = EventConstant.AccountRefundTypeGain.get(cop_group);
                        OrderSellPayBean khpay = createReturnKHPay(khtype, desc, desc + "冲抵退款(账户余额不足扣回抵现)", newje);
                        khpay.setConsumers_id(order.getConsumers_id());
                        khpay.setCoupon_group(cop_group);
                        khpay.setCoptype(cop_type);
                        khpay.setAmount(newje);
                        khpay.setDxtype("Y");
                        newje = 0;
                        khpay.setRate(rate);
                        khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
                        double newje2 = khpay.getMoney();
                        if (newje2 > 0 && khpay.getRate() > 0.0) {
                            //先用同类账户抵扣
                            khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
                            if (khpay.getMoney() > 0) {
                                khpay = chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
                            }
                            if (khpay.getMoney() > 0) {
                                khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
                            }
                            //收银抵现
                            if (khpay.getMoney() > 0) {
                                String paycode = "SYTK";
                                if (sytkpay != null) {
                                    paycode = sytkpay.getPaycode();
                                }
                                chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                            }
                        } else {
                            if (khpay.getAmount() > 0) {
                                //积分不足的部分不需要退款
                                khpay.setFlag("3");
                                khpay.setAmount(0 - khpay.getAmount());
                                String paycode = "SYTK";
                                if (sytkpay != null) {
                                    paycode = sytkpay.getPaycode();
                                }
                                khpay.setPaycode(paycode);
                                desc = "无需补现";
                                if (StringUtils.isEmpty(khpay.getPaymemo())) {
                                    khpay.setPaymemo(desc);
                                } else {
                                    khpay.setPaymemo(khpay.getPaymemo() + ";" + desc);
                                }
                                orderpays.add(khpay);
                                khpay.setRowno(orderpays.size());
                                allotReturnKHPay(khpay, itemgroup);
                            }
                        }
                    }
                }
            }
        }

        //如果原单返券或者返利都没有归0,要检查是否有真实付款的退款
        if (fullback && !enough) {
            if(getCalcConfig().isReturnnoaccntquota()){
                //不校验账户额度时不进行控制
            }else {
                throw new ServiceException("10000", "原销售单的返利已被使用,不能直接整单全退!", new Object[0]);
            }
        }
    }
}
