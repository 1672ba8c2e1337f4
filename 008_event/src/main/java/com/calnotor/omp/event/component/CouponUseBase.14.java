package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.config.PropertiesEvent;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.util.StringUtils;

public class CouponUseBase extends PromotionImpl {

	String default_paycode; // 默认支付代码

	// 构造可用券对象
	public CalcOutputCouponUsesBean doInitCalcOut(OrderMainBean calc_order, JSONObject json, boolean isSingle,
			String accnt_no, boolean includeBenefits, boolean isReturnBack) throws Exception {
		//获取当前日期
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		String cur_date = datefmt.format(new Date());
		CalcOutputCouponUsesBean copuse = new CalcOutputCouponUsesBean();
		copuse.setConsumers_id(json.getString("cid"));
		copuse.setCoupon_group(json.getString("group_id"));
		copuse.setCoupon_type(json.getString("type_id"));
		if (json.containsKey("memo"))
			copuse.setCoupon_name(
					DataUtils.getJsonData(json, "type_name", true, "").concat("-").concat(DataUtils.getJsonData(json, "memo", false, "")));
		else
			copuse.setCoupon_name(DataUtils.getJsonData(json, "type_name", true, ""));

		copuse.setPaycode(DataUtils.getJsonData(json, "paycode", false, default_paycode));
		copuse.setCoupon_need_pwd("Y".equalsIgnoreCase(json.getString("needpwd")) ? "Y" : "N");
		copuse.setCoupon_allow_outpay("Y".equalsIgnoreCase(json.getString("outpay")) ? "Y" : "N");
		copuse.setCoupon_is_cash(DataUtils.nvl(EventConstant.CouponIsCash.get(json.getString("is_money_coupon")), "2"));
		copuse.setCoupon_repeat_use("Y".equalsIgnoreCase(json.getString("repeatuse")) ? "Y" : "N");
		copuse.setCoupon_event_scd(json.containsKey("evt_scd") ? json.getLong("evt_scd"): 0 );
		copuse.setCoupon_event_id(json.containsKey("evt_id") ? json.getLong("evt_id"): 0 );		
		copuse.setAccount(json.getString("accnt_no"));
		copuse.setAvailable(0d);
		copuse.setBalance(PrecisionUtils.doubleConvert(json.getDouble("balance")));
		copuse.setFace_value(json.containsKey("face_value") ? json.getDouble("face_value") : 0D); 
		copuse.setLimit(0);
		copuse.setRate(DataUtils.getJsonData(json, "poproe", false, DataUtils.getJsonData(json, "roe", false, (double) 1)));
		copuse.setCoupon_class(json.containsKey("usertype") ? json.getString("usertype") : "");
		if ("07".equalsIgnoreCase(copuse.getCoupon_class())) {//券类别为07时抵扣比例置0
			copuse.setRate(0d);
		}
		copuse.setEff_date(json.getDate("eff_date"));
		copuse.setExp_date(json.getDate("exp_date"));
		copuse.setSrc_accntno(json.getString("getevtid"));
		copuse.setSimple_usage_desc(json.getString("simple_usage_desc"));
		copuse.setSimple_usage_rule(json.getString("simple_usage_rule"));
		copuse.setSimple_usage_tag(json.getString("simple_usage_tag"));	
		if(json.containsKey("issue_date"))
			copuse.setIssue_date(json.getDate("issue_date"));
		if(json.containsKey("cond_amt"))
			copuse.setCond_amt(PrecisionUtils.doubleConvert(json.getDouble("cond_amt")));
		if(json.containsKey("cash_cost")&&json.getDouble("cash_cost")>0)
			copuse.setCash_cost(json.getDouble("cash_cost"));
		else 
			copuse.setCash_cost(0d);
		if(json.containsKey("accnt_ext"))
			copuse.setAccnt_ext(json.getString("accnt_ext"));

		if (calc_order == null) {//不存在订单
			//不计算,作为查询用
			copuse.setMode("2");
			copuse.setDescribe(MessageSourceHelper.formatMessage("查询用", new Object[0]));
		} else if ("1".equals(calc_order.getInvoice_type())) {//退货单据
			copuse.setMode("2");
			copuse.setDescribe(MessageSourceHelper.formatMessage("不可用", new Object[0]));
		} else {
			copuse.setMode("0");
			// Only a non-return order starts the coupon as usable (mode "0") with its full balance
			// available; with no order, or a return order, it stays in mode "2" with nothing
			// available.
			copuse.setAvailable(copuse.getBalance());
			copuse.setDescribe(MessageSourceHelper.formatMessage("退货用", new Object[0]));
		}

		//余额为0，直接跳过不可用
		// isReturnBack为true时跳过此判断
		if ((!json.containsKey("balance") || json.getDouble("balance") <= 0) && !isReturnBack) {
			if (StringUtils.isEmpty(accnt_no)) {
				return null;
			}
			copuse.setMode("1");
			copuse.setDescribe(MessageSourceHelper.formatMessage("余额为零", new Object[0]));
			if (isSingle) {
				throw new ServiceException("10000", "券[{0}]余额为0！", accnt_no);
			}
		}

		//判断券是否有效期内
		// isReturnBack为true时跳过此判断
		boolean ok = isReturnBack;
		if (copuse.getEff_date() != null && copuse.getExp_date() != null) {
			String eff_date = datefmt.format(copuse.getEff_date());
			String exp_date = datefmt.format(copuse.getExp_date());
			// Dates are compared as "yyyy-MM-dd" strings, which sort the same as the dates they
			// hold. Both ends are inclusive, so a coupon expiring today still passes.
			if (cur_date.compareTo(eff_date) >= 0 && cur_date.compareTo(exp_date) <= 0) {
				ok = true;
			}
		}
		if (!ok) {
			copuse.setMode("1");
			copuse.setDescribe(MessageSourceHelper.formatMessage("已过期或还未生效", new Object[0]));
			if (isSingle) {
				throw new ServiceException("10000", "券[{0}]已过期或还未生效！", accnt_no);
			}
		}

		//判断券的使用范围（门店、渠道、柜组）
		String use_scope = json.getString("use_scope");
		String src_buid = json.getString("src_buid");
		String src_channel = json.getString("src_channel");
		String src_tenant_code = json.getString("src_tenant_code");
		copuse.setUse_scope(use_scope);
		copuse.setSrc_buid(src_buid);
		copuse.setSrc_channel(src_channel);
		copuse.setSrc_tenant_code(src_tenant_code);

		// Only one scope rule applies, chosen by use_scope: "2" store, "3" channel, "4" store and
		// channel, "5" tenant code. Each is skipped when there is no order.
		if (("2".equals(use_scope) && calc_order != null && !calc_order.getMarket().equalsIgnoreCase(src_buid))) {
			copuse.setMode("1");
			copuse.setDescribe(MessageSourceHelper.formatMessage("只能在返券门店使用", new Object[0]));
			if (isSingle) {
				throw new ServiceException("10000", "券[{0}]只能在返券门店[{1}]使用！", accnt_no, src_buid);
			}
		}else if (("3".equals(use_scope) && calc_order != null && !calc_order.getChannel().equalsIgnoreCase(src_channel))) {
			copuse.setMode("1");
			copuse.setDescribe(MessageSourceHelper.formatMessage("只能在返券渠道使用", new Object[0]));
			if (isSingle) {
				throw new ServiceException("10000", "券[{0}]只能在返券渠道[{1}]使用！", accnt_no,
				src_channel);
			}
		}else if (("4".equals(use_scope) && calc_order != null && (!calc_order.getMarket().equalsIgnoreCase(src_buid) || !calc_order.getChannel().equalsIgnoreCase(src_channel)))) {
			copuse.setMode("1");
			copuse.setDescribe(MessageSourceHelper.formatMessage("只能在返券渠道门店使用", new Object[0]));
			if (isSingle) {
				throw new ServiceException("10000", "券[{0}]只能在返券渠道[{1}]门店[{2}]使用！", accnt_no,
				src_channel,src_buid);
			}
		}else if (("5".equals(use_scope) && calc_order != null && !StringUtils.isEmpty(src_tenant_code))) {
			boolean match = true;
			List<OrderSellDetailBean> sells = calc_order.getSell_details();
			// With scope "5", every sale line's gz must equal the tenant code. A single differing
			// line fails the whole coupon, and an empty or null line list always matches.
			for (int i = 0; sells != null && i < sells.size(); i++) {
				if (!src_tenant_code.equalsIgnoreCase(sells.get(i).getGz())) {
					match = false;
					break;
				}
			}
			if(!match){
				copuse.setMode("1");
				copuse.setDescribe(MessageSourceHelper.formatMessage("只能在所属柜组使用", new Object[0]));
				if (isSingle) {
					throw new ServiceException("10000", "券[{0}]只能在所属柜组[{1}]使用！", accnt_no,
					src_tenant_code);
				}
			}
		}
		//如果为非全场券，清除活动信息
		if(!"1".equals(use_scope)){
			copuse.setCoupon_event_scd(0);
			copuse.setCoupon_event_id(0);

		}

		//积分抵扣模式，模拟积分账户
		if (calc_order!=null&& "01".equalsIgnoreCase(copuse.getCoupon_group()) && !StringUtils.isEmpty(json.getString("point_usemode"))){
			String usemode = json.getString("point_usemode");
			if ("N".equalsIgnoreCase(usemode))
				return null;
			if (!usemode.equalsIgnoreCase(json.getString("type_id"))){
				if ("Y".equalsIgnoreCase(usemode) || "H".equalsIgnoreCase(usemode)){
					copuse.setCoupon_type("JFXF");
					if("H".equalsIgnoreCase(usemode)){
						copuse.setCoupon_name("积分账户");
					}
				} else {
					copuse.setCoupon_type(usemode);
				}
			}

		}

		//同种权益券只能使用一张，不限金额
		if(includeBenefits && copuse.getCoupon_group().equalsIgnoreCase("05")){
			copuse.setMode("0");
			copuse.setAvailable(copuse.getBalance());
			if(calc_order !=null && calc_order.getSell_payments()!=null)
				for( OrderSellPayBean pay: calc_order.getSell_payments()){
					if(copuse.getCoupon_type().equals(pay.getCoptype())) {
						copuse.setMode("1");
						copuse.setAvailable(0d);
						copuse.setDescribe(MessageSourceHelper.formatMessage("同种权益券只能使用一张", new Object[0]));
					}
				}
		}

		return copuse;
	}

