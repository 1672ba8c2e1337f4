/*
 * Provides shared helpers for promotion calculation components: it picks the active calculation
 * config, fills defaults on order lines and payments, and compares a cached calculated order with
 * an incoming one. Orders are cached under a generated or given key. They may be split into detail
 * segments of getSplitCached() lines each, with a separate timestamp entry, so setOrderCacheData,
 * getOrderCacheData and deleteOrderCache must see the same split size. Other helpers build
 * policy-group and event-type filters from a promotion_type flag string, hash a line's dimensions
 * into an item key, and fetch customer data from a configured bean or a REST call. The remaining
 * helpers prune rule lists and rule rows by dimension before rules are applied. In SaaS mode
 * getCalcConfig() resolves the config again on every call from the current ServiceSession, so
 * repeated calls within one method may not return the same object.
 */
package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.sysparam.PropertiesCommon;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.EnvironmentParaUtils;
import com.calnotor.ocp.common.util.MD5Utils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.calc.CalcConfigUtils;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.component.ext.ExtCustomerService;
import com.calnotor.omp.event.config.RestserviceEvent;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtScopePayBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * Base for promotion components; getLogger and getStorageOperations used below are inherited, not
 * defined here.
 */
public class PromotionBase extends BasicComponent {

	// 促销配置类
	CalcConfig calcConfig;

	/**
	 * In SaaS mode the config is looked up on each call by the ent_id of the session from
	 * ServiceRestReflect.getLocale(); any exception, for example when no session is present, falls
	 * back to the field.
	 */
	public CalcConfig getCalcConfig() {
		if ((Boolean) PropertiesCommon.CONFIG.SAAS_MODE.getVal(Boolean.class, false)) {
			try {
				return CalcConfigUtils.getInstance().getCalcConfig(((ServiceSession) ServiceRestReflect.getLocale().get()).getEnt_id());
			} catch (Exception e) {
				return calcConfig;
			}
		} else {
			return calcConfig;
		}
	}

	public void setCalcConfig(CalcConfig calcConfig) {
		this.calcConfig = calcConfig;
	}

