/*
 * Holds one sales order as a MongoDB document in the "saleorders" collection. It mixes persisted
 * header fields with @Transient working fields used while promotions and payments are calculated.
 * Order lines (sell_details) and payment rows (sell_payments) are attached as lists.
 * calcRemainderPay sums both lists into the header totals and the outstanding amount, and
 * validateAllotPay checks that each line's coupon-use allotments point at a real payment and add
 * up to it. clearCalcCacheData drops scratch data once calculation is done, and clone builds a
 * separate copy through a JSON round trip. The totals are shared state that calcRemainderPay
 * overwrites on every call, so values put in through their setters last only until the next call.
 */
package com.calnotor.omp.event.entity.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.calc.EventCalcGain;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

// 订单主对象
@Document(collection = "saleorders")
public class OrderMainBean extends OrderBasicBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    @Transient
    String shardingcode;

    // 小票单号
    @NotEmpty
    String billno;

    // 渠道编号
    @NotEmpty
    String channel;

    // 组织编号
    @NotEmpty
    String market;

    // 终端号
    @NotEmpty
    String term_no;

    // 营业日期
    @NotNull
    Date sale_date;

    // 当前小票号
    @Min(1)
    long term_invoiceno;

    // 处理类型
    @NotEmpty
    String invoice_type;

    // 当前订单状态
    String invoice_status;

    // 旧的当前订单状态
    String last_invoice_status;

    // 联机活动专用
    @Transient
    String proc_status;

    // 当前发送状态
    String send_status;

    // 收银员
    String term_operator;

    // 出票卡号
    String grant_cardno;

    // 会员卡号
    String consumers_id;

    /**
     * Besides its own setter, setConsumers_data fills this from the "consumers_type" key of the
     * member data map.
     */
    String consumers_type;

    // 外码卡号
    String consumers_cardno;

    // 已提运费
    double freight;

    // 实收运费
    double freight_fact;

    // 应收总金额
    double ought_pay;

    // 实收总金额
    double fact_pay;

    // 找零总金额
    double change_pay;

    // 可退找零总金额
    double sswr_overage;

    // 获取找零总金额
    double fact_overage;

    // 接受仓库
    String mana_unit;

    // 上传批次号
    String keyno;

    // 原始订单总金额
    @Transient
    double ought_total;

    // 商品优惠总金额
    @Transient
    double ought_discount;

    // 剩余金额
    @Transient
    double remain_pay;

    // 实退总金额
    @Transient
    double fact_return;

    // 收货地址
    String receive_province;
    String receive_city;
    String receive_address;
    String receive_person;
    String receive_dist;

    // 是否货到付款
    String codpay;

    // 原订单号
    String original_billno;

    // 换货同时退货使用,指定退货的原单号
    String exchange_salebillno;

    @Transient
    String original_mode;

    @Transient
    String pop_describe;

    // 退货原因
    @Transient
    String return_mode;

    /**
     * Order lines: calcRemainderPay sums them, validateAllotPay walks their coupon_uses, and
     * clearCalcCacheData strips their rule objects.
     */
    @Transient
    List<OrderSellDetailBean> sell_details;
    /**
     * Payment rows, each counted by its flag: "3" rows feed only fact_return, and on a return
     * order (invoice_type "4") only flag "2" rows count as paid.
     */
    @Transient
    List<OrderSellPayBean> sell_payments;
    @Transient
    List<OrderAdditionalBean> sell_additional;
    @Transient
    List<OrderCopGainsBean> coupon_gains;
    @Transient
    int cache_total;

    @Transient
    String order_status;
    @Transient
    String work_no;
    @Transient
    String work_billid;
    @Transient
    String haveprocess;

    // 会员接口数据
    @Transient
    Map<String, Object> consumers_data;

    /**
     * limit_events, gainslist and gainnopays are scratch data that clearCalcCacheData sets to
     * null.
     */
    @Transient
    Map<String, String> limit_events;

    @Transient
    boolean limit_onlyinmarket;

    // 升级限制的收银员
    @Transient
    String limit_affirm;

    @Transient
    List<EventCalcGain> gainslist;
    @Transient
    List<String> gainnopays;
    @Transient
    Map<String, Double> gainsmany;
    @Transient
    Map<String, Double> gainsmany_back;
    @Transient
    String oconsumers_id;
    @Transient
    double refund;
    @Transient
    double deduct;
    @Transient
    double compensate;

    @Transient
    List<JSONObject> coupon_reverse;

    @Transient
    String order_expetype;

    @Transient
    String active_status;

    @Transient
    String reverse_transid;

    @Transient
    String order_transid;

    @Transient
    String account_date;

    @Transient
    String ext_str1;

    @Transient
    String ext_str2;

    @Transient
    String ext_str3;

    @Transient
    double ext_num1;

    @Transient
    double ext_num2;

    @Transient
    double ext_num3;

    @Transient
    List<EvtPolicyLadderBean> ladders;

    public String getShardingcode() {
        return shardingcode;
    }

    public void setShardingcode(String shardingcode) {
        this.shardingcode = shardingcode;
    }

    /**
     * tmdd is not declared in this class, so this getter and the setter below use the field
     * inherited from OrderBasicBean.
     */
    public long getTmdd() {
        return tmdd;
    }

    public void setTmdd(long tmdd) {
        this.tmdd = tmdd;
    }
    
    /**
     * Builds the copy by turning this order into a JSON object with Utils.toNormalJSONObject,
     * writing it as text with fastjson and parsing that text back into a new OrderMainBean. It
     * never calls Object.clone, so no CloneNotSupportedException can arise. Any field the JSON
     * leaves out comes back at its default.
     */
    public OrderMainBean clone() {
    	return StorageUtils.parseBeanObject(JSON.toJSONString(Utils.toNormalJSONObject(this)),OrderMainBean.class);
    }
    
    // 计算剩余抵扣金额
  	public double calcRemainderPay() {

  		// The three header totals are zeroed first because they are rebuilt purely by summing. A
  		// second call therefore gives the same result instead of adding on top of the first.
  		ought_total = 0;
  		ought_pay = 0;
  		ought_discount = 0;
  		
  		if (sell_details != null) {
  			for (OrderSellDetailBean sell : sell_details) {
  				
  				//行不参与计算
  				if("Y".equals(sell.getPoptag()))
  					continue;
  				
  				// countDiscount runs on each counted line before its amounts are read, so the sums
  				// below use that line's amounts as they stand after the call.
  				sell.countDiscount();

  				// Each addition is passed through PrecisionUtils.doubleConvert, so the value is
  				// normalised at every step rather than once at the end.
  				ought_total = PrecisionUtils.doubleConvert(ought_total + sell.getList_amount());
  				ought_pay = PrecisionUtils.doubleConvert(ought_pay + sell.getSale_amount());
  				ought_discount = PrecisionUtils.doubleConvert(ought_discount + sell.getTotal_discount());
  			}
  		}
  		
  		// Freight goes into the list total. The amount due also takes in freight_fact and
  		// sswr_overage; sswr_overage is taken back out further down when change was given.
  		// Example: lines selling 100 with freight_fact 5 and sswr_overage 0 give ought_pay 105.
  		ought_total = PrecisionUtils.doubleConvert(ought_total + freight);
  		ought_pay = PrecisionUtils.doubleConvert(ought_pay + freight_fact + sswr_overage);
  		
  		// The paid totals are reset for the same reason as the due totals, since the loop below
  		// only adds to them.
  		fact_pay = 0;
  		fact_overage = 0;		
  		fact_return = 0;
  		
  		if (sell_payments != null) {
  			for (OrderSellPayBean pay : sell_payments) {

  				// Every row whose flag is not "3" counts as a payment. Flag "3" rows go to the
  				// else branch and are treated as refund rows.
  				if (!"3".equals(pay.getFlag())) {

  					// 退货不考虑非原单号的支付
  					if ("4".equals(invoice_type) && !"2".equals(pay.getFlag())) {  					
						// On a return order only flag "2" payments count toward fact_pay and
						// fact_overage; every other row that is not flag "3" is skipped.
						continue;
					}
  					
  					fact_pay = PrecisionUtils.doubleConvert(fact_pay + pay.getMoney());

  					fact_overage = PrecisionUtils.doubleConvert(fact_overage + pay.getOverage());
  				} else {
  					// 如果当前退款是非原退的金额加入到退货支付
  					if (!pay.getPaytype().equalsIgnoreCase(pay.getPaycode())) {
  						// A flag "3" row adds to fact_return only when its paytype differs from
  						// its paycode, compared ignoring case. paytype must be non-null on these
  						// rows.
  						fact_return = PrecisionUtils.doubleConvert(fact_return + pay.getMoney());
  					}
  				}
  			}
  		}
  		
  		// 退货的支付 + 原先支付的总金额
  		if ("4".equals(invoice_type)) {
  			// On a return, fact_return ends as the counted flag "2" payments plus those flag "3"
  			// amounts. Example: a flag "2" row of 30 and a flag "3" row of 10 whose paytype and
  			// paycode differ give fact_return 40.
  			fact_return = PrecisionUtils.doubleConvert(fact_pay + fact_return);
  		}

  		// The outstanding amount is what is due minus what was paid net of change, floored at
  		// zero. Example: ought_pay 105 and one payment of 50 with no overage give 55; overpaying
  		// gives 0, never a negative amount.
  		remain_pay = PrecisionUtils.doubleConvert(ought_pay - (fact_pay - fact_overage));
  		if (remain_pay < 0) {
  			remain_pay = 0;
  		}
  		
  		// 处理可返还金额
  		if(fact_overage > 0 && remain_pay > 0 ) {
  			// This branch needs all of these: change was given, sswr_overage is positive, and the
  			// gap is within sswr_overage when compared to 2 decimals. Then the gap is covered by
  			// change: it drops by sswr_overage if fact_overage reaches that amount, otherwise by
  			// fact_overage. Example: lines of 98 plus sswr_overage 2 give ought_pay 100. Paying
  			// 100 with overage 0.5 leaves 0.5, which is within 2. Since 0.5 is below 2, the gap
  			// drops by 0.5 to 0.
  			if(sswr_overage > 0) {
				// 订单可退找零 > 0 判断多余的金额
				if (PrecisionUtils.doubleCompare(remain_pay, sswr_overage, 2) <= 0) {
					// remain_pay <= sswr_overage
					
					// 实际执行找零金额 是否大于当前订单可退找零 是 剩下可找零 = 可找零 ,否就是全部找零
					if (PrecisionUtils.doubleCompare(fact_overage, sswr_overage, 2) >= 0) {
						//可用剩下的找零
						remain_pay = PrecisionUtils.doubleConvert(remain_pay - sswr_overage);
					}else {
						//用所有找零
						remain_pay = PrecisionUtils.doubleConvert(remain_pay - fact_overage);
					}
					
					// Subtracting the whole sswr_overage can take the gap below zero, so the zero
					// floor is applied again.
					if (remain_pay < 0) {
			  			remain_pay = 0;
			  		}
				}
  			}
  		}
  		// The result is also stored in remain_pay. ought_total, ought_pay, ought_discount,
  		// fact_pay, fact_overage and fact_return are updated along the way.
  		return remain_pay;
  	}

    // 把临时使用的一些对象赋空
    public OrderMainBean clearCalcCacheData() {

        // Returns this so the call can be chained. Totals and line amounts are left as they are;
        // only the references set to null here are dropped.
        receive_city = null;
        limit_events = null;
        gainslist = null;
        gainnopays = null;
        
        // A null sell_details is skipped. Otherwise every line keeps its amounts and loses only
        // its pop_rules and orderrule references.
        if(sell_details != null) {
        	for (OrderSellDetailBean sellitem : sell_details) {
        		sellitem.setPop_rules(null);
			    sellitem.setOrderrule(null);
        	}
        }
        
        return this;
    }

    // 校验商品的支付分摊与支付记录是否匹配
    public void validateAllotPay() {

        // Needs non-null sell_details and sell_payments. For each coupon-use allotment j on line i
        // it finds the payment that allotment points at, then checks the total allotted to that
        // payment across all lines. Error messages show i+1 and j+1, so their counts start at 1.
        for (int i = 0; i < sell_details.size(); i++) {
            OrderSellDetailBean sellitem = sell_details.get(i);

            List<OrderCopUsesAllotBean> uses = sellitem.getCoupon_uses();

            if (uses == null || uses.size() <= 0) {
                continue;
            }

            for (int j = 0; j < uses.size(); j++) {
                OrderCopUsesAllotBean use = uses.get(j);

                // If both the payment and the allotment carry a rownoid, they match on rownoid
                // ignoring case. If either one lacks it, they match on row number plus pay code,
                // with the code compared ignoring case. The first matching payment wins.
                OrderSellPayBean lastpay = null;
                for (OrderSellPayBean sellpay : sell_payments) {
                    if(null != sellpay.getRownoid() && null != use.getRownoid()) {
                        if(sellpay.getRownoid().equalsIgnoreCase(use.getRownoid())) {
                            lastpay = sellpay;
                            break;
                        }
                    } else if(null == sellpay.getRownoid() || null == use.getRownoid()){
                        if (sellpay.getRowno() == use.getPay_rowno() && sellpay.getPaycode().equalsIgnoreCase(use.getPay_code())) {
                            lastpay = sellpay;
                            break;
                        }
                    }
                }

                // An allotment with no matching payment throws code 50000, naming the order, the
                // line and the allotment.
                if (lastpay == null) {
                    throw new ServiceException("50000", "[{0}]订单第[{1}]行商品的第[{2}]行的支付分摊无效!",
                            new Object[]{billno, i + 1, j + 1});
                }

                // je adds up, over every line, each allotment that points at the same payment by
                // the same rownoid or row-number-and-code rule. A payment split across several
                // lines is thus checked as a whole, and it is checked again for each of its
                // allotments, with the same outcome each time.
                double je = 0;
                for (int k = 0; k < sell_details.size(); k++) {
                    OrderSellDetailBean item = sell_details.get(k);

                    List<OrderCopUsesAllotBean> us = item.getCoupon_uses();

                    if (us == null || us.size() <= 0) {
                        continue;
                    }

                    for (OrderCopUsesAllotBean u : us) {
                        if(null != u.getRownoid() && null != use.getRownoid()) {
                            if(u.getRownoid().equalsIgnoreCase(use.getRownoid())) {
                                je = PrecisionUtils.doubleConvert(je + u.getAmount());
                            }
                        } else {
                            if(u.getPay_rowno() == use.getPay_rowno() && u.getPay_code().equalsIgnoreCase(use.getPay_code())) {
                                je = PrecisionUtils.doubleConvert(je + u.getAmount());
                            }
                        }
                    }
                }

                // Payments in coupon group "05" skip the amount check. For invoice_type "1" the
                // allotted total must equal money minus overage; for "4" it may not exceed that
                // amount; other types are not checked. Example: money 50 and overage 5 with
                // allotments of 20 and 25 on two lines give 45 against 45, which passes for both
                // types.
                if (!"05".equals(lastpay.getCoupon_group())) {
                    if (("1".equals(invoice_type)
                            && PrecisionUtils.doubleCompare(je, (lastpay.getMoney() - lastpay.getOverage()),2) != 0)
                            || ("4".equals(invoice_type)
                            && PrecisionUtils.doubleCompare(je, (lastpay.getMoney() - lastpay.getOverage()),2) > 0)) {

                        // Before the exception is thrown, the debug log records the pay code, the
                        // allotted total, and the payment amount less both overage and overpay.
                        ServiceLogs.debuglog("info", MessageSourceHelper.formatMessage("paycode:{0},useje:{1},payje:{2}",
                                use.getPay_code(), String.valueOf(je), String.valueOf(lastpay.getMoney() - lastpay.getOverage() - lastpay.getOverpay())), 0L);

                        throw new ServiceException("50000", "[{0}]订单第[{1}]行商品的第[{2}]行的支付分摊金额不匹配!",
                                new Object[]{billno, i + 1, j + 1});
                    }
                }
            }
        }

    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getTerm_no() {
        return term_no;
    }

    public void setTerm_no(String term_no) {
        this.term_no = term_no;
    }

    public Date getSale_date() {
        return sale_date;
    }

    public void setSale_date(Date sale_date) {
        this.sale_date = sale_date;
    }

    public long getTerm_invoiceno() {
        return term_invoiceno;
    }

    public void setTerm_invoiceno(long term_invoiceno) {
        this.term_invoiceno = term_invoiceno;
    }

    public String getTerm_operator() {
        return term_operator;
    }

    public void setTerm_operator(String term_operator) {
        this.term_operator = term_operator;
    }

    public String getInvoice_type() {
        return invoice_type;
    }

    public void setInvoice_type(String invoice_type) {
        this.invoice_type = invoice_type;
    }

    public String getConsumers_id() {
        return consumers_id;
    }

    public void setConsumers_id(String consumers_id) {
        this.consumers_id = consumers_id;
    }

    public String getConsumers_cardno() {
        return consumers_cardno;
    }

    public void setConsumers_cardno(String consumers_cardno) {
        this.consumers_cardno = consumers_cardno;
    }

    public double getFreight() {
        return freight;
    }

    public void setFreight(double freight) {
        this.freight = freight;
    }

    public double getFreight_fact() {
        return freight_fact;
    }

    public void setFreight_fact(double freight_fact) {
        this.freight_fact = freight_fact;
    }

    /**
     * ought_pay is stored with the order, but calcRemainderPay rebuilds it, so a value set here is
     * replaced on the next calculation.
     */
    public double getOught_pay() {
        return ought_pay;
    }

    public void setOught_pay(double ought_pay) {
        this.ought_pay = ought_pay;
    }

    public double getFact_pay() {
        return fact_pay;
    }

    public void setFact_pay(double fact_pay) {
        this.fact_pay = fact_pay;
    }

    public double getChange_pay() {
        return change_pay;
    }

    public void setChange_pay(double change_pay) {
        this.change_pay = change_pay;
    }

    public String getReceive_province() {
        return receive_province;
    }

    public void setReceive_province(String receive_province) {
        this.receive_province = receive_province;
    }

    public String getReceive_city() {
        return receive_city;
    }

    public void setReceive_city(String receive_city) {
        this.receive_city = receive_city;
    }

    public String getReceive_address() {
        return receive_address;
    }

    public void setReceive_address(String receive_address) {
        this.receive_address = receive_address;
    }

    public String getReceive_person() {
        return receive_person;
    }

    public void setReceive_person(String receive_person) {
        this.receive_person = receive_person;
    }

    /**
     * Returns the held list itself, so any change made through it changes this order's lines.
     */
    public List<OrderSellDetailBean> getSell_details() {
        return sell_details;
    }

    public void setSell_details(List<OrderSellDetailBean> sell_details) {
        this.sell_details = sell_details;
    }

    public List<OrderSellPayBean> getSell_payments() {
        return sell_payments;
    }

    public void setSell_payments(List<OrderSellPayBean> sell_payments) {
        this.sell_payments = sell_payments;
    }

    public String getGrant_cardno() {
        return grant_cardno;
    }

    public void setGrant_cardno(String grant_cardno) {
        this.grant_cardno = grant_cardno;
    }

    public String getReceive_dist() {
        return receive_dist;
    }

    public void setReceive_dist(String receive_dist) {
        this.receive_dist = receive_dist;
    }

    /**
     * remain_pay holds the result of the most recent calcRemainderPay call; a value set here is
     * replaced the next time that method runs.
     */
    public double getRemain_pay() {
        return remain_pay;
    }

    public void setRemain_pay(double remain_pay) {
        this.remain_pay = remain_pay;
    }

    public Map<String, Object> getConsumers_data() {
        return consumers_data;
    }

    public void setConsumers_data(Map<String, Object> consumers_data) {
        // consumers_type is copied from the map only when the key is present, cast to String.
        // Without the key the current consumers_type is kept, and a null map only clears
        // consumers_data.
        this.consumers_data = consumers_data;
        if (consumers_data != null && consumers_data.containsKey("consumers_type"))
            this.consumers_type = (String) consumers_data.get("consumers_type");
    }

    public double getOught_total() {
        return ought_total;
    }

    public void setOught_total(double ought_total) {
        this.ought_total = ought_total;
    }

    public double getFact_overage() {
        return fact_overage;
    }

    public void setFact_overage(double fact_overage) {
        this.fact_overage = fact_overage;
    }

    public List<EventCalcGain> getGainslist() {
        return gainslist;
    }

    public void setGainslist(List<EventCalcGain> gainslist) {
        this.gainslist = gainslist;
    }

    public String getInvoice_status() {
        return invoice_status;
    }

    public void setInvoice_status(String invoice_status) {
        this.invoice_status = invoice_status;
    }

    public String getOriginal_billno() {
        return original_billno;
    }

    public void setOriginal_billno(String original_billno) {
        this.original_billno = original_billno;
    }

    public double getSswr_overage() {
        return sswr_overage;
    }

    public void setSswr_overage(double sswr_overage) {
        this.sswr_overage = sswr_overage;
    }

    public Map<String, String> getLimit_events() {
        return limit_events;
    }

    public void setLimit_events(Map<String, String> limit_events) {
        this.limit_events = limit_events;
    }

    public List<String> getGainnopays() {
        return gainnopays;
    }

    public void setGainnopays(List<String> gainnopays) {
        this.gainnopays = gainnopays;
    }

    public String getCodpay() {
        // Returns codpay passed through DataUtils.nvl with "X" as the fallback value, so callers
        // may get "X" instead of the stored field.
        return DataUtils.nvl(codpay, "X");
    }

    public void setCodpay(String codpay) {
        this.codpay = codpay;
    }

    public String getOrder_status() {
        return order_status;
    }

    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }

    public String getLast_invoice_status() {
        return last_invoice_status;
    }

    public void setLast_invoice_status(String last_invoice_status) {
        this.last_invoice_status = last_invoice_status;
    }

    /**
     * The value may come from setConsumers_type or from the member data map given to
     * setConsumers_data, whichever was called last.
     */
    public String getConsumers_type() {
        return consumers_type;
    }

    public void setConsumers_type(String consumers_type) {
        this.consumers_type = consumers_type;
    }

    public String getExchange_salebillno() {
        return exchange_salebillno;
    }

    public void setExchange_salebillno(String exchange_salebillno) {
        this.exchange_salebillno = exchange_salebillno;
    }

    public String getLimit_affirm() {
        return limit_affirm;
    }

    public void setLimit_affirm(String limit_affirm) {
        this.limit_affirm = limit_affirm;
    }

    public String getWork_no() {
        return work_no;
    }

    public void setWork_no(String work_no) {
        this.work_no = work_no;
    }

    public String getWork_billid() {
        return work_billid;
    }

    public void setWork_billid(String work_billid) {
        this.work_billid = work_billid;
    }

    public Map<String, Double> getGainsmany() {
        return gainsmany;
    }

    public void setGainsmany(Map<String, Double> gainsmany) {
        this.gainsmany = gainsmany;
    }

    public Map<String, Double> getGainsmany_back() {
        return gainsmany_back;
    }

    public void setGainsmany_back(Map<String, Double> gainsmany_back) {
        this.gainsmany_back = gainsmany_back;
    }

    public String getHaveprocess() {
        return haveprocess;
    }

    public void setHaveprocess(String haveprocess) {
        this.haveprocess = haveprocess;
    }

    public double getOught_discount() {
        return ought_discount;
    }

    public void setOught_discount(double ought_discount) {
        this.ought_discount = ought_discount;
    }

    public String getSend_status() {
        return send_status;
    }

    public void setSend_status(String send_status) {
        this.send_status = send_status;
    }

    public String getOriginal_mode() {
        return original_mode;
    }

    public void setOriginal_mode(String original_mode) {
        this.original_mode = original_mode;
    }

    /**
     * On a return order this includes the counted original payments, because calcRemainderPay adds
     * fact_pay into it.
     */
    public double getFact_return() {
        return fact_return;
    }

    public void setFact_return(double fact_return) {
        this.fact_return = fact_return;
    }

    public boolean isLimit_onlyinmarket() {
        return limit_onlyinmarket;
    }

    public void setLimit_onlyinmarket(boolean limit_onlyinmarket) {
        this.limit_onlyinmarket = limit_onlyinmarket;
    }

    public List<OrderAdditionalBean> getSell_additional() {
        return sell_additional;
    }

    public void setSell_additional(List<OrderAdditionalBean> sell_additional) {
        this.sell_additional = sell_additional;
    }

    public List<EvtPolicyLadderBean> getLadders() {
        return ladders;
    }

    public void setLadders(List<EvtPolicyLadderBean> ladders) {
        this.ladders = ladders;
    }

    public String getPop_describe() {
        return pop_describe;
    }

    public void setPop_describe(String pop_describe) {
        this.pop_describe = pop_describe;
    }

    public int getCache_total() {
        return cache_total;
    }

    public void setCache_total(int cache_total) {
        this.cache_total = cache_total;
    }

    public List<OrderCopGainsBean> getCoupon_gains() {
        return coupon_gains;
    }

    public void setCoupon_gains(List<OrderCopGainsBean> coupon_gains) {
        this.coupon_gains = coupon_gains;
    }

    public String getReturn_mode() {
        return return_mode;
    }

    public void setReturn_mode(String return_mode) {
        this.return_mode = return_mode;
    }

    public String getMana_unit() {
        return mana_unit;
    }

    public void setMana_unit(String mana_unit) {
        this.mana_unit = mana_unit;
    }

    public String getKeyno() {
        return keyno;
    }

    public void setKeyno(String keyno) {
        this.keyno = keyno;
    }

    public String getOconsumers_id() {
        return oconsumers_id;
    }

    public void setOconsumers_id(String oconsumers_id) {
        this.oconsumers_id = oconsumers_id;
    }

    public double getRefund() {
        return refund;
    }

    public void setRefund(double refund) {
        this.refund = refund;
    }

    public double getDeduct() {
        return deduct;
    }

    public void setDeduct(double deduct) {
        this.deduct = deduct;
    }

    public double getCompensate() {
        return compensate;
    }

    public void setCompensate(double compensate) {
        this.compensate = compensate;
    }

    public List<JSONObject> getCoupon_reverse() {
        return coupon_reverse;
    }

    public void setCoupon_reverse(List<JSONObject> coupon_reverse) {
        this.coupon_reverse = coupon_reverse;
    }
    public String getProc_status() {
        return proc_status;
    }

    public void setProc_status(String proc_status) {
        this.proc_status = proc_status;
    }

    public String getActive_status() {
        return active_status;
    }

    public void setActive_status(String active_status) {
        this.active_status = active_status;
    }

    public String getReverse_transid() {
        return reverse_transid;
    }

    public void setReverse_transid(String reverse_transid) {
        this.reverse_transid = reverse_transid;
    }

    public String getOrder_transid() {
        return order_transid;
    }

    public void setOrder_transid(String order_transid) {
        this.order_transid = order_transid;
    }

    public String getOrder_expetype() {
        return order_expetype;
    }

    public void setOrder_expetype(String order_expetype) {
        this.order_expetype = order_expetype;
    }

    public String getAccount_date() {
        return account_date;
    }

    public void setAccount_date(String account_date) {
        this.account_date = account_date;
    }

    public String getExt_str1() {
        return ext_str1;
    }

    public void setExt_str1(String ext_str1) {
        this.ext_str1 = ext_str1;
    }

    public String getExt_str2() {
        return ext_str2;
    }

    public void setExt_str2(String ext_str2) {
        this.ext_str2 = ext_str2;
    }

    public String getExt_str3() {
        return ext_str3;
    }

    public void setExt_str3(String ext_str3) {
        this.ext_str3 = ext_str3;
    }

    public double getExt_num1() {
        return ext_num1;
    }

    public void setExt_num1(double ext_num1) {
        this.ext_num1 = ext_num1;
    }

    public double getExt_num2() {
        return ext_num2;
    }

    public void setExt_num2(double ext_num2) {
        this.ext_num2 = ext_num2;
    }

    public double getExt_num3() {
        return ext_num3;
    }

    public void setExt_num3(double ext_num3) {
        this.ext_num3 = ext_num3;
    }
}