	public CalcOutputBean doGetRules(String calc_billid, OrderMainBean calc_order, List<OrderSellPayBean> sell_payments,
			CalcOutputBean output, boolean debug_status, String accnt_no) throws Exception {

		if (calc_order == null)
			return output;

		//退货单，重新查询商品的使用规则
		if ("1".equals(calc_order.getInvoice_type())) {
			for (int i = 0; i < calc_order.getSell_details().size(); i++) {
				OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
				if (!isJoinPromotion(sellitem))
					continue;

				//特殊商品
				String policygroups[] = null;
				if (this.isSpecialItem(calc_order, sellitem)) {
					policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03");
				} else
					//普通商品
					policygroups = buildUseRulePolicyGroup(output.getCoupon_uses(), "PROMOTION");

				if (this.needFindUseRule(sellitem, policygroups)) {
					//查询单品使用规则
					List<EventCalcRule> itemrules = doSearchSpecifiedItemPopRule("0", calc_order, sellitem,
							calc_order.getSell_payments(), output, null, policygroups);
					// The item is flagged as looked up even when no rules are found.
					sellitem.setFinduserule(true);
					if (itemrules != null)
						this.attachNewUseRule(sellitem, itemrules, false);
				}
				//标志为7的商品过滤使用规则
				if ("7".equals(sellitem.getFlag()))
					filterJJGHItemUseRule(sellitem);
			}
		}

		//标识使用规则计算结果
		output.setCalc_scene("USERULE");
		// The order's payments are swapped for the passed-in list before allocation. The previous
		// list is still handed to allotAccountPay, and the swap is not undone afterwards.
		List<OrderSellPayBean> old_pays = calc_order.getSell_payments();
		calc_order.setSell_payments(sell_payments);

		//均摊账户
		this.allotAccountPay(old_pays, calc_order, output, false);

		//计算促销
		this.calcPromotion(calc_order, output);
		//重新更新券金额
		this.calcRemainAvailable(calc_order, output.getCoupon_uses());

		//清除无效的使用规则
		if (!debug_status) {
			// In debug mode the invalid use rules are kept, so they show up in the output.
			this.clearInvalidUseRule(calc_order, output.getCoupon_uses(), accnt_no);
		}
		
		output.setCalc_billid(calc_billid);
		output.setBill_detail(calc_order.clearCalcCacheData());

		//将券放入缓存
		if (!StringUtils.isEmpty(output.getCoupon_uses())) {
			for (CalcOutputCouponUsesBean copuse: output.getCoupon_uses()) {
				// A coupon whose account is "0" is stored in the cache under a unique "OMP:USE:"
				// key for 1800 seconds, and that key replaces its account. Callers then refer to
				// the coupon by this key.
				if ("0".equals(copuse.getAccount())) {
					String cache_key = "OMP:USE:".concat(String.valueOf(UniqueID.getUniqueID()));
					com.calnotor.ocp.common.util.CacheUtils.getCacheUtils().putData(cache_key, copuse, 1800);
					copuse.setAccount(cache_key);
				}
			}
		}

		return output;
	}