	/**
	 * Returns showConfig() of the active config as the response data. In SaaS mode a parameter
	 * with flush true first flushes the configs held by CalcConfigUtils; outside SaaS mode the
	 * flag is ignored. Only ServiceException becomes a failure response; any other exception
	 * reaches the caller.
	 */
	public ServiceResponse calcconfig(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			// 如果是SAAS模式才使用多配置
			if ((Boolean) PropertiesCommon.CONFIG.SAAS_MODE.getVal(Boolean.class, false)) {
				if (jsonparam != null && jsonparam.containsKey("flush") && jsonparam.getBoolean("flush")) {
					CalcConfigUtils.getInstance().flush();
				}
			}

			ServiceResponse response = ServiceResponse.buildSuccess(null);
			response.setData(getCalcConfig().showConfig());
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	/**
	 * Last bill number logged; it is static, so it is shared by every instance and by all calls.
	 */
	static private String verbillno;
	/**
	 * Logs the version line with the bill number once per change of bill: calls with A, A, B write
	 * two entries, for A and B. Empty bills are ignored, and logging errors are swallowed so a
	 * caller never fails here.
	 */
	protected void printOfflineVersion(String billno) {
		if(StringUtils.isEmpty(billno)) return ;
		if(billno.equals(verbillno)) return ;
		verbillno=billno;
		try {
			ServiceLogs.debuglog("sqlite", getOfflineVersion() + ": " + billno, System.currentTimeMillis());
		}catch (Exception ex) {				
		}
	}

	/**
	 * Reads only the first line of the classpath resource version.txt and prefixes it with
	 * "ServiceVersion ". A missing resource or a read error gives an empty string.
	 */
	public  String getOfflineVersion() throws IOException { 
		InputStream in = null; 
		BufferedReader sr = null; 
		try { 
			in = this.getClass().getClassLoader().getResourceAsStream("version.txt");
			if(in == null) return "";
			sr = new BufferedReader(new InputStreamReader(in)); 
			String version = sr.readLine(); 
			sr.close(); 
			in.close();			
			// The references are set to null after closing so the finally block does not close the
			// streams a second time.
			sr=null;
			in=null;
			return "ServiceVersion "+version;
		} catch (Exception ex) { 
			if (sr != null) sr.close();

			if (in != null) in.close();

			return "";
		} finally { 
			if (sr != null) sr.close(); 
			if (in != null) in.close(); 
		}
	}

	/**
	 * Pushes the tenant id down the whole order tree: header, each detail, each detail's pop,
	 * coupon-use and coupon-gain allotments, and each payment. Null lists are skipped.
	 */
	protected void setEntId(long ent_id, OrderMainBean order) {

		order.setEnt_id(ent_id);
		if (order.getSell_details() != null) {
			for (OrderSellDetailBean detail : order.getSell_details()) {
				detail.setEnt_id(ent_id);
				if (detail.getPop_details() != null) {
					for (OrderSellPopBean pop : detail.getPop_details()) {
						pop.setEnt_id(ent_id);
					}
				}
				if (detail.getCoupon_uses() != null) {
					for (OrderCopUsesAllotBean use : detail.getCoupon_uses()) {
						use.setEnt_id(ent_id);
					}
				}
				if (detail.getCoupon_gains() != null) {
					for (OrderCopGainAllotBean gain : detail.getCoupon_gains()) {
						gain.setEnt_id(ent_id);
					}
				}
			}
		}
		if (order.getSell_payments() != null) {
			for (OrderSellPayBean pay : order.getSell_payments()) {
				pay.setEnt_id(ent_id);
			}
		}
	}

	/**
	 * Fills defaults before bean validation: an empty flag becomes "1", an empty unit becomes
	 * "00", a flag "9" line loses its name and gets unit "YHM" (set after the unit default, so it
	 * wins), and a price of zero or less becomes 0.
	 */
	protected void validateSellDetails(List<OrderSellDetailBean> sell_details) {
		int rowno = 1;
		for (OrderSellDetailBean sellitem : sell_details) {
			if (StringUtils.isEmpty(sellitem.getFlag())) {
				sellitem.setFlag("1");
			}
			if (StringUtils.isEmpty(sellitem.getUnitcode())) {
				// 头的单位为空时,则认为单位为00
				sellitem.setUnitcode("00");
			}
			if ("9".equals(sellitem.getFlag())) {
				sellitem.setItemname(null);
				sellitem.setUnitcode("YHM");
			}
			if (sellitem.getPrice() <= 0) {
				sellitem.setPrice(0);
			}
			// With more than one line, rows are renumbered 1..n in list order. A single line keeps
			// its own rowno unless it is zero or negative, and then it becomes 1.
			if (sell_details.size() > 1 || sellitem.getRowno() <= 0) {
				sellitem.setRowno(rowno);
			}
			rowno++;

			// Runs after the defaults above, so validation sees the filled values.
			AbstractEntityBean.validateBean(sellitem);
		}
	}

	/**
	 * Always renumbers payments 1..n and gives each payment without a rownoid a fresh unique id;
	 * removeUseAllot later matches coupon uses to payments by this rownoid.
	 */
	protected void validateSellPayments(List<OrderSellPayBean> sellpays) {
		// 支付信息处理
		int rowno = 1;
		for (OrderSellPayBean sellpay : sellpays) {
			sellpay.setRowno(rowno++);
			if (StringUtils.isEmpty(sellpay.getRownoid())) {
				sellpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
			}
			// The rate is derived only when both amounts are positive, which also avoids dividing
			// by zero: money 100 and amount 80 give rate 1.25, kept to 6 decimal places by
			// PrecisionUtils.doubleConvert.
			if (sellpay.getRate() <= 0 && sellpay.getAmount() > 0 && sellpay.getMoney() > 0) {
				sellpay.setRate(PrecisionUtils.doubleConvert(sellpay.getMoney() / sellpay.getAmount(), 6));
			}
			AbstractEntityBean.validateBean(sellpay);
		}
	}

	/**
	 * True only when the identifying header fields match: tenant, bill number, channel, market,
	 * terminal, invoice type, sale date to the second, terminal invoice number, and consumer id
	 * (equal, or empty on both sides). The sale dates are compared as formatted text, so a
	 * difference in milliseconds is ignored. equals is called on calc_order's strings, so they
	 * must be non-null.
	 */
	protected boolean validateOrderMain(OrderMainBean calc_order, OrderMainBean order) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (calc_order.getEnt_id() == order.getEnt_id() && calc_order.getBillno().equals(order.getBillno()) && calc_order.getChannel().equals(order.getChannel())
				&& calc_order.getMarket().equals(order.getMarket()) && calc_order.getTerm_no().equals(order.getTerm_no())
				&& calc_order.getInvoice_type().equals(order.getInvoice_type()) && sdf.format(calc_order.getSale_date()).equals(sdf.format(order.getSale_date()))
				&& calc_order.getTerm_invoiceno() == order.getTerm_invoiceno() && ((!StringUtils.isEmpty(calc_order.getConsumers_id())
				&& calc_order.getConsumers_id().equals(order.getConsumers_id())) || (StringUtils.isEmpty(calc_order.getConsumers_id()) && StringUtils.isEmpty(order.getConsumers_id())))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the same checks as validateOrderMain, in the same order, but returns a message naming
	 * the first field that differs, or null when all match. The parameters come in the opposite
	 * order to validateOrderMain: (order, calc_order).
	 */
	protected String checkOrderDataDiff(OrderMainBean order, OrderMainBean calc_order) {

		String result = null;
		String message = "[{0}]值不匹配！";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (calc_order.getEnt_id() != order.getEnt_id()) {
			result = MessageSourceHelper.formatMessage(message, "ent_id");
			return result;
		}
		if (!calc_order.getBillno().equals(order.getBillno())) {
			result = MessageSourceHelper.formatMessage(message, "billno");
			return result;
		}
		if (!calc_order.getChannel().equals(order.getChannel())) {
			result = MessageSourceHelper.formatMessage(message, "channel");
			return result;
		}
		if (!calc_order.getMarket().equals(order.getMarket())) {
			result = MessageSourceHelper.formatMessage(message, "market");
			return result;
		}
		if (!calc_order.getTerm_no().equals(order.getTerm_no())) {
			result = MessageSourceHelper.formatMessage(message, "term_no");
			return result;
		}
		if (!calc_order.getInvoice_type().equals(order.getInvoice_type())) {
			result = MessageSourceHelper.formatMessage(message, "invoice_type");
			return result;
		}
		if (!sdf.format(calc_order.getSale_date()).equals(sdf.format(order.getSale_date()))) {
			result = MessageSourceHelper.formatMessage(message, "sale_date");
			return result;
		}
		if (calc_order.getTerm_invoiceno() != order.getTerm_invoiceno()) {
			result = MessageSourceHelper.formatMessage(message, "term_invoiceno");
			return result;
		}
		// A consumer mismatch is reported when calc_order has an id that differs, or has none
		// while order has one; both empty counts as a match.
		if ((!StringUtils.isEmpty(calc_order.getConsumers_id()) && !calc_order.getConsumers_id().equals(order.getConsumers_id()))
				|| (StringUtils.isEmpty(calc_order.getConsumers_id()) && !StringUtils.isEmpty(order.getConsumers_id()))) {
			result = MessageSourceHelper.formatMessage(message, "consumers_id");
			return result;
		}

		return result;
	}

	// 订单缓存默认4个小时过期
	protected int getOrderCacheTime() {
		// 4 × 3600 = 14400, passed as the expiry for the header entry, each detail segment and the
		// timestamp entry. Subclasses may override it to change all three at once.
		return 4 * 3600;
	}

	/**
	 * Stores the order and returns its cache key. An empty key makes a new one with the "OMP:ORD:"
	 * prefix; a given key is overwritten. If a given key's stored stamp no longer equals the
	 * caller's timestamp, nothing is written and the key comes back unchanged, with only the log
	 * line showing the skip.
	 */
	protected String setOrderCacheData(String key, OrderMainBean order, StringBuffer timestamp) {

		if (!StringUtils.isEmpty(key) && !checkOrderCachedTimestamp(key, timestamp)) {
			getLogger().info("[" + key + "] 缓存时间戳发生变化");
			return key;
		}

		// cache_total holds the number of lines stored in segments; 0 means any details are stored
		// inside the header entry itself.
		order.setCache_total(0);

		// 如果按单明细进行缓存，则先缓存头部
		if (getCalcConfig().getSplitCached() > 0 && order.getSell_details() != null) {
			List<OrderSellDetailBean> dets = order.getSell_details();
			// The details are cleared before the header is stored so the header entry does not
			// also carry them.
			order.setSell_details(null);
			order.setCache_total(dets.size());
			if (StringUtils.isEmpty(key)) {
				key = CacheUtils.getCacheUtils().putDataPrefix("OMP:ORD:", order, getOrderCacheTime());
			} else {
				key = CacheUtils.getCacheUtils().putData(key, order, getOrderCacheTime());
			}
			// 如果缓存头部未成功则恢复明细后返回
			if (StringUtils.isEmpty(key)) {
				order.setSell_details(dets);
				return key;
			}

			int segment = 1;
			List<OrderSellDetailBean> cachelist = new ArrayList<OrderSellDetailBean>();
			// The inner loop advances i, so the outer for has no step of its own.
			for (int i = 0; i < dets.size(); ) {
				cachelist.clear();
				for (int n = 0; n < getCalcConfig().getSplitCached() && i < dets.size(); n++, i++) {
					cachelist.add(dets.get(i));
				}
				// Segment writes are not checked. A segment that is missing later makes
				// getOrderCacheData return null for the whole order.
				CacheUtils.getCacheUtils().putData(key + "_" + segment, cachelist, getOrderCacheTime());
				segment++;
			}

			// Putting the details back leaves the caller's order unchanged apart from cache_total.
			order.setSell_details(dets);
			return key;
		} else {
			if (StringUtils.isEmpty(key)) {
				return CacheUtils.getCacheUtils().putDataPrefix("OMP:ORD:", order, getOrderCacheTime());
			} else {
				return CacheUtils.getCacheUtils().putData(key, order, getOrderCacheTime());
			}
		}
	}

	/**
	 * Returns null when no header is stored. In split mode the detail list is rebuilt from the
	 * segments, and null is returned if any segment is missing or has expired.
	 */
	protected Object getOrderCacheData(String key, StringBuffer timestamp) {

		OrderMainBean order = (OrderMainBean) CacheUtils.getCacheUtils().getData(key);

		if (order == null) return order;

		// A fresh stamp is written on every read that passes a buffer, and its value is handed
		// back through the buffer. A later setOrderCacheData with that buffer then refuses to
		// write if another call has stamped the key in between.
		if (timestamp != null) {
			timestamp.delete(0, timestamp.length());
			timestamp.append(writeOrderCachedTimestamp(key));
		}

		// 如果非按单明细进行存储,则直接返回
		if (getCalcConfig().getSplitCached() <= 0) return order;

		// 如果按单明细进行存储,则读取明细,并恢复到order中
		if (order.getCache_total() <= 0) return order;

		// The segment count is the ceiling of cache_total / s: 25 lines with s = 10 give 2 plus 1
		// for the remainder of 5, so 3 segments. It only matches what was written if the split
		// size has not changed since.
		int segment = order.getCache_total() / getCalcConfig().getSplitCached();
		if (order.getCache_total() % getCalcConfig().getSplitCached() > 0) {
			segment++;
		}

		List<OrderSellDetailBean> cachelist = new ArrayList<OrderSellDetailBean>();
		List<OrderSellDetailBean> list = null;
		for (int i = 0; i < segment; i++) {
			list = (List<OrderSellDetailBean>) CacheUtils.getCacheUtils().getData(key + "_" + (i + 1));
			if (list == null) return null;
			cachelist.addAll(list);
		}
		order.setSell_details(cachelist);
		return order;
	}

	/**
	 * Suffix appended to an order key to name the entry that holds its latest stamp.
	 */
	final String CACHE_TIMESTAMP = "_TIMESTAMP";

	/**
	 * The stamp is the current epoch time in milliseconds as text. It shares the order's expiry,
	 * so it lapses together with the order.
	 */
	protected String writeOrderCachedTimestamp(String key) {
		String stamp = String.valueOf(System.currentTimeMillis());
		CacheUtils.getCacheUtils().putData(key + CACHE_TIMESTAMP, stamp, getOrderCacheTime());
		return stamp;
	}

	/**
	 * True when no stamp is stored, when the caller passed no buffer, or when the buffer text
	 * equals the stored stamp. False only when both exist and differ.
	 */
	protected boolean checkOrderCachedTimestamp(String key, StringBuffer timestamp) {
		Object obj = CacheUtils.getCacheUtils().getData(key + CACHE_TIMESTAMP);
		if (obj == null || timestamp == null) return true;

		if (timestamp.toString().equals(obj)) return true;
		return false;
	}

	// 删除订单数据
	protected boolean deleteOrderCache(String key, int cache_total) {

		// Deletes the stamp, then the header, then in split mode the ceil(cache_total / s)
		// segments. The returned flag reflects only the header delete. cache_total must be the
		// value the header was stored with, since segments are not discovered.
		CacheUtils.getCacheUtils().deleteData(key + CACHE_TIMESTAMP);

		boolean ok = CacheUtils.getCacheUtils().deleteData(key);

		if (getCalcConfig().getSplitCached() <= 0) return ok;

		// 如果按单明细进行存储,则删除明细
		if (cache_total <= 0) return ok;

		int segment = cache_total / getCalcConfig().getSplitCached();
		if (cache_total % getCalcConfig().getSplitCached() > 0) {
			segment++;
		}

		for (int i = 0; i < segment; i++) {
			CacheUtils.getCacheUtils().deleteData(key + "_" + (i + 1));
		}

		return ok;
	}

	// 检查是否是特殊行
	protected boolean isSpecialItem(OrderMainBean calc_order, OrderSellDetailBean sellitem) {
		// A line is special when its flag is "3" or "8", or when the order has invoice type "4"
		// and an original mode other than DISCOUNT (ignoring case), or when isOnlyUseItem holds.
		if ("3".equals(sellitem.getFlag()) || "8".equals(sellitem.getFlag())) {
			return true;
		}
		// (安参数控制正负小票积分是否相关主单参与积分)
		if ("4".equalsIgnoreCase(calc_order.getInvoice_type()) && !"DISCOUNT".equalsIgnoreCase(calc_order.getOriginal_mode())) return true;

		// 检查是否是负积分模式
		if (isOnlyUseItem(calc_order, sellitem)) return true;

		return false;
	}

	/**
	 * True only for invoice type "4" with original mode CANUSE, both compared ignoring case; the
	 * sell item is not consulted.
	 */
	protected boolean isOnlyUseItem(OrderMainBean calc_order, OrderSellDetailBean sellitem) {

		// 不记积分
		if ("4".equalsIgnoreCase(calc_order.getInvoice_type()) && "CANUSE".equalsIgnoreCase(calc_order.getOriginal_mode())) {
			return true;
		}
		return false;
	}

	// 构建正常的规则拼写处理
	protected String buildNormalRulePolicyGroup(boolean isSpecialItem, OrderMainBean calc_order, OrderSellDetailBean sellitem, String promotion_type, StringBuffer etypesb) {

		// Returns a comma-separated policy group list and appends event type codes to etypesb,
		// which always begin with "XX". For example, a normal line with promotion_type "0101" has
		// "0" in positions 1 and 3. The groups become "POINTGAIN,COMBO,...,PROMOTION", and etypesb
		// receives "XX,97139,97140,97141,97145,97192".
		String policygroups = null;
		String eventtypes = "XX";

		// 促销类型 6位 0：允许1：不允许 第一位:商品积分 通用券使用 类型通过://eventtypes 级联 eventtypes=97139,97140,97141,97145 第二位:通用券赠送 第三位: 价格促销相关 第四位 券赠送相关 规则第五位不要为0 第六位不要为0
		// GT : 通用券赠送 EG：积分相关 GP：组合相关 BP：价格相关 FP：会员折扣 RL：主单关联

		if (isSpecialItem) {
			// 仅仅计算券的各种规则和积分,价格/组合/VIP?
			policygroups = "COUPONUSE_03,POINTGAINBASE";
			// Special lines start from "COUPONUSE_03,POINTGAINBASE" and read only positions 1 and
			// 2, so a non-empty promotion_type needs at least two characters.
			if ("4".equalsIgnoreCase(calc_order.getInvoice_type())) {
				if (!StringUtils.isEmpty(promotion_type) && "1".equals(promotion_type.substring(0, 1))) {
					// 允许商品积分记 积分记分规则下返回 NOT_USE_POINT 标记
					policygroups = policygroups + ",POINTGAIN";
				} else {
					// 不允许记积分，则记定义的积分直接通用券代替赠送
					eventtypes = eventtypes + ",97139,97140,97141,97145,97192";
				}

				// 特殊行自带券赠送时, 不允许使赠送的券默认使用
				if (!StringUtils.isEmpty(promotion_type) && "0".equals(promotion_type.substring(1, 2))) {
					eventtypes = eventtypes + ",97190";
				}
			} else {
				if (!StringUtils.isEmpty(promotion_type) && "1".equals(promotion_type.substring(1, 2))) {
					// Resetting to the starting value means this case adds no event type codes at
					// all.
					eventtypes = "XX";
				} else {
					// 正常单据返券不允许默认使用
					eventtypes = eventtypes + ",97190";
				}
			}
		} else {
			// Normal lines read positions 1 to 4 with substring, so a non-empty promotion_type
			// needs at least four characters. An empty one gives an empty group list and just
			// "XX".
			if (!StringUtils.isEmpty(promotion_type)) {
				if ("0".equals(promotion_type.substring(0, 1))) {
					if (!StringUtils.isEmpty(policygroups)) {
						policygroups = policygroups + ",POINTGAIN";
					} else {
						policygroups = "POINTGAIN";
					}
					eventtypes = eventtypes + ",97139,97140,97141,97145,97192";
				}
				if ("0".equals(promotion_type.substring(1, 2))) {
					eventtypes = eventtypes + ",97190";
				}
				if ("0".equals(promotion_type.substring(2, 3))) {
					if (!StringUtils.isEmpty(policygroups)) {
						policygroups = policygroups + ",COMBO,PREFE,PRICE,VIP,PAYDISCOUNT,POINTUSE,GIFT,PAYGAIN,POINTEXCH,ERPVIP,PROMOTION";
					} else {
						policygroups = "COMBO,PREFE,PRICE,VIP,PAYDISCOUNT,POINTUSE,GIFT,PAYGAIN,POINTEXCH,ERPVIP,PROMOTION";
					}
				}
				if ("0".equals(promotion_type.substring(3, 4))) {
					if (!StringUtils.isEmpty(policygroups)) {
						policygroups = policygroups + ",COUPONGAIN";
					} else {
						policygroups = "COUPONGAIN";
					}
				}
			} else {
				policygroups = "";
			}
		}
		// etypesb is appended to, not cleared, so it keeps whatever the caller put in it before.
		etypesb.append(eventtypes);
		return policygroups;
	}

	// 构建行商品MD5
	protected String buildItemMD5(OrderSellDetailBean sellitem, String... oths) {

		// Builds a line's item key from its dimension fields, joined by separators A to L so that
		// an empty field still keeps its position. Extra values follow after M, and the seqno of
		// the first pop detail in a grant policy group follows after N. The MD5 of that text gets
		// the "OMP:ITM:" prefix, so lines that agree on all of these share one key.
		StringBuffer sellitemsb = new StringBuffer();

		// Mana_unit and flag are appended without a null check, so a null value adds the text
		// "null".
		sellitemsb.append(sellitem.getMana_unit());
		sellitemsb.append("A");
		sellitemsb.append(sellitem.getItemcode() == null ? "" : sellitem.getItemcode());
		sellitemsb.append("B");
		sellitemsb.append(sellitem.getBarcode() == null ? "" : sellitem.getBarcode());
		sellitemsb.append("C");
		sellitemsb.append(sellitem.getUnitcode() == null ? "" : sellitem.getUnitcode());
		sellitemsb.append("D");
		sellitemsb.append(sellitem.getGz() == null ? "" : sellitem.getGz());
		sellitemsb.append("E");
		sellitemsb.append(sellitem.getCounter() == null ? "" : sellitem.getCounter());
		sellitemsb.append("F");
		sellitemsb.append(sellitem.getBrand() == null ? "" : sellitem.getBrand());
		sellitemsb.append("G");
		sellitemsb.append(sellitem.getCategory() == null ? "" : sellitem.getCategory());
		sellitemsb.append("H");
		sellitemsb.append(sellitem.getSupplier() == null ? "" : sellitem.getSupplier());
		sellitemsb.append("I");
		sellitemsb.append(sellitem.getContract() == null ? "" : sellitem.getContract());
		sellitemsb.append("J");
		sellitemsb.append(sellitem.getKlm() == null ? "" : sellitem.getKlm());
		sellitemsb.append("K");
		sellitemsb.append(sellitem.getPoptag() == null ? "" : sellitem.getPoptag());
		sellitemsb.append("L");
		sellitemsb.append(sellitem.getFlag());
		if (oths != null && oths.length > 0) {
			for (int i = 0; i < oths.length; i++) {
				sellitemsb.append("M");
				sellitemsb.append(oths[i]);
			}
		}
		// 加入该行是否参与赠送活动条件
		if (sellitem.getPop_details() != null && sellitem.getPop_details().size() > 0) {
			for (int i = 0; i < sellitem.getPop_details().size(); i++) {
				if ("GRANT".equalsIgnoreCase(sellitem.getPop_details().get(i).getPop_policy_group())) {
					sellitemsb.append("N");
					sellitemsb.append(sellitem.getPop_details().get(i).getPop_seqno());
					break;
				} else if ("AEONGRANTYH".equalsIgnoreCase(sellitem.getPop_details().get(i).getPop_policy_group())) {
					sellitemsb.append("N");
					sellitemsb.append(sellitem.getPop_details().get(i).getPop_seqno());
					break;
				} else if (EventRuleUtils.getGrantGroups().contains(sellitem.getPop_details().get(i).getPop_policy_group())) {//排除赠送组的计算
					sellitemsb.append("N");
					sellitemsb.append(sellitem.getPop_details().get(i).getPop_seqno());
					break;
				}
			}
		}
		return "OMP:ITM:".concat(MD5Utils.MD5(sellitemsb.toString()));

	}
	
	/**
	 * Returns customer attributes for the order. If a consumers_type is already known, the order's
	 * consumers_data (or a new map) is returned with that type set and no lookup is made.
	 * Otherwise a configured ExtCustomerService bean does the lookup, and without one the consumer
	 * auth REST service is called.
	 */
	protected Map<String,Object> doSearchConsumer(OrderMainBean order) throws Exception {

		Map<String, Object> cons_data = null;
		String consumers_type = null;
		if(order.getConsumers_data() != null) consumers_type = (String) order.getConsumers_data().get("consumers_type");
		// The order's own consumers_type field overrides a type found inside consumers_data.
		if(! StringUtils.isEmpty(order.getConsumers_type())) consumers_type = order.getConsumers_type();
		if(! StringUtils.isEmpty(consumers_type)) {
			if (order.getConsumers_data() != null) {
				cons_data = order.getConsumers_data();
			} else {
				cons_data = new HashMap<String, Object>();
			}
			// When consumers_data exists this writes into the order's own map, since that same map
			// object is returned.
			cons_data.put("consumers_type", consumers_type);

			return cons_data;
		}
		if (!StringUtils.isEmpty(getCalcConfig().getCustService())) {
			// The configured CustService value serves both as the bean name and as the first
			// argument to the service.
			ExtCustomerService svr = SpringBeanFactory.getBean(getCalcConfig().getCustService(), ExtCustomerService.class);

			cons_data = svr.doSearchConsumer(getCalcConfig().getCustService(), order);
		} else {
			String custsvr = RestserviceEvent.OCM.CONSUMER_AUTH.getKey();
			JSONObject json = null;
			// 通过RPC接口获取会员信息
			JSONObject param = new JSONObject();
			param.put("channel_id", order.getChannel());
			param.put("mkt_id", order.getMarket());
			param.put("fields", "cid,cmbirthday,cmishy,cmexcpevt,cmisfl,cmxfdate,tags");
			// 必须支持离线会员号，会员号含 | 认为离线会员(离线时基本为 id_type=2 ), 离线会员号上线后使用 id_type=C 再查一次 id_type=A
			if("OFFLINE".equalsIgnoreCase(order.getConsumers_id())) {
				if (order.getConsumers_cardno().indexOf("|") > 0) {
					String[] ss = order.getConsumers_cardno().split("\\|");
					param.put("auth_mode", ss[0]);
					param.put("auth_keyword", ss[1]);
				} else {
					// Each attempt swallows its error so that the next id type is still tried.
					try {//非离线情况下消费者会员传2可以带出A类型的会员号（商圈关联关系）
						param.put("id_type", "2");
						param.put("id_keyword", order.getConsumers_cardno());
						ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(order.getEnt_id(), custsvr, param.toJSONString());
						json = (JSONObject) response.getData();
					}catch (Exception ex) {
						json=null;
					}
					if(json==null || !json.containsKey("custmember")) {
						try {
							param.put("id_type", "1");
							param.put("id_keyword", order.getConsumers_cardno());
							ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(order.getEnt_id(), custsvr, param.toJSONString());
							json = (JSONObject) response.getData();
						}catch (Exception ex) {
							json=null;
						}
					}
					if(json==null || !json.containsKey("custmember")) {
						try {
							param.put("id_type", "C");
							param.put("id_keyword", order.getConsumers_cardno());
							ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(order.getEnt_id(), custsvr, param.toJSONString());
							json = (JSONObject) response.getData();
						}catch (Exception ex) {
							json=null;
						}
					}
					// If none of the three attempts found a member, id type A is set and json
					// cleared, so the call below sends it and any failure of that call is not
					// swallowed.
					if(json==null || !json.containsKey("custmember")) {
						param.put("id_type", "A");
						param.put("id_keyword", order.getConsumers_cardno());
						json=null;
					}
				}
			} else {
				// Consumers that are not OFFLINE are looked up once, by consumer id with id type
				// C.
				param.put("id_type", "C");
				param.put("id_keyword", order.getConsumers_id());
			}
			// json is set here only when a fallback attempt succeeded; every other path makes
			// exactly one call at this point.
			if(json==null) {
				ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(order.getEnt_id(), custsvr, param.toJSONString());
				json = (JSONObject) response.getData();
			}
			cons_data = new HashMap<>();
			// A response without custmember raises error 50000 with the consumer id as its
			// argument.
			if (json == null || ! json.containsKey("custmember")) throw new ServiceException("50000", "[{0}]会员认证失败!", order.getConsumers_id());

			JSONObject cust = json.getJSONObject("custmember");

			// The response's cid replaces the order's consumer id when the two differ ignoring
			// case, so the caller's order object is changed.
			if(! order.getConsumers_id().equalsIgnoreCase(json.getString("cid"))) {
				// 会员类型非0的是历史单据,重新保存历史单据的会员真实卡号
				order.setConsumers_id(json.getString("cid"));
			}
			
			//将会员的个人信息保存到consumers_data
			cons_data.put("consumers_type",json.get("cust_type"));
			String cons_birthday = cust.getString("cmbirthday");
			// Values longer than 10 characters keep only their first 10; a 19-character date-time,
			// for instance, is cut to its date part.
			if(!StringUtils.isEmpty(cons_birthday) && cons_birthday.length() > 10) {
				cons_birthday = cons_birthday.substring(0,10);
			}
			cons_data.put("consumers_birthday",cons_birthday);
			String cons_xfdate = cust.getString("cmxfdate");
			if(!StringUtils.isEmpty(cons_xfdate) && cons_xfdate.length() > 10) {
				cons_xfdate = cons_xfdate.substring(0,10);
			}
			cons_data.put("consumers_xfdate",cons_xfdate);
			cons_data.put("consumers_ishy",cust.get("cmishy"));
			cons_data.put("consumers_excpevt",cust.get("cmexcpevt"));
			cons_data.put("consumers_isfl",cust.get("cmisfl"));
			// Collects each tag's CUST_TAG.ntag value into consumers_grps; when there are no tags
			// that key is not set at all.
			JSONArray tags = json.getJSONArray("tags");
			if(tags != null && tags.size() > 0) {
				JSONArray consumers_grps = new JSONArray();
				for(int m=0;m < tags.size() ;m++) {
					consumers_grps.add(tags.getJSONObject(m).getJSONObject("CUST_TAG").get("ntag"));
				}
				cons_data.put("consumers_grps",consumers_grps);
			}
		}
		
		return cons_data;
	}

	/**
	 * Forwards the request to the consumer auth service. For id_type E the id types from the
	 * environment parameter (default "1,2,B,8") are tried in order, and the first response holding
	 * custmember is returned. If none holds it, the last response is returned, success or failure.
	 * jsonparam is changed in place, so it ends with the last id type tried.
	 */
	public ServiceResponse authconsumer(ServiceSession session, JSONObject jsonparam) throws Exception {
		String custsvr = RestserviceEvent.OCM.CONSUMER_AUTH.getKey();
		if("E".equalsIgnoreCase(jsonparam.getString("id_type"))) {
			String idtype = EnvironmentParaUtils.getEnvPra(session.getEnt_id(), "calnotor.ompevent.authconsumer.customize_idtype", "1,2,B,8");
			String[] idtypes=idtype.split(",");
			ServiceResponse resp=null;
			for(String id_type:idtypes) {
				try {
					jsonparam.put("id_type", id_type);
					resp =RestClientUtils.getRestUtils().sendRequest(session.getEnt_id(), custsvr, jsonparam.toJSONString());
					JSONObject json = (JSONObject) resp.getData();
					if(json!=null && json.containsKey("custmember")) {
						return resp;
					}
				} catch (ServiceException ex) {
					resp=ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
				} catch (Exception ex) {
					resp=ServiceResponse.buildFailure(session, "50000", ex.getMessage());
				}
			}
			return resp;	
		}else {
			return RestClientUtils.getRestUtils().sendRequest(session.getEnt_id(), custsvr, jsonparam.toJSONString());
		}
	}
	
	// 查询云惠码配置
	protected String doSearchYhmName(OrderMainBean calc_order, OrderSellDetailBean sellitem) throws Exception {
		// Returns the pname of the first configured row that matches tenant, corp (the line's
		// mana_unit), sale date, sale time as HH:mm, weekday and item code, or null when no row
		// matches.
		FMybatisTemplate storage = null;
		try {
			long ent_id = calc_order.getEnt_id();
			Date orderdate = calc_order.getSale_date();
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timefmt = new SimpleDateFormat("HH:mm");
			Calendar c = Calendar.getInstance();
			c.setTime(orderdate);
			String saledate = datefmt.format(orderdate);
			String saletime = timefmt.format(orderdate);
			// Calendar's DAY_OF_WEEK minus 1 gives 0 for Sunday through 6 for Saturday. It is
			// matched with % on both sides, so weekday 3 is sent as "%3%".
			String saleweek = String.valueOf(c.get(Calendar.DAY_OF_WEEK) - 1);

			storage = getStorageOperations(FMybatisTemplate.class);

			SqlSessionTemplate db = storage.getSqlSessionTemplate();

			Map<String, Object> map = new HashMapCase<String, Object>();

			map.put("ent_id", ent_id);
			map.put("corp_id", sellitem.getMana_unit());
			map.put("saledate", saledate);
			map.put("saletime", saletime);
			map.put("saleweek", "%" + saleweek + "%");
			map.put("itemcode", sellitem.getItemcode() == null ? "" : sellitem.getItemcode());
			List<Map<String, Object>> items = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_MatchEventYHM"), map);

			if (items != null && items.size() > 0) {
				return String.valueOf(items.get(0).get("pname"));
			} else {
				return null;
			}
		} finally {
			// The storage handle is released even when the query throws.
			if (storage != null) {
				storage.destroy();
			}
		}

	}

	// 翻转打折取值,要做好还原的数据准备
	protected void aeonDiscountTrun(OrderMainBean calc_order, boolean trun) {
		// With trun true, each pop detail in the two policy groups named below has its discount
		// amount moved into temp_amount and set to 0. With false, a temp_amount above 0 (at 2
		// decimals) is moved back and cleared. Calls must come in true-then-false pairs: a second
		// true call would save the zeroed amount over the stored one.
		for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
			List<OrderSellPopBean> pops = sellitem.getPop_details();
			for (int i = 0; pops != null && i < pops.size(); i++) {
				OrderSellPopBean pop = pops.get(i);
				if ("AEONGRANTZK".equalsIgnoreCase(pop.getPop_policy_group()) || "AEONCOUPONZK".equalsIgnoreCase(pop.getPop_policy_group())) {
					if (trun) {
						pop.setTemp_amount(pop.getDiscount_amount());
						pop.setDiscount_amount(0);
					} else {
						if (PrecisionUtils.doubleCompare(pop.getTemp_amount(), 0, 2) > 0) {
							pop.setDiscount_amount(pop.getTemp_amount());
							pop.setTemp_amount(0);
						}
					}
				}
			}
			// countDiscount is called on every line after its pops are handled, whether or not any
			// pop changed.
			sellitem.countDiscount();
		}
	}

	/**
	 * Returns the name, return rate and usage fields of a coupon account type. If no service URI
	 * is registered for the type list endpoint, the accnt_type store is queried by tenant, group
	 * and type id; otherwise AccntAccessImpl is asked.
	 */
	protected Map<String, Object> getGainCouponInfo(long ent_id, String group, String type) throws Exception {

		// 兼容,当组件未安装时执行本地处理
		if (StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(ent_id, RestserviceEvent.OCM_ACCNT.GETTYPELIST.getKey(ent_id)))) {
			FMybatisTemplate storage = null;
			try {
				storage = (FMybatisTemplate) getStorageOperations();
				Criteria criteria = Criteria.where("ent_id").is(ent_id).and("group_id").is(group).and("tid").is(type);
				Query query = new Query(criteria);
				query.fields().include("name");
				query.fields().include("return_rate");
				query.fields().include("canbenegative");
				query.fields().include("usertype");
				query.fields().include("detail_usage_desc");
				query.fields().include("detail_usage_rule");

				return storage.selectOne(query, "accnt_type");
			} finally {
				if (storage != null) storage.destroy();
			}
		} else {
			// 使用accntcenter服务
			return AccntAccessImpl.getInstance().getAccntTypeMap(ent_id, group, type);
		}
	}

