/*
 * Runs the coupon-activity bill service on top of the shared bill service, linking each bill to a
 * remote activity and to per-customer coupon tasks. On audit, bills whose module id is in
 * genActivityModules get a remote activity built by genActivityJson and created by newActivity,
 * and the returned event_id is kept on the bill. Other bills are set to W and their customers are
 * queued through async_cidTotask_message. Customer ids reach baccntadjciddet through importexcel,
 * and checkBillstatus later folds their status counts back into the head. Cancel, delay and pause
 * or resume all act on the remote activity through the stored event_id.
 */
package com.calnotor.omp.work.componet.couponactivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.fileio.FileImportSrvl;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.couponactivity.BactivitysHeadBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeHeadBean;
import com.calnotor.omp.work.entity.couponactivity.BillCustBean;
import com.calnotor.omp.work.entity.couponactivity.BillTenantBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.couponactivity")
public class BillActivityServiceImpl extends BillCommonServiceImpl<BactivitysHeadBean> implements BillActivityService {

	/**
	 * Bill module ids that decide the activity's event type in genActivityJson and whether audit
	 * creates a remote activity.
	 */
	public static interface billmodule {
		public static final String TAKE = "6006101";

		public static final String ROB = "6006102";

		public static final String BUY = "6006103";

		public static final String JF = "6006104";

		public static final String SEND = "6006105";
	}

	/**
	 * SEND is left out, so audit of a SEND bill takes the customer-push path instead of creating a
	 * remote activity.
	 */
	private String[] genActivityModules = new String[]{ billmodule.TAKE, billmodule.ROB, billmodule.BUY, billmodule.JF };

	/**
	 * Exact string match against the four module ids above; a null moduleid simply yields false.
	 */
	private boolean needGenActivity(String moduleid) {
		return Arrays.asList(genActivityModules).contains(moduleid);
	}