	//按积分规则的零售价比较，返回商品在分组中应插入的位置
	protected int sortCalcItemGroup(OrderSellDetailBean sg, List<EventCalcRule> rules, EventCalcItemGroup calcitemgroup) {
		// Returns the index of the first group item whose point-gain base price is higher than
		// sg's, so equal prices keep their arrival order. If none is higher, it returns the item
		// count, which means append.
		int n = 0;
		double sgpri = -1d;
		// Only the first POINTGAINBASE rule that is not type "97114" counts. An item with no such
		// rule ranks as -1, so it comes before all priced items.
		for (int k = 0; rules != null && k < rules.size(); k++) {
			EventCalcRule sggain = rules.get(k);
			if (!"97114".equals(sggain.getPolicy().getPtype())
				&& "POINTGAINBASE".equalsIgnoreCase(sggain.getPolicy().getPgroup())) {
				if (sggain.getItem().getPoplsj() > sgpri) {
					sgpri = sggain.getItem().getPoplsj();
				}
				break;
			}
		}

		for (; n < calcitemgroup.getItemsCount(); n++) {
			OrderSellDetailBean rg = calcitemgroup.getItemsSellBean(n);
			List<EventCalcRule> rgrules = rg.getPop_rules();
			double rgpri = -1d;
			for (int k = 0; k < rgrules.size(); k++) {
				EventCalcRule rggain = rgrules.get(k);
				if (!"97114".equals(rggain.getPolicy().getPtype())
					&& "POINTGAINBASE".equalsIgnoreCase(rggain.getPolicy().getPgroup())) {
					if (rggain.getItem().getPoplsj() > rgpri) {
						rgpri = rggain.getItem().getPoplsj();
					}
					break;
				}
			}
			if (sgpri < rgpri)
				return n;
		}
		return n;
	}