	@SuppressWarnings("rawtypes")
	protected HashMapCase<String, Object> cloneMap(HashMapCase<String, Object> map) {
		// Shallow copy: each key is turned into text with toString, and the values are shared with
		// the source map.
		HashMapCase<String, Object> result = new HashMapCase<String, Object>();
		for (java.util.Map.Entry entry : map.entrySet()) {
			result.put(entry.getKey().toString(), entry.getValue());
		}

		return result;
	}

	// 检查行是否要参与计算
	protected boolean isJoinPromotion(OrderSellDetailBean sellitem) {
		// Lines with flag 0, Z, B or 9, or with flag 5 and isdzc Z, are left out. Every other
		// flag, including an empty one, takes part. Only flag 0 is compared with case.
		if ("0".equals(sellitem.getFlag())) {
			// 负数不计算
			return false;
		}
		if ("Z".equalsIgnoreCase(sellitem.getFlag())) {
			return false;
		}
		if ("5".equalsIgnoreCase(sellitem.getFlag()) && "Z".equalsIgnoreCase(String.valueOf(sellitem.getIsdzc()))) {
			return false;
		}
		if ("B".equalsIgnoreCase(sellitem.getFlag())) {
			return false;
		}
		if ("9".equalsIgnoreCase(sellitem.getFlag())) {
			return false;
		}
		return true;
	}