	@Override
	public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
		// The base get supplies the bill; only a head in status W or A is refreshed, so the caller
		// sees current counts without a separate call.
		ServiceResponse rtn = super.get(session, jsonparam);
		JSONObject bill = (JSONObject) rtn.getData();
		if (bill.containsKey("bactivityshead")) {
			BactivitysHeadBean bh = JSONObject.toJavaObject(bill.getJSONObject("bactivityshead"),
					BactivitysHeadBean.class);
			if (bh.getBillstatus().equalsIgnoreCase("W") || bh.getBillstatus().equalsIgnoreCase("A")) {
				bh = checkBillstatus(session, bh);
				bill.put("bactivityshead", bh);
				rtn.setData(bill);
			}
		}
		return rtn;
	}

	/**
	 * Recounts per-customer results for a bill that is in progress (W or A) and writes them to the
	 * head. Bills in any other status are returned unchanged and nothing is written.
	 */
	public BactivitysHeadBean checkBillstatus(ServiceSession session, BactivitysHeadBean bh) throws Exception {
		String billstatus = bh.getBillstatus();
		if (billstatus.equalsIgnoreCase("W") || billstatus.equalsIgnoreCase("A")) {
			JSONObject jsonbill2 = new JSONObject();
			Map<String, Object> para = new HashMap<String, Object>();
			para.put("ent_id", bh.getEnt_id());
			para.put("billno", bh.getBillno());
			// Each returned row carries a status and a num count, and num must be a Long or the
			// casts below throw. Example: rows Y:8, X:1, N:0 give addjsucc 8, addjfail 1 and
			// status Y.
			List<Map<String, Object>> rtnlist = getStorageOperations(FMybatisTemplate.class)
					.getSqlSessionTemplate().selectList("select_baccntadjciddet_status", para);
			int ok = 0;
			int err = 0;
			int norun = 0;
			for (int i = 0; i < rtnlist.size(); i++) {
				Map<String, Object> row = rtnlist.get(i);
				// Rows with a null status are skipped and counted nowhere.
				if (row.get("status") != null) {
					String s = row.get("status").toString();
					if (s.equalsIgnoreCase("Y")) {
						ok += ((Long) row.get("num")).intValue();
					} else if (s.equalsIgnoreCase("X")) {
						err += ((Long) row.get("num")).intValue();
					} else if (s.equalsIgnoreCase("N")) {
						/** 未处理的数量 **/
						norun += ((Long) row.get("num")).intValue();
					} else {
						// Any status other than Y, X or N counts as a failure.
						err += ((Long) row.get("num")).intValue();
					}
				}
			}
			bh.setAddjsucc(ok);
			bh.setAddjfail(err);
			// Only when no row is still pending is the bill closed as Y; otherwise it keeps W or A
			// and is recounted on the next get.
			if (norun == 0) {
				bh.setBillstatus("Y");
			}

			// The update matches on billno alone, without ent_id, and always rewrites all three
			// fields, including an unchanged status.
			Criteria criteria = Criteria.where("billno").is(bh.getBillno());

			Query query = new Query(criteria);

			Update update = new Update();

			update.set("addjsucc", bh.getAddjsucc());
			update.set("addjfail", bh.getAddjfail());
			update.set("billstatus", bh.getBillstatus());
			getStorageOperations(FMybatisTemplate.class).update(query, update,
					BactivitysHeadBean.class);
		}
		return bh;
	}

	protected String getParamWithCheck(JSONObject param, String key, boolean checknull, String defaultVal)
			throws Exception {
		// An empty value counts as missing. Example: "" with checknull false returns defaultVal,
		// and with checknull true throws 10000.
		if (param.containsKey(key) && !StringUtils.isEmpty(param.get(key))) {
			return param.getString(key);
		} else if (checknull) {
			throw new ServiceException("10000", "【{0}】 is Null",
					new Object[]{key});
		} else {
			return defaultVal;
		}
	}

	/**
	 * Builds the request body for "calnotor.omp.activity.newactivity" from the activity bill and
	 * its coupon type. Usertype "1" reads the type through the remote accnttype search. Any other
	 * usertype reads the local record, which must be in status "Y". If neither finds a type, this
	 * throws.
	 */
	public JSONObject genActivityJson(BactivitysHeadBean actbill) throws Exception {
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		JSONObject accntjson = new JSONObject();
		accntjson.put("fields", "*");
		accntjson.put("ent_id", Long.valueOf(actbill.getEnt_id()));
		accntjson.put("tid", actbill.getTid());
		accntjson.put("group_id", actbill.getGroup_id());

		BillAccntTypeHeadBean bill = null;
		// The coupon type's ent_id, tid and group_id come from the activity bill. Only the first
		// row of the remote search result is used.
		if (actbill.getUsertype().equals("1")) {
			ServiceResponse response = null;
			ServiceSession session = new ServiceSession();
			JSONObject data = new JSONObject();
			session.setEnt_id(actbill.getEnt_id());
			response = RestClientUtils.getRestUtils().sendRequest(session, "accnt.work.bill.accnttype.search",
					accntjson.toJSONString());
			data = (JSONObject) response.getData();
			JSONArray list = data.getJSONArray("baccnttypehead");
			if (list.size() > 0) {
				bill = JSON.toJavaObject(list.getJSONObject(0), BillAccntTypeHeadBean.class);
			}
		} else {
			accntjson.put("billstatus", "Y");
			bill = doSearchOne(accntjson, BillAccntTypeHeadBean.class);
		}

		// Also reached when the remote list is empty, so an unknown or inactive type stops the
		// build before any field is read from it.
		if (StringUtils.isEmpty(bill)) {
			throw new Exception("Type_ID [" + actbill.getTid() + "] 没找到或已失效！");
		}

		JSONObject json = new JSONObject();
		// The "omp-" prefix keeps this billno apart in the activity service's numbering.
		json.put("billno", "omp-" + actbill.getBillno());
		json.put("moduleid", actbill.getBillmoduleid());
		json.put("coupon_name", bill.getName());
		json.put("coupon_type_code", bill.getTid());
		json.put("coupon_type_name", bill.getName());
		json.put("group_id", bill.getGroup_id());

		JSONArray custlist = new JSONArray();
		int custsize = actbill.getBillcustdetail().size();
		// No cust list is sent when custtype is HALL or ALL, or when there are no customer detail
		// rows.
		if (custsize > 0 && (!"HALL".equals(actbill.getCusttype())) && (!"ALL".equals(actbill.getCusttype()))) {
			List<String> type = new ArrayList<String>();
			List<String> label = new ArrayList<String>();
			for (int i = 0; i < custsize; i++) {
				BillCustBean c = actbill.getBillcustdetail().get(i);
				// Details tagged "T" are customer types and all others are labels.
				if (c.getTags().equals("T")) {
					type.add(c.getCusttype());
				} else {
					label.add(c.getCusttype());
				}
			}
			if (type.size() > 0 && label.size() == 0) {
				for (int i = 0; i < type.size(); i++) {
					JSONObject custjson = new JSONObject();
					custjson.put("type", type.get(i));
					custlist.add(custjson);
				}
			} else if (type.size() == 0 && label.size() > 0) {
				for (int i = 0; i < label.size(); i++) {
					JSONObject custjson = new JSONObject();
					custjson.put("label", label.get(i));
					custlist.add(custjson);
				}
			} else {
				// When both kinds exist, every type is paired with every label. Example: 2 types
				// and 3 labels give 6 cust entries.
				for (int i = 0; i < type.size(); i++) {
					for (int j = 0; j < label.size(); j++) {
						JSONObject custjson = new JSONObject();
						custjson.put("type", type.get(i));
						custjson.put("label", label.get(j));
						custlist.add(custjson);
					}
				}
			}
			json.put("cust", custlist);
		}
		json.put("event_eff_date", datefmt.format(actbill.getSdate()));
		json.put("event_eff_time", actbill.getStime());
		json.put("event_exp_date", datefmt.format(actbill.getEdate()));
		json.put("event_exp_time", actbill.getEtime());
		// The literals match the billmodule constants. A module id outside the five sets no
		// event_type_code.
		if (actbill.getBillmoduleid().equals("6006101")) {
			json.put("event_type_code", "3");
			json.put("event_type_name", "领券");
		} else if (actbill.getBillmoduleid().equals("6006102")) {
			json.put("event_type_code", "2");
			json.put("event_type_name", "抢券");
		} else if (actbill.getBillmoduleid().equals("6006103")) {
			json.put("event_type_code", "1");
			json.put("event_type_name", "买券");
		} else if (actbill.getBillmoduleid().equals("6006104")) {
			if (actbill.getCash() > 0.00) {
				json.put("event_type_code", "5");
				json.put("event_type_name", "积分加现金买券");
			} else {
				json.put("event_type_code", "4");
				json.put("event_type_name", "积分兑券");
			}
		} else if (actbill.getBillmoduleid().equals("6006105")) {
			json.put("event_type_code", "6");
			json.put("event_type_name", "发券");
		}
		// Promotion type defaults to 01 and is overridden by the coupon type's usertype. Values
		// other than 04, 07, 08 and 1 keep 01.
		json.put("facevalue", actbill.getFace_val());
		json.put("promotion_type_code", "01");
		json.put("promotion_type_name", "面值");
		if (bill.getUsertype().equals("04")) {
			json.put("promotion_type_code", "02");
			json.put("promotion_type_name", "折扣");
		} else if (bill.getUsertype().equals("07")) {
			json.put("promotion_type_code", "04");
			json.put("promotion_type_name", "权益");
		} else if (bill.getUsertype().equals("08")) {
			json.put("promotion_type_code", "05");
			json.put("promotion_type_name", "礼包");
		} else if (bill.getUsertype().equals("1")) {
			json.put("promotion_type_code", "03");
			json.put("promotion_type_name", "余额");
		}
		json.put("cash", actbill.getCash());
		json.put("points", actbill.getPoints());
		json.put("points_type_id", actbill.getJftype());
		// Set here first, then overwritten further down whenever jftype is non-empty. A null
		// jftype is treated like any value other than "5".
		if ("5".equals(actbill.getJftype())) {
			json.put("points_group_id", "07");
		} else {
			json.put("points_group_id", "01");
		}

		int totnum = actbill.getTotnum();
		int custlimit = actbill.getCustlimit();
		int totnum_day = actbill.getTotnum_day();
		int custlimit_day = actbill.getCustlimit_day();

		json.put("totnum", totnum);
		// Zero means no limit given. With totnum 0, custlimit and totnum_day are passed through
		// and only custlimit_day is derived. Example: custlimit 5, totnum_day 3, custlimit_day 0
		// gives custlimit_day 3, the smaller of the two.
		if (totnum == 0) {
			json.put("custlimit", custlimit);
			json.put("totnum_day", totnum_day);
			if (custlimit == 0 && totnum_day == 0) {
				json.put("custlimit_day", custlimit_day);
			}
			if (custlimit == 0 && totnum_day > 0) {
				if (custlimit_day == 0) {
					json.put("custlimit_day", totnum_day);
				} else {
					json.put("custlimit_day", custlimit_day);
				}
			}
			if (custlimit > 0 && totnum_day == 0) {
				if (custlimit_day == 0) {
					json.put("custlimit_day", custlimit);
				} else {
					json.put("custlimit_day", custlimit_day);
				}
			}
			if (custlimit > 0 && totnum_day > 0) {
				if (custlimit_day == 0) {
					if (custlimit >= totnum_day) {
						json.put("custlimit_day", totnum_day);
					} else {
						json.put("custlimit_day", custlimit);
					}
				} else {
					json.put("custlimit_day", custlimit_day);
				}
			}
		} else {
			// With a total set, a zero custlimit or totnum_day falls back to totnum, and a zero
			// custlimit_day falls back to the tighter of the given limits. Example: totnum 100,
			// everything else 0 sends custlimit, totnum_day and custlimit_day all as 100.
			if (custlimit == 0 && totnum_day == 0) {
				json.put("custlimit", totnum);
				json.put("totnum_day", totnum);
				if (custlimit_day == 0) {
					json.put("custlimit_day", totnum);
				} else {
					json.put("custlimit_day", custlimit_day);
				}
			}

			if (custlimit == 0 && totnum_day > 0) {
				json.put("custlimit", totnum);
				json.put("totnum_day", totnum_day);
				if (custlimit_day == 0) {
					json.put("custlimit_day", totnum_day);
				} else {
					json.put("custlimit_day", custlimit_day);
				}
			}
			if (custlimit > 0 && totnum_day == 0) {
				json.put("custlimit", custlimit);
				json.put("totnum_day", totnum);
				if (custlimit_day == 0) {
					json.put("custlimit_day", custlimit);
				} else {
					json.put("custlimit_day", custlimit_day);
				}
			}
			// Both limits given: an explicit custlimit_day wins, otherwise the smaller of
			// custlimit and totnum_day is used. Example: 10 and 4 give 4.
			if (custlimit > 0 && totnum_day > 0) {
				json.put("custlimit", custlimit);
				json.put("totnum_day", totnum_day);
				if (custlimit_day == 0) {
					if (custlimit >= totnum_day) {
						json.put("custlimit_day", totnum_day);
					} else {
						json.put("custlimit_day", custlimit);
					}
				} else {
					json.put("custlimit_day", custlimit_day);
				}
			}
		}
		json.put("simple_usage_desc", bill.getDescription());
		json.put("simple_usage_rule", bill.getQtname());
		json.put("status", "Y");

		int csize = 0;
		if (bill.getBillchanneldetail() != null) {
			csize = bill.getBillchanneldetail().size();
		}

		JSONArray channellist = new JSONArray();
		// A null or empty channel detail becomes one "%" entry, which the market list below
		// handles the same way.
		if (csize > 0) {
			for (int i = 0; i < csize; i++) {
				BillChannelBean c = bill.getBillchanneldetail().get(i);
				JSONObject channeljson = new JSONObject();
				channeljson.put("channel_id", c.getChid());
				channellist.add(channeljson);
			}
		} else {
			JSONObject channeljson = new JSONObject();
			channeljson.put("channel_id", "%");
			channellist.add(channeljson);
		}
		json.put("channel", channellist);

		int mktsize = 0;
		if (bill.getBillmktdetail() != null) {
			mktsize = bill.getBillmktdetail().size();
		}
		JSONArray mktlist = new JSONArray();
		if (mktsize > 0) {
			for (int i = 0; i < mktsize; i++) {
				BillMktBean c = bill.getBillmktdetail().get(i);
				JSONObject mktjson = new JSONObject();
				mktjson.put("market", c.getMktid());
				mktjson.put("market_name", c.getMktid_name());
				mktlist.add(mktjson);
			}
		} else {
			JSONObject mktjson = new JSONObject();
			mktjson.put("market", "%");
			mktlist.add(mktjson);
		}
		json.put("market", mktlist);
		json.put("mktid", actbill.getMktid());
		json.put("corp", actbill.getCorpid());
		json.put("validity_mode", bill.getValidity_mode());
		// Validity dates are sent only when present. validity_mode and validity_days are always
		// sent, even when null.
		if (bill.getValidity_edate() != null) {
			json.put("validity_edate", datefmt.format(bill.getValidity_edate()));
		}
		if (bill.getValidity_sdate() != null) {
			json.put("validity_sdate", datefmt.format(bill.getValidity_sdate()));
		}
		json.put("validity_days", bill.getValidity_days());
		String weeks = actbill.getWeeks();
		// weeks is a comma list of "1" to "7", with 1 as Monday and 7 as Sunday. Listed days
		// become Y and the rest N. Example: "1,3" gives Monday and Wednesday Y. An empty weeks
		// sends no day keys at all, and unknown tokens are ignored.
		if (!StringUtils.isEmpty(weeks)) {
			String[] weeklist = weeks.split(",");
			json.put("monday", "N");
			json.put("tuesday", "N");
			json.put("wednesday", "N");
			json.put("thursday", "N");
			json.put("friday", "N");
			json.put("saturday", "N");
			json.put("sunday", "N");
			for (int i = 0; i < weeklist.length; i++) {
				if (weeklist[i].equals("1")) {
					json.put("monday", "Y");
				}
				if (weeklist[i].equals("2")) {
					json.put("tuesday", "Y");
				}
				if (weeklist[i].equals("3")) {
					json.put("wednesday", "Y");
				}
				if (weeklist[i].equals("4")) {
					json.put("thursday", "Y");
				}
				if (weeklist[i].equals("5")) {
					json.put("friday", "Y");
				}
				if (weeklist[i].equals("6")) {
					json.put("saturday", "Y");
				}
				if (weeklist[i].equals("7")) {
					json.put("sunday", "Y");
				}
			}
		}
		String tenantcope = bill.getTenantcope();
		if (!StringUtils.isEmpty(tenantcope)) {
			JSONArray tenantlist = new JSONArray();
			// Scope "1" lists each tenant of the coupon type; scope "2" sends one "%" entry named
			// as all. Any other scope sends no merchant key.
			if (tenantcope.equals("1")) {
				int tenantsize = bill.getBilltenantdetail().size();
				for (int i = 0; i < tenantsize; i++) {
					BillTenantBean c = bill.getBilltenantdetail().get(i);
					JSONObject tenantjson = new JSONObject();
					tenantjson.put("merchant_code", c.getTenantid());
					tenantjson.put("merchant_name", c.getTenantid_name());
					tenantlist.add(tenantjson);
				}
				json.put("merchant", tenantlist);
			} else if (tenantcope.equals("2")) {
				JSONObject tenantjson = new JSONObject();
				tenantjson.put("merchant_code", "%");
				tenantjson.put("merchant_name", "全部");
				tenantlist.add(tenantjson);
				json.put("merchant", tenantlist);
			}
		}

		// This final pass decides points_group_id and points_type_id. jftype "5" uses jfaccnt_type
		// as the type id; any other non-empty jftype is itself the type id.
		if (!StringUtils.isEmpty(actbill.getJftype())) {
			if (actbill.getJftype().equals("5")) {
				json.put("points_group_id", "07");
				json.put("points_type_id", actbill.getJfaccnt_type());
			} else {
				json.put("points_group_id", "01");
				json.put("points_type_id", actbill.getJftype());
			}
		}

		return json;
	}

	public String newActivity(BactivitysHeadBean bill) throws Exception {
		// Fails before any remote call if the coupon type cannot be found. The response data must
		// contain event_id, or the toString call throws.
		JSONObject ActivityJson = genActivityJson(bill);
		String param = JSON.toJSONString(ActivityJson);
		ServiceResponse response = null;
		ServiceSession session = new ServiceSession();
		session.setEnt_id(bill.getEnt_id());
		response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.omp.activity.newactivity", param);
		JSONObject jobj = (JSONObject) response.getData();
		return jobj.get("event_id").toString();
	}

	/**
	 * Asks the activity service to cancel the activity by the stored event_id. Nothing from the
	 * response is used.
	 */
	public void cancelActivity(BactivitysHeadBean bill) throws Exception {
		JSONObject ActivityJson = new JSONObject();
		ActivityJson.put("event_id", bill.getEvent_id());
		String param = JSON.toJSONString(ActivityJson);
		ServiceResponse response = null;
		ServiceSession session = new ServiceSession();

		session.setEnt_id(bill.getEnt_id());
		response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.omp.activity.cancel", param);
		JSONObject jobj = (JSONObject) response.getData();

	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	protected Set<String> beforeBillAudit(BillAbstractHeadBean bill) throws Exception {
		Set<String> keys = new HashSet<String>();
		if (needGenActivity(bill.getBillmoduleid())) {
			JSONObject json = new JSONObject();
			json.put("fields", "*");
			json.put("ent_id", Long.valueOf(bill.getEnt_id()));
			json.put("billno", bill.getBillno());
			// The stored bill is reloaded because the passed bill may not carry the full detail
			// that genActivityJson reads.
			BactivitysHeadBean oribill = doSearchOne(json, getBeanClass());
			/**生成活动返回活动id**/
			String event_id = newActivity(oribill);
			keys.add("event_id");
			((BactivitysHeadBean) bill).setEvent_id(event_id);
			((BactivitysHeadBean) bill).setFace_val(oribill.getFace_val());
			// face_val is copied back from the stored bill alongside the new event_id.
			return keys;
		} else {
			JSONObject json = new JSONObject();
			json.put("fields", "*");
			json.put("ent_id", Long.valueOf(bill.getEnt_id()));
			json.put("billno", bill.getBillno());
			BactivitysHeadBean oribill = doSearchOne(json, getBeanClass());
			/**设置单据状态为执行中W**/
			bill.setBillstatus("W");
			// Fetched from the bean factory rather than called on this, so the call goes through
			// the Spring proxy that applies @Async. The push then runs on another thread after
			// this method returns.
			SpringBeanFactory.getBean("omp.work.couponactivity",
                BillActivityServiceImpl.class).async_cidTotask_message(oribill);
			ServiceSession session = new ServiceSession();
			session.setEnt_id(oribill.getEnt_id());

			// Pushes the bill's detailed usage description and rule onto the coupon type in the
			// account service. The response is only logged.
			JSONObject pjson = new JSONObject();
			pjson.put("billno", oribill.getBillno());
			pjson.put("tid", oribill.getTid());
			pjson.put("group_id", oribill.getGroup_id());
			pjson.put("detail_usage_desc", oribill.getDetail_usage_desc());
			pjson.put("detail_usage_rule", oribill.getDetail_usage_rule());
			String param = JSON.toJSONString(pjson);
			ServiceResponse response = null;
			getLogger().info("calnotor.ocm.accnttype.update:"+param);
			response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.update", param);
			getLogger().info(response.getReturncode()+":"+response.getData());
		}
		return keys;
	}

	/**
	 * Pages through the tag search 100 members at a time, collecting all rows. It stops on a
	 * missing or empty custmember list, or once the collected count reaches total_results.
	 * Example: total 250 takes pages 1, 2 and 3 (100+100+50) and then stops.
	 */
	public List<Map<String, Object>> getTagCustList(long ent_id, String tags) throws Exception {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		int total = 0;
		int page_no = 1;
		int page_size = 100;
		JSONObject jsonparam = new JSONObject();
		jsonparam.put("ent_id", Long.valueOf(ent_id));
		jsonparam.put("channel_id", "sys");
		jsonparam.put("fields", "ncid");
		jsonparam.put("ntag", tags);
		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);
		while (true) {
			jsonparam.put("page_no", Integer.valueOf(page_no));
			jsonparam.put("page_size", Integer.valueOf(page_size));
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session,
					"ocm.tags.cust.searchbytag", jsonparam.toJSONString());
			JSONObject json = (JSONObject) response.getData();
			if (json == null || !json.containsKey("custmember")) {
				return result;
			}
			List<Map<String, Object>> list = (List<Map<String, Object>>) json.get("custmember");
			if (list == null || list.size() <= 0) {
				return result;
			}
			page_no++;
			result.addAll(list);
			// Without total_results the loop only ends when a page comes back empty.
			if (!json.containsKey("total_results")) {
				continue;
			}
			total = Integer.parseInt(json.get("total_results").toString());
			if (result.size() >= total) {
				break;
			}
		}
		return result;
	}

	@Async
	public void async_cidTotask_message(BactivitysHeadBean bh) {
		try {
			// Waits five seconds before pushing, and an interrupt only cuts the wait short.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
		try {
			this.cidTotask_message(bh);
		} catch (Exception e) {
			// Any failure marks the bill E, matched by billno only. Tasks already produced before
			// the failure stay queued.
			Criteria criteria = Criteria.where("billno").is(bh.getBillno());
			Query query = new Query(criteria);
			Update update = new Update();
			/** 改为执行失败E状态 **/
			update.set("billstatus", "E");
			getStorageOperations(FMybatisTemplate.class).update(query, update,
					BactivitysHeadBean.class);
		}
	}

	/**
	 * Produces one BATCHADDCOUPON task per customer and returns the number produced; an empty
	 * billno produces nothing and returns 0.
	 */
	public int cidTotask_message(BactivitysHeadBean bill) throws Exception {

		/* 操作逻缉:查出所有的会员推送相关信息至mq异步处理 */

		String billno = bill.getBillno();
		if (StringUtils.isEmpty(billno)) {
			return 0;
		}
		String cid = null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Sendouttype F treats custtype as the tag expression and takes members from the tag
		// service. Any other type reads the imported cid and transno rows for the bill, sorted by
		// cid.
		if (bill.getSendouttype().equals("F")) {
			list = getTagCustList(bill.getEnt_id(), bill.getCusttype());
		} else {
			Criteria criteria = Criteria.where("billno").is(billno);
			Query query = new Query(criteria);
			query.fields().include("cid").include("transno");

			Sort sort = new Sort(new String[]{ "cid" });
			query.with(sort);
			list = getStorageOperations().select(query, "baccntadjciddet");
		}

		// One fresh id per row is drawn up front, and is used only for rows without a transno.
		// Tag-service rows never carry transno, so they always take these ids.
		List<Long> keys = UniqueID.getUniqueIDArray(list.size());
		for (int i = 0; i < list.size(); i++) {
			if (bill.getSendouttype().equals("F")) {
				cid = (String) list.get(i).get("ncid");
			} else {
				cid = (String) list.get(i).get("cid");
			}
			HashMap<String, Object> myMap = new HashMap<String, Object>();
			myMap.put("moduleid", bill.getBillmoduleid());
			myMap.put("billno", billno);
			myMap.put("ent_id", bill.getEnt_id());
			myMap.put("auditor", bill.getAuditor());
			myMap.put("mktid", bill.getMktid());
			myMap.put("cid", cid);
			myMap.put("memo", bill.getMemo());
			myMap.put("validity_sdate", bill.getValidity_sdate());
			myMap.put("validity_edate", bill.getValidity_edate());
			myMap.put("group_id", bill.getGroup_id());
			myMap.put("face_val", bill.getFace_val());
			myMap.put("tpid", bill.getTpid());
			myMap.put("tid", bill.getTid());
			myMap.put("custlimit", bill.getCustlimit());
			myMap.put("channel_id", bill.getChid());
			Object transno = list.get(i).get("transno");
			String transid = transno == null ? null : transno.toString();
			if (transid == null) {
				myMap.put("transid", keys.get(i));
			} else {
				myMap.put("transid", transid);
			}
			JSONObject data = JSON.parseObject(JSON.toJSONString(myMap));
			// The task key is billno-cid, so a cid that appears twice gives two tasks with the
			// same key.
			String keyvalue = billno + "-" + cid;
			TaskProducer.produce(bill.getEnt_id(), "BATCHADDCOUPON", "COUPONACTIVITY", keyvalue, data);
		}

		return list.size();
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse checkCidByBillNo(ServiceSession session, JSONObject jsonparam) throws Exception {
		String billno = jsonparam.getString("billno");
		Criteria criteria = Criteria.where("billno").is(billno).and("ent_id").is(session.getEnt_id());
		Query query = new Query(criteria);
		query.limit(1);
		List<Map<String, Object>> list = getStorageOperations().select(query, "baccntadjciddet");
		JSONObject result = new JSONObject();
		result.put("data", list);
		return ServiceResponse.buildSuccess(result);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse getciderrlist(ServiceSession session, JSONObject jsonparam) throws Exception {
		String billno = jsonparam.getString("billno");
		// Returns every failed (status X) row at once; the page values only describe how many
		// pages that would fill.
		Criteria criteria = Criteria.where("billno").is(billno).and("ent_id").is(session.getEnt_id()).and("status")
				.is("X");
		Query query = new Query(criteria);
		List<Map<String, Object>> list = getStorageOperations().select(query, "baccntadjciddet");
		JSONObject result = new JSONObject();
		int pagesize = Integer.parseInt(jsonparam.get("page_size").toString());
		int rowscount = list.size();
		// Rounds up: 25 rows with page_size 10 give (25+9)/10 = 3 pages. page_size must be present
		// and non-zero, or the parse or division throws.
		result.put("page_count", (rowscount + pagesize - 1) / pagesize);
		result.put("rows_count", rowscount);
		result.put("total_results", rowscount);
		result.put("data", list);
		return ServiceResponse.buildSuccess(result);
	}

	public void checkBillCancel(ServiceSession session, BillAbstractHeadBean oribill) {
		// Only audited bills in status Y or P may be cancelled; C is rejected as already
		// cancelled, and every other status as not audited.
		if ("C".equalsIgnoreCase(oribill.getBillstatus())) {
			throw new ServiceException("10000", "[{0}]单据已取消,不能重复取消!",
					new Object[]{oribill.getBillno()});
		} else if (!("Y".equalsIgnoreCase(oribill.getBillstatus()) || "P".equalsIgnoreCase(oribill.getBillstatus()))) {
			throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能取消!",
					new Object[]{oribill.getBillno()});
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	protected Set<String> beforeBillCancel(BillAbstractHeadBean bill) throws Exception {
		if (needGenActivity(bill.getBillmoduleid())) {
			JSONObject json = new JSONObject();
			json.put("fields", "tid,group_id,event_id");
			json.put("ent_id", Long.valueOf(bill.getEnt_id()));
			json.put("billno", bill.getBillno());
			BactivitysHeadBean oribill = doSearchOne(json, getBeanClass());
			cancelActivity(oribill);

		}
		return null;
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse billDelay(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Checks run in order and the first failure is returned. A missing sdate or edate is
		// reported under the same name, delaydate.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		} else if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		} else if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[]{ "", "billno" });
		} else if (StringUtils.isEmpty(jsonparam.get("sdate"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[]{ "", "delaydate" });
		} else if (StringUtils.isEmpty(jsonparam.get("edate"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[]{ "", "delaydate" });
		}
		doBillDelay(session.getEnt_id(), jsonparam.getString("billno"), jsonparam.getString("sdate"),jsonparam.getString("edate"),
				session.getUser_code(), session.getUser_name());
		JSONObject result = new JSONObject();
		result.put("recode", "0");
		result.put("msg", "延期成功");

		return ServiceResponse.buildSuccess(result);
	}

	/**
	 * Sends the new dates to the activity service under the stored event_id, then writes them to
	 * the head matched by billno and ent_id, and logs the change.
	 */
	public void doBillDelay(long ent_id, String billno, String sdate, String edate, String oper, String opername)
			throws Exception {

		JSONObject json = new JSONObject();
		json.put("fields", "tid,group_id,event_id");
		json.put("ent_id", Long.valueOf(ent_id));
		json.put("billno", billno);
		BactivitysHeadBean oribill = doSearchOne(json, getBeanClass());

		JSONObject ActivityJson = new JSONObject();
		ActivityJson.put("event_id", oribill.getEvent_id());
		ActivityJson.put("event_eff_date", sdate);
		ActivityJson.put("event_exp_date", edate);
		String param = JSON.toJSONString(ActivityJson);
		ServiceSession session = new ServiceSession();

		session.setEnt_id(ent_id);
		RestClientUtils.getRestUtils().sendRequest(session, "calnotor.omp.activity.delay", param);
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();

		Criteria criteria = Criteria.where("billno").is(billno).and("ent_id").is(ent_id);
		Query query = new Query(criteria);

		Update update = new Update();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		// Dates must be yyyy-MM-dd; other input makes parse throw a ParseException.
		update.set("sdate", sdf.parse(sdate));
		update.set("edate", sdf.parse(edate));
		storage.update(query, update, getBeanClass());
		getOperlog().log(oper, opername, "延期", "", oribill);

	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void inscid(List<Map<String, Object>> implist) {
		SqlSessionTemplate sst = ((FMybatisTemplate) getStorageOperations()).getSqlSessionTemplate();
		sst.insert("batch_insert_impcid", implist);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public Object importexcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {
		long starttime = System.currentTimeMillis();
		getLogger().info("import start: " + starttime);
		JSONObject jsonparam = JSON.parseObject(param);
		String setmode = "";
		String billno = "";
		// billmoduleid and setmode are read or set here but not used below.
		String billmoduleid = "6006105";
		if (!StringUtils.isEmpty(jsonparam.get("setmode"))) {
			setmode = jsonparam.getString("setmode");
		}
		if (!StringUtils.isEmpty(jsonparam.get("billno"))) {
			billno = jsonparam.getString("billno");
		}
		getLogger().info("import start: " + starttime + " billno:" + billno + " billtype:billactivity");

		JSONArray errarray = null;
		JSONArray successList = null;
		FileImportSrvl fileimport = new FileImportSrvl();

		JSONObject beforeimp = fileimport.beforeFileImport(session, jsonparam, list);
		JSONObject impconfig = beforeimp.getJSONObject("impconfig");
		String esubmit = StringUtils.isEmpty(impconfig.get("esubmit")) ? "N" : impconfig.getString("esubmit");
		JSONArray ary = StringUtils.isEmpty(beforeimp.get("imparray")) ? new JSONArray()
				: beforeimp.getJSONArray("imparray");
		errarray = StringUtils.isEmpty(beforeimp.get("errList")) ? new JSONArray()
				: beforeimp.getJSONArray("errList");
		successList = new JSONArray();
		int total_success = 0;
		int total_failed = 0;
		JSONObject jsonbill2 = new JSONObject();
		List<Map<String, Object>> implist = new ArrayList<Map<String, Object>>();
		int count = 0;
		int inscount = 0;
		if (StringUtils.isEmpty(billno)) {
			throw new ServiceException("10000", "必须先保存,然后上传文件!", new Object[]{});
		}
		SqlSessionTemplate sst = ((FMybatisTemplate) getStorageOperations()).getSqlSessionTemplate();
		Map<String, Object> delcid = new HashMap<String, Object>();
		delcid.put("billno", billno); // billno
		delcid.put("ent_id", session.getEnt_id()); // 企业id
		// Earlier imported cids for this bill are removed first, so each import replaces the list
		// rather than adding to it.
		sst.update("del_impcid", delcid);
		// The 50000-row limit is checked after the delete, so a rejected file throws inside the
		// same transaction.
		if (ary.size() > 50000) {
			throw new ServiceException("10000", "最大只支持导入5万行!", new Object[]{});
		}
		List<Long> keys = UniqueID.getUniqueIDArray(ary.size());
		for (int i = 0; i < ary.size(); i++) {
			String cidjson = JSONObject.toJSONString(ary.get(i));
			Map maps = (Map) JSON.parse(cidjson);
			String cid = (String) maps.get("cid");
			Map<String, Object> impcid = new HashMap<String, Object>();
			impcid.put("billno", billno); // billno
			impcid.put("ent_id", session.getEnt_id()); // 企业id
			impcid.put("cid", cid);
			impcid.put("transno", keys.get(i));
			implist.add(impcid);
			inscount++;
			// Rows are flushed every 1000. Example: 2500 rows give two inserts of 1000 inside the
			// loop and one of 500 after it.
			if (inscount == 1000) {
				inscount = 0;
				inscid(implist);
				implist.clear();
			}
			count++;
		}
		long xlstime = System.currentTimeMillis() - starttime;
		if (inscount > 0) {
			inscid(implist);
		}

		total_success = count;
		// Every parsed row counts as a success here; rows rejected by beforeFileImport are not
		// added to these totals.
		total_failed = 0;

		Map<String, Object> impcount = new HashMap<String, Object>();
		impcount.put("billno", billno); // billno
		impcount.put("ent_id", session.getEnt_id()); // 企业id
		impcount.put("impcount", String.valueOf(count));
		// impcount is stored as a string in the head's customer count.
		sst.update("update_bactivityshead_cidnum", impcount);
		getLogger().info("import end  : " + starttime + " excel: " + xlstime + " ms");
		long endtime = System.currentTimeMillis() - starttime;
		getLogger().info("import end  : " + starttime + " elapsed: " + endtime + " ms");
		StringBuffer sb = new StringBuffer();
		sb.append("导入数据合计" + (total_success + total_failed) + "条,成功" + total_success + "条，失败" + total_failed + "条,<br>");
		sb.append("主档查询耗时: " + PrecisionUtils.doubleConvert(xlstime / 1000.0, 3) + " s  ");
		sb.append("总耗时: " + PrecisionUtils.doubleConvert(endtime / 1000.0, 3) + " s");

		JSONObject json = new JSONObject();
		json.put("returncode", "0");
		json.put("elapsed", sb.toString());
		json.put("impcount", String.valueOf(count));
		return json;
	}

	/**
	 * @description 营销活动的暂停和启动
	 * @param session
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse controlActivity(ServiceSession session, String param) throws Exception {
		FStorageOperations storage = null;
		JSONObject json = JSON.parseObject(param);
		long i = 0;
		String billstatus = json.getString("billstatus");
		try {
			storage = getStorageOperations();

			Criteria criteria = Criteria.where("billno").is(json.getString("billno")).and("ent_id")
					.is(session.getEnt_id());
			Query query = new Query(criteria);

			Update upt = new Update();
			if (billstatus.equals("O")) {
				upt.set("billstatus", "O");
			} else {
				upt.set("billstatus", "P");
			}
			// Returns the number of heads updated, which is 0 when billno and ent_id match
			// nothing.
			i = storage.update(query, upt, "bactivityshead");

			JSONObject billjson = new JSONObject();
			billjson.put("fields", "tid,group_id,event_id");
			billjson.put("ent_id", Long.valueOf(session.getEnt_id()));
			billjson.put("billno", json.getString("billno"));
			BactivitysHeadBean oribill = doSearchOne(billjson, getBeanClass());

			if (oribill != null) {
				JSONObject ActivityJson = new JSONObject();
				ActivityJson.put("eventid", oribill.getEvent_id());
				ActivityJson.put("status", billstatus);

				String params = JSON.toJSONString(ActivityJson);
				RestClientUtils.getRestUtils().sendRequest(session, "calnotor.omp.activities.stopactivity", params);
			}

		} finally {
			// The storage obtained above is destroyed even when the update or the remote call
			// throws.
			if (storage != null) {
				storage.destroy();
			}
		}
		return ServiceResponse.buildSuccess(i);
	}

}