	//按小票查询账户消费明细
	public ServiceResponse searchconsume(ServiceSession session, JSONObject jsonparam) throws Exception {
		DataUtils.checkNull(jsonparam.get("billno"), "billno");
		DataUtils.checkNull(jsonparam.get("channel"), "channel");
		DataUtils.checkNull(jsonparam.get("market"), "market");
		DataUtils.checkNull(jsonparam.get("sale_date"), "sale_date");

		// Dates written with slashes are normalised to dashes, for example "2020/01/02" becomes
		// "2020-01-02".
		String saleDate = String.valueOf(jsonparam.get("sale_date"));
		if (saleDate != null && saleDate.contains("/")) {
			jsonparam.put("sale_date", saleDate.replaceAll("/", "-"));
		}

		JSONObject param = new JSONObject();
		param.put("channel_id", jsonparam.get("channel"));
		param.put("occur_channel", jsonparam.get("channel"));
		param.put("occur_buid", jsonparam.get("market"));
		param.put("occur_workno", jsonparam.get("billno"));
		param.put("occur_op", "04");
		param.put("start_date", jsonparam.get("sale_date"));
		// The page size comes from the enterprise setting, or "99" if it is not set. Only page 1
		// is requested, so any consume logs past that page are not returned.
		param.put("page_size", DataUtils.nvl(PropertiesEvent.GETDETAIL_PAGE_NUM.getVal(session.getEnt_id()), "99"));
		param.put("page_no", 1);
		param.put("fields", "accnt_no,amount,batch_id,type_id,log_seq,occur_buid");

		getLogger().info("ocm.accnt.getdetail:" + param);
		ServiceResponse response = AccntAccessImpl.getInstance().getdetail(session, param);
		JSONObject getJson = (JSONObject) response.getData();
		JSONArray accntsArr = getJson.getJSONArray("cust_accnt_logs");

		JSONArray rtnArr = new JSONArray();
		for (int i = 0; i < accntsArr.size(); i++) {
			JSONObject accntJson = accntsArr.getJSONObject(i);
			JSONObject rtnJson = new JSONObject();
			rtnJson.put("accntno", accntJson.get("accnt_no"));
			rtnJson.put("amount", accntJson.get("amount"));
			rtnJson.put("batchid", accntJson.get("batch_id"));
			rtnJson.put("typeid", accntJson.get("type_id"));
			rtnJson.put("logseq", accntJson.get("log_seq"));
			rtnArr.add(rtnJson);
		}

		return ServiceResponse.buildSuccess(rtnArr);
	}