	public static boolean isValidAccount(Object no) {
		// False for null, empty text, or exactly the string "0". A numeric zero is not equal to
		// "0", so it counts as valid.
		if (StringUtils.isEmpty(no) || "0".equals(no)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Fills map entries type1..type(N-1), with type lower-cased, from the comma list of level
	 * codes found for the code stored under that type. Element 0 of the list is skipped and unused
	 * slots are set to empty. For example, list "a,b,c" with level count 5 and type CATE gives
	 * cate1=b, cate2=c, cate3="" and cate4="".
	 */
	protected void matchLevelCondition(String type, Map<String, Object> map, FMybatisTemplate storage) {

		String code = (String) map.get(type.toLowerCase());

		String levstr = null;
		if (!StringUtils.isEmpty(code)) {
			long ent_id = Long.parseLong(map.get("ent_id").toString());
			type = type.toLowerCase();
			String corp_id = (String) map.get("corp_id");
			// market stays null, so the lookup key always has % in the market position.
			String market = null; // 多维度配置分类所有market都可以
			String key = null;
			if (!StringUtils.isEmpty(market)) {
				key = ent_id + "." + corp_id + "." + type + "." + market + "." + code;
			} else {
				key = ent_id + "." + corp_id + "." + type + ".%." + code;
			}
			levstr = EventRuleUtils.getRuleUtils().getTagRely(ent_id, key);
			if (StringUtils.isEmpty(levstr) && !StringUtils.isEmpty(market)) {
				key = ent_id + "." + corp_id + "." + type + ".%." + code;
				levstr = EventRuleUtils.getRuleUtils().getTagRely(ent_id, key);
			}
		}
		// An empty result still fills every slot, since "".split(",") gives one element and the
		// loop starts at index 1.
		if (StringUtils.isEmpty(levstr)) levstr = "";

		String[] ss = levstr.split(",");

		type = type.toLowerCase();
		int i = 1;
		for (; i < ss.length; i++) {
			map.put(type + i, ss[i].trim());
		}
		for (; i < getCalcConfig().getLevelCount(); i++) {
			map.put(type + i, "");
		}

	}

	// 排除规则重复的策略,保留优先级最高的策略
	protected List<EventCalcRule> filterSameRule(List<EventCalcRule> rules, OrderMainBean calc_order) {

		// 如果参数配置了月份日期有效性验证的,则进行二次验证以处理相同运行频率但不同月份日期的活动
		if ("Y".equalsIgnoreCase(getCalcConfig().getMonthdays()) && calc_order != null) {
			// Drops rules whose monthdays do not cover the sale date. The value is either a JSON
			// object from two-digit month to a day list, or a plain day list. A rule goes when the
			// sale month is missing from the object, or when the two-digit sale day is not found
			// in its day text. With {"03":"01,15"}, month 03 day 15 keeps the rule and any other
			// month drops it.
			SimpleDateFormat monthfmt = new SimpleDateFormat("MM");
			SimpleDateFormat dayfmt = new SimpleDateFormat("dd");
			String salemonth = monthfmt.format(calc_order.getSale_date());
			String saleday = dayfmt.format(calc_order.getSale_date());
			for (int i = 0; i < rules.size(); i++) {
				EventCalcRule rule = rules.get(i);
				if (!StringUtils.isEmpty(rule.getItem().getMonthdays())) {
					if (rule.getItem().getMonthdays().startsWith("{")) {
						JSONObject json = JSON.parseObject(rule.getItem().getMonthdays());
						if (!json.containsKey(salemonth)) {
							// 如果月份不存在，则认为无效
							rules.remove(i);
							i--;
						} else {
							String month = json.getString(salemonth);
							if (!StringUtils.isEmpty(month) && month.indexOf(saleday) < 0) {
								rules.remove(i);
								i--;
							}
						}
					} else if (rule.getItem().getMonthdays().indexOf(saleday) < 0) {
						rules.remove(i);
						i--;
					}
				}
			}
		}

		// 优先级相同的,优先级是由高到底
		for (int count = 0; count < 2; count++) {
			EventCalcRule lastrule = null;
			for (int i = 0; i < rules.size(); i++) {
				EventCalcRule rule = rules.get(i);
				if (count == 0 && "G".equalsIgnoreCase(rule.getItem().getJoinmode())) continue;

				// 同类型活动为了优化计算效率 ,排除优先级不一样的活动
				if (lastrule != null && rule.getItem().getEvt_id() == lastrule.getItem().getEvt_id() && !"97121".equals(rule.getItem().getPolicy_type()) && (
						(rule.getItem().getPolicy_type() != null && rule.getItem().getPolicy_type().trim().equals(lastrule.getItem().getPolicy_type().trim())) || rule.getItem().getPolicy_id() == lastrule
								.getItem().getPolicy_id())) {
					// Priority comes from codemode: empty, "0" or all zeros ranks last as
					// "9999999999", and a leading '1' is read as '0', so "1000000010" ranks like
					// "0000000010". The smaller text wins.
					String rpri = (!StringUtils.isEmpty(rule.getItem().getCodemode()) && !"0".equals(rule.getItem().getCodemode()) && !"0000000000".equals(rule.getItem().getCodemode())) ? rule.getItem().getCodemode() : "9999999999";

					String lpri = (!StringUtils.isEmpty(lastrule.getItem().getCodemode()) && !"0".equals(lastrule.getItem().getCodemode()) && !"0000000000".equals(lastrule.getItem().getCodemode())) ? lastrule.getItem().getCodemode() : "9999999999";

					if (rpri.charAt(0) == '1') rpri = "0" + rpri.substring(1);

					if (lpri.charAt(0) == '1') lpri = "0" + lpri.substring(1);

					// 混合或排他由单货标合并,编号合并,但共二者根据时间进行处理
					if (!Objects.equals(rule.getItem().getJoinmode(), lastrule.getItem().getJoinmode())) {
						if ("G".equalsIgnoreCase(rule.getItem().getJoinmode())) {
							if ("E".equalsIgnoreCase(lastrule.getItem().getJoinmode())) {
								// Each removal is followed by i--. Removing the earlier rule
								// shifts the current one down a place, and removing the current
								// rule brings the next one into its slot, so the next iteration
								// reads the following rule either way.
								rules.remove(lastrule);
								i--;
								lastrule = rule;
							} else {
								rules.remove(rule);
								i--;
							}
							continue;
						} else if ("G".equalsIgnoreCase(lastrule.getItem().getJoinmode())) {
							if ("E".equalsIgnoreCase(rule.getItem().getJoinmode())) {
								rules.remove(rule);
								i--;
							} else {
								rules.remove(lastrule);
								i--;
								lastrule = rule;
							}
							continue;
						} else if ("E".equalsIgnoreCase(rule.getItem().getJoinmode())) {
							rules.remove(lastrule);
							i--;
							lastrule = rule;
							continue;
						} else if ("E".equalsIgnoreCase(lastrule.getItem().getJoinmode())) {
							rules.remove(rule);
							i--;
							continue;
						}
					}

					// With equal joinmodes the lower priority text wins. On a tie the rule with
					// the higher or equal seqno is kept, so the later of two equal-seqno rules
					// survives.
					if (rpri.compareTo(lpri) < 0) {
						rules.remove(lastrule);
						i--;
						lastrule = rule;
					} else if (rpri.compareTo(lpri) > 0) {
						rules.remove(rule);
						i--;
					} else {
						if (rule.getItem().getSeqno() >= lastrule.getItem().getSeqno()) {
							rules.remove(lastrule);
							i--;
							lastrule = rule;
						} else {
							rules.remove(rule);
							i--;
						}
					}
				} else {
					lastrule = rule;
				}
			}
		}
		return rules;
	}

	// 判断规则的货品维度和行商品的货品的维度是否一致
	public void filterItemDimension(OrderSellDetailBean sell, List<Map<String, Object>> list, Map<String, Object> levelCond) {
		// Removes, in place, every rule row that matchItemDimension rejects for this line. delcnt
		// counts the removed rows whose cstr2 is % or 0. When the list started with 50 or more
		// rows, the start count, that wildcard count and the remaining count are logged.
		if (list == null) return;

		// 更新当前单头单行的条件对应配置范围的数据
		int allcnt = list.size();
		int delcnt=0;
		for (int i = 0; i < list.size(); i++) {
			if (!matchItemDimension(sell, list.get(i), levelCond)) {
				if("%".equals(list.get(i).get("cstr2")) || "0".equals(list.get(i).get("cstr2"))) {
					delcnt++;
				}
				list.remove(i);
				i--;
			}
		}
		if(allcnt >= 50) {
			ServiceLogs.logFitlerSucc("全维度活动过多会导致SQL效率低下: "+allcnt+"/"+delcnt+"/"+list.size());
		}
	}

	protected boolean matchItemDimension(OrderSellDetailBean sell, Map<String, Object> map, Map<String, Object> levelCond) {
		// The two arrays line up by position, from barcode with tag_code5 to itemcode with
		// goods_code. codemode is a right-aligned flag string over these ten slots: a longer
		// string keeps its last 10 characters, and a shorter one covers the rightmost slots. For
		// example, "101" checks gz_code, skips counter_code and checks goods_code.
		String[] selldimension = { "barcode", "poptag", "klm", "contract", "supplier", "category", "brand", "gz", "counter", "itemcode", };

		String[] ruledimension = { "tag_code5", "tag_code4", "tag_code3", "tag_code2", "tag_code1", "cate_code", "brand_code", "gz_code", "counter_code", "goods_code", };

		String codemode = (String) map.get("codemode");
		// With no codemode, or "0", every line matches, and the org_code and unit checks below are
		// skipped too.
		if (StringUtils.isEmpty(codemode) || "0".equals(codemode)) return true;

		if (codemode.length() > ruledimension.length) {
			codemode = codemode.substring(codemode.length() - ruledimension.length);
		}

		int pos = ruledimension.length - codemode.length();

		boolean ok = true;
		for (int i = 0; i < codemode.length(); i++) {
			char flag = codemode.charAt(i);
			if (flag == '0') continue;

			String key = ruledimension[pos + i];
			String fieldName = selldimension[pos + i];
			try {
				String ruleval = (String) map.get(key);
				Field sellfld = AbstractEntityBean.fetchDeclaredField(OrderSellDetailBean.class, fieldName);
				// A rule value that is empty or % matches any line value. Otherwise a gz, category
				// or counter code can still match one of the line's level codes type1..type(N-1)
				// in levelCond, which matchLevelCondition fills.
				if (!StringUtils.isEmpty(ruleval) && !"%".equals(ruleval) && !ruleval.equals(sellfld.get(sell))) {
					ok = false;
					// 根据等级对配置的规则进行特殊处理
					if (key.equalsIgnoreCase("gz_code") || key.equalsIgnoreCase("cate_code") || key.equalsIgnoreCase("counter_code")) {
						String type = key.substring(0, key.indexOf("_")).toLowerCase();
						for (int j = 1; j < getCalcConfig().getLevelCount(); j++) {

							if (ruleval.equals(levelCond.get(type + j))) {
								ok = true;
								break;
							}
						}
					}
					// 非标准的合同号,需要按数组处理
					if (fieldName.equalsIgnoreCase("contract")) {
						String contract = String.valueOf(sellfld.get(sell));
						if (!StringUtils.isEmpty(contract) && contract.indexOf(",") > 0) {
							if (Utils.stringArrayContainsKey(contract.split(","), ruleval, true)) {
								ok = true;
							} else {
								ok = false;
							}
						}
					}
					
					if (!ok) return ok;
				}

				// org_code, when set and not %, must equal the line's market ignoring case. It is
				// checked again at every nonzero codemode position, with the same result each
				// time.
				Object orgcode = map.get("org_code");

				if (!StringUtils.isEmpty(orgcode) && !"%".equals(orgcode)) {
					if (!((String) orgcode).equalsIgnoreCase(sell.getMarket())) {
						ok = false;
						return ok;
					}
				}

				// The unit is checked only at the goods_code slot, and is skipped for policy types
				// listed in the comma-separated Baseunit_ptype setting.
				if (key.equalsIgnoreCase("goods_code")) {
					// 如果是指定的策略需要验证货品单位则不跳过,默认所有策略都需要考虑
					if (!StringUtils.isEmpty(getCalcConfig().getBaseunit_ptype())){
						String ptype = (String)map.get("policy_type");
						if(Utils.stringArrayContainsKey(getCalcConfig().getBaseunit_ptype().split(","),ptype,true)) continue;
					}
					
					String unit_code = (String) map.get("unit_code");
					Field unit_fld = AbstractEntityBean.fetchDeclaredField(OrderSellDetailBean.class, "unitcode");
					if (!StringUtils.isEmpty(unit_code) && !"%".equals(unit_code) && !unit_code.equals(unit_fld.get(sell))) {
						ok = false;
						return ok;
					}
				}
			} catch (Exception ex) {
				// Any reflection or cast error counts as a non-match.
				ok = false;
				return ok;
			}

		}
		return ok;
	}

	public void jointItemDimension(String dimen, Map<String, Object> map, List<String> match_dimen) {
		// Builds match keys for a line and appends them to match_dimen. Each key is dimen followed
		// by "-value" for each nonzero flag, read from the left so that position i means
		// mapdimension[i]; an empty value becomes %. For example, "0000000101" with itemcode I1
		// gives "0000000101-{GZ}-I1", and that is then expanded into one key per gz level value.
		String dimenkey = dimen;
		String[] mapdimension = { "barcode", "poptag", "klm", "contract", "supplier", "category", "brand", "gz", "counter", "itemcode", };
		String catekey = "{CATEGORY}";
		String brandkey = "{BRAND}";
		String gzkey = "{GZ}";
		String htkey = "{CONTRACT}";

		for (int i = 0; i < dimen.length(); i++) {
			char flag = dimen.charAt(i);
			if (flag == '0') continue;
			String key = mapdimension[i];
			Object obj = map.get(key);
			if(StringUtils.isEmpty(obj)) {
				obj = "%";
			}

			// TAG_CODE1 也会根据类型分类
			if ("category".equals(key)) {
				obj = catekey;
			} else if ("brand".equals(key)) {
				obj = brandkey;
			} else if ("gz".equals(key)) {
				obj = gzkey;
			} else if ("contract".equals(key) &&obj.toString().indexOf(",")>0) {
				//非标准的合同号需要拆分
				obj = htkey;
			}
			dimenkey = dimenkey + "-" + obj;
		}
		match_dimen.add(dimenkey);
		//以下是特殊处理
		for (int j=0;j < match_dimen.size();j++) {
			if(match_dimen.get(j).indexOf(htkey) >=0) {
				String key = match_dimen.get(j);
				match_dimen.remove(j);
				j--;
				String[] ss=map.get("contract").toString().split(",");
				for(String s:ss) {
					String key_replace = key.replace(htkey, s);
					match_dimen.add(key_replace);
				}
			}
		}
		for (int j=0;j < match_dimen.size();j++) {
			if(match_dimen.get(j).indexOf(catekey) >=0) {

				String key = match_dimen.get(j);
				match_dimen.remove(j);
				j--;
				// Level 0 reads the plain key (cate, brand or gz); levels 1..N-1 read that key
				// with the level number appended.
				for (int i=0;i < getCalcConfig().getLevelCount();i++) {
					String str = null;
					if (i==0) {
						str = (String)map.get("cate");
					} else {
						str = (String)map.get("cate"+i);
					}
					if (!StringUtils.isEmpty(str)) {
						String key_replace = key.replace(catekey,str);
						match_dimen.add(key_replace);
					}
				}
			}
		}

		for (int j=0;j < match_dimen.size();j++) {
			if(match_dimen.get(j).indexOf(brandkey) >=0) {
				String key = match_dimen.get(j);
				match_dimen.remove(j);
				j--;
				for (int i=0;i < getCalcConfig().getLevelCount();i++) {
					String str = null;
					if (i==0) {
						str = (String)map.get("brand");
					} else {
						str = (String)map.get("brand"+i);
					}
					if (!StringUtils.isEmpty(str)) {
						String key_replace = key.replace(brandkey,str);
						match_dimen.add(key_replace);
					}
				}
			}
		}
		for (int j=0;j < match_dimen.size();j++) {
			if(match_dimen.get(j).indexOf(gzkey) >=0) {
				String key = match_dimen.get(j);
				match_dimen.remove(j);
				j--;
				for (int i=0;i < getCalcConfig().getLevelCount();i++) {
					String str = null;
					if (i==0) {
						str = (String)map.get("gz");
					} else {
						str = (String)map.get("gz"+i);
					}
					if (!StringUtils.isEmpty(str)) {
						String key_replace = key.replace(gzkey,str);
						match_dimen.add(key_replace);
					}
				}
			}
		}

	}

	// 根据条件二维码验证是否在范围内
	protected boolean matchScopeForPayno(OrderSellPayBean sellpay, EvtScopePayBean scope, boolean matchdef) {

		// Without a full range (begin, end and a positive length) the result is matchdef.
		// Otherwise crd_length characters of payno from crd_location must fall between begin and
		// end inclusive in string order. For example, location 2 and length 4 take "1234" from
		// "AB1234CD". A payno that is empty or too short never matches. String order puts "999"
		// after "1000".
		boolean match = false;
		if (StringUtils.isEmpty(scope.getCrd_begin()) || StringUtils.isEmpty(scope.getCrd_end()) || scope.getCrd_length() <= 0) {
			match = matchdef;
		} else {
			String no = sellpay.getPayno();
			if (!StringUtils.isEmpty(no)) {
				if (no.length() >= (scope.getCrd_location() + scope.getCrd_length())) {
					no = no.substring(scope.getCrd_location(), scope.getCrd_location() + scope.getCrd_length());
					if (no.compareTo(scope.getCrd_begin()) >= 0 && no.compareTo(scope.getCrd_end()) <= 0) {
						match = true;
					}
				}
			}
		}
		return match;
	}

	// 检查场景与选择模式是否一致
	protected boolean matchSceneSelMode(String scene, String selmode) {
		// SINGLE needs selmode "0"; COLLECT accepts any non-empty selmode except "2". Other
		// scenes, or an empty selmode, give false.
		if (StringUtils.isEmpty(selmode)) {
			return false;
		}

		if ("SINGLE".equalsIgnoreCase(scene) && "0".equals(selmode)) {
			// 单选方式
			return true;
		}
		if ("COLLECT".equalsIgnoreCase(scene) && !"2".equals(selmode)) {
			// 集合选择方式
			return true;
		}
		return false;
	}

	// 获取当前已有的云惠码数量
	protected int getYHMCount(String yhm, OrderMainBean calc_order) {

		// Counts payments in coupon group "05" whose "coupon_" plus coptype equals yhm; coptype X
		// matches yhm "coupon_X".
		int n = 0;
		if (calc_order.getSell_payments() != null) {
			for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
				OrderSellPayBean sp = calc_order.getSell_payments().get(i);
				if ("05".equals(sp.getCoupon_group())) {
					if (("coupon_".concat(sp.getCoptype())).equals(yhm)) {
						n++;
					}
				}
			}
		}
		return n;
	}

	// 根据类型检查是否一个云惠码
	protected String isYHMEtype(String etype) {
		// Returns the third part of an etype made of exactly three underscore-separated parts
		// whose middle part is coupon in any case, so "p_coupon_X" gives "X". Anything else gives
		// null.
		if (StringUtils.isEmpty(etype)) return null;

		String[] ss = etype.split("_");
		if (ss.length == 3 && "coupon".equalsIgnoreCase(ss[1])) {
			return ss[2];
		}
		return null;
	}

	// 删除订单中指定支付优惠券对应的赠送的券的使用信息(需要重算),本为了重算券的使用, 应该能够同步回去
	protected void removeUseAllot(OrderMainBean calc_order, OrderSellPayBean pay) {
		// Removes, from every line, the coupon-use allotments tied to the payment. Each side is
		// keyed by its rownoid, or by its row number as text when the rownoid is not set. A use
		// with no rownoid and pay_rowno 2 therefore matches a payment with no rownoid and rowno 2.
		for (OrderSellDetailBean det : calc_order.getSell_details()) {
			if (det.getCoupon_uses() != null) {
				for (int i = 0; i < det.getCoupon_uses().size(); i++) {
					OrderCopUsesAllotBean uses = det.getCoupon_uses().get(i);
					if (DataUtils.nvl(uses.getRownoid(), String.valueOf(uses.getPay_rowno())).equals(DataUtils.nvl(pay.getRownoid(), String.valueOf(pay.getRowno())))) {
						det.getCoupon_uses().remove(i);
						i--;
					}
				}
			}
		}
	}

	
	// 删除云优惠码的pop_detail
	protected void removePopDetail(OrderMainBean calc_order, OrderSellPayBean pay) {
		// Acts only for coupon group "05" payments. It drops each pop detail whose event type
		// names the payment's coptype, as parsed by isYHMEtype, and calls countDiscount on the
		// line after each removal.
		if (!"05".equalsIgnoreCase(pay.getCoupon_group())) {
			return;
		}
		for (OrderSellDetailBean det : calc_order.getSell_details()) {
			if (det.getPop_details() != null) {
				for (int i = 0; i < det.getPop_details().size(); i++) {
					OrderSellPopBean pop = det.getPop_details().get(i);
					String cop_type = isYHMEtype(pop.getPop_event_type());
					if (cop_type != null) {
						if (cop_type.equals(pay.getCoptype())) {
							det.getPop_details().remove(i);
							det.countDiscount();
							i--;
						}
					}
				}
			}
		}
	}

	// 重新计算pop_rules
	protected void resetRuleRecalc(OrderMainBean calc_order, OrderSellPayBean pay) {
		// Marks for recalculation each line rule whose event etype names the payment's coptype.
		// The rules stay in place; only their recalc flag changes.
		for (OrderSellDetailBean det : calc_order.getSell_details()) {
			if (!StringUtils.isEmpty(det.getPop_rules()) && det.getPop_rules().size() > 0) {
				for (EventCalcRule rule : det.getPop_rules()) {
					if (!StringUtils.isEmpty(rule.getEvent().getEtype())) {
						String cop_type = isYHMEtype(rule.getEvent().getEtype());
						if (!StringUtils.isEmpty(cop_type)) {
							if (cop_type.equals(pay.getCoptype())) {
								rule.setRecalc(true);
							}
						}
					}
				}
			}
		}
	}

	
	// 通过商品主数据补全订单明细的维度信息
	protected JSONObject fullFillOrderDimension(ServiceSession session, JSONObject bill_detail) throws Exception {
		// Fills in missing category, brand, gz, supplier and item name on the detail JSON lines
		// from goods master data. Item codes of lines missing any of the first four are collected
		// and looked up in one reflective call, using the order's market. The JSON is changed in
		// place and also returned.
		if(bill_detail == null) return bill_detail;

		List<String> itemList = new ArrayList<String>();

		JSONArray sellList = bill_detail.getJSONArray("sell_details");
		if(sellList != null) {
			for (int i=0;i < sellList.size();i++) {
				JSONObject detail = sellList.getJSONObject(i);
				if(StringUtils.isEmpty(detail.getString("category")) 
						|| StringUtils.isEmpty(detail.getString("brand"))
						|| StringUtils.isEmpty(detail.getString("gz"))
						|| StringUtils.isEmpty(detail.getString("supplier"))) {
					itemList.add(detail.getString("itemcode"));
				}
			}
		}
		if(itemList != null && itemList.size() > 0) { //有值才读数据
			// Both classes are loaded by name at run time. invoke(null, ...) means
			// searchGoodsMframeByAll must be static.
			Class  beanclass = Class.forName("com.calnotor.ocp.biz.entity.GoodsMframeBean");
			Class<?> driverImplClass = Class.forName("com.calnotor.ocp.biz.utils.MdmUtils");

			Method classmethod = driverImplClass.getMethod("searchGoodsMframeByAll",ServiceSession.class,String.class,List.class,boolean.class);
			List<?> listItem = (List<?>) classmethod.invoke(null,session,bill_detail.getString("market"),itemList,false);
			
			if(listItem != null && listItem.size() > 0) { //有值才读数据
				// Every returned bean is compared with every line, so each line with the same item
				// code (ignoring case) is filled. A value the line already has is kept in place of
				// the master value.
				listItem.stream().forEach(  bean -> {
					for (int i=0;i < sellList.size();i++) {
						JSONObject detail = sellList.getJSONObject(i);
						try {
							String code = (String) beanclass.getMethod("getItem_code").invoke(bean);
							if(detail.getString("itemcode").equalsIgnoreCase(code)) {
								detail.put("category",DataUtils.nvl(detail.getString("category"),(String) beanclass.getMethod("getCat_code").invoke(bean)));
								detail.put("brand",DataUtils.nvl(detail.getString("brand"),(String) beanclass.getMethod("getBrand_code").invoke(bean)));
								detail.put("gz",DataUtils.nvl(detail.getString("gz"),(String) beanclass.getMethod("getGz_code").invoke(bean)));
								detail.put("supplier",DataUtils.nvl(detail.getString("supplier"),(String) beanclass.getMethod("getVendor_id").invoke(bean)));
								detail.put("itemname",DataUtils.nvl(detail.getString("itemname"),(String) beanclass.getMethod("getItem_name").invoke(bean)));
							}
						} catch(Exception  ex) {
							// An error is printed and that line is skipped, so one bad bean or
							// line does not stop the others.
							ex.printStackTrace();
						}
					}
				});
			}
		}

		return bill_detail;
	}
}