	protected void getOrderCouponGains(JSONObject json, OrderMainBean calc_order) throws Exception {
		List<OrderSellPayBean> sellpay = calc_order.getSell_payments();
		List<OrderSellPayBean> paperSellpay = new ArrayList<OrderSellPayBean>();

		//获取有余额的纸券支付
		if (sellpay != null) {
			// Only paper balance coupons with a consumer id and a balance above 0 after rounding
			// to 2 decimals are collected, so a balance of 0.004 is left out.
			for (OrderSellPayBean pay: sellpay) {
				if (!StringUtils.isEmpty(pay.getConsumers_id()) && isPaperBalanceCoupon(pay.getConsumers_id(), this.getCalcConfig())
					&& PrecisionUtils.doubleConvert(pay.getCoupon_balance(), 0, 2) > 0d) {
					paperSellpay.add(pay);
				}
			}
		}

		if (paperSellpay.size() == 0)
			return;

		List<CalcOutputCouponGainBean> gain_out = new ArrayList<CalcOutputCouponGainBean>();
		for (OrderSellPayBean pay: paperSellpay) {
			CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
			gain.setCoupon_group(pay.getCoupon_group());
			gain.setCoupon_type(pay.getCoptype());
			gain.setFace_value(0d);
			gain.setAmount(pay.getCoupon_balance());
			gain.setMedia("1");
			gain.setAccount(pay.getConsumers_id());
			gain.setCoupon_name(pay.getCoupon_name());
			// Dates are cut to their first 10 characters, the "yyyy-MM-dd" part, so any stored
			// date must be at least that long.
			if (!StringUtils.isEmpty(pay.getCoupon_eff_date()))
				gain.setEff_date(pay.getCoupon_eff_date().substring(0, 10));
			if (!StringUtils.isEmpty(pay.getCoupon_exp_date()))
				gain.setExp_date(pay.getCoupon_exp_date().substring(0, 10));
			gain.setTenant_code(pay.getCoupon_tenant_code());
			gain.setUsedesc(pay.getCoupon_usedesc());
			//支付明细中不再返回券信息
			pay.setCoupon_name(null);
			pay.setCoupon_eff_date(null);
			pay.setCoupon_exp_date(null);
			pay.setCoupon_tenant_code(null);
			pay.setCoupon_usedesc(null);
			gain_out.add(gain);
		}

		//返回纸券余额
		if (gain_out.size() > 0)
			json.put("coupon_gain", gain_out);
	}

	protected void setSellpayForCouponDepaet(CalcOutputCouponUsesBean copuse, List<OrderSellPayBean> sell_payments,
			JSONObject json) throws Exception {
		// depaet_code is copied to every payment whose group and type both match the coupon.
		// Payments with a null group or type are skipped.
		if (!json.containsKey("depaet_code"))
			return;

		if (sell_payments == null || sell_payments.size() <= 0)
			return;

		if (copuse.getCoupon_group() == null || copuse.getCoupon_type() == null)
			return;

		for (OrderSellPayBean pay: sell_payments) {
			if (pay.getCoupon_group() == null || pay.getCoptype() == null)
				continue;

			if (pay.getCoupon_group().equals(copuse.getCoupon_group())
				&& pay.getCoptype().equals(copuse.getCoupon_type())) {
				pay.setCoupon_depaet(json.getString("depaet_code"));
			}
		}
	}
}
