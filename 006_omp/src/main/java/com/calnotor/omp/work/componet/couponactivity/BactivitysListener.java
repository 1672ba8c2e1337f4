/*
 * Turns one coupon-issue message into an account log entry, sends it to
 * calnotor.ocm.accnt.newbatch, and records a Y or X status and a message on the detail row matched
 * by billno, ent_id and cid. consume runs the same path as asyncConsume. putResult stands apart:
 * it adds to a cached integer counter by compare-and-set.
 */
package com.calnotor.omp.work.componet.couponactivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.entity.common.AccountLogBean;

import java.util.HashMap;
import java.util.Map;

import net.rubyeye.xmemcached.GetsResponse;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * MqConsumerAddCoupon passes this same bean name to setConsumerobj.
 */
@Component("batchAddCoupon")
public class BactivitysListener extends BasicComponent implements IConsumerHandle {

	@Override
	@Transactional
	public void asyncConsume(ConsumerNode nodeconfig, Message msg) throws Exception {

		// Builds one account log entry from the message, posts it as a batch of one to
		// calnotor.ocm.accnt.newbatch, then records the outcome on the detail row.
		AccountLogBean log = new AccountLogBean();

		// Missing keys read as 0 from getLongValue and as null from getString, so absent fields
		// pass through without failing.
		JSONObject data = JSONObject.parseObject(msg.getData());

		log.setEnt_id(data.getLongValue("ent_id"));
		log.setUser_id(data.getString("auditor"));
		log.setCid(data.getString("cid"));
		if (data.containsKey("channel_id")) {
			log.setOccur_channel(data.getString("channel_id"));
		} else {
			log.setOccur_channel("0");
		}

		log.setOccur_buid(data.getString("mktid"));
		log.setTranstype("1");
		log.setOccur_op("03");
		log.setDealtype("0");
		log.setTranstype("01");
		log.setGroup_id(data.getString("group_id"));
		log.setType_id(data.getString("tid"));
		double zs = 1;
		if (data.containsKey("custlimit")) {
			zs = data.getDoubleValue("custlimit");
		}
		// Amount rule, traced: no face_val gives 0. A face_val of "0" with custlimit 3 gives 3. A
		// face_val of "5" with custlimit 3 gives 15. A face_val of "5" without custlimit gives 5.
		if (data.getString("face_val") == null || data.getString("face_val").equals("")) {
			log.setAmount(0);
		} else {
			// A face_val that is not a number throws NumberFormatException here, before the try,
			// so the exception leaves the method and no status is written.
			if (Double.valueOf(data.getString("face_val")) == 0) {
				log.setAmount(PrecisionUtils.doubleConvert(zs, 4));
			} else {
				log.setAmount(PrecisionUtils.doubleConvert(zs * Double.valueOf(data.getString("face_val")), 4));
			}
		}
		log.setOccur_billid(data.getString("moduleid"));// 交易单号
		log.setOccur_workno(data.getString("billno"));// 发券单号
		log.setMemo(data.getString("memo"));// 发券
		log.setGet_evt_scd(data.getString("tpid"));// 发券事件定义
		log.setGet_rule_id(data.getString("billno"));// 规则id
		log.setOccur_term("");// 交易机器
		log.setTrans_id(data.getLongValue("transid"));
		log.setDealtype("0");// 0为业务发券/用券，1为手工发券，2为系统补发券（积分日结汇总发分事件发券）
		log.setAccnt_no("0");// 0为默认
		log.setIssue_date(
				DateUtils.gettoday());

		JSONArray jsonArray = new JSONArray();
		jsonArray.add(log);
		// 标准网关请求格式
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("accntloglist", jsonArray);

		ServiceSession session = new ServiceSession();
		// ent_id is read again as a string, so a missing or non-numeric ent_id throws here, also
		// before the try.
		session.setEnt_id(Long.valueOf(data.getString("ent_id")));
		String param = jsonObj.toString();
		getLogger().info("calnotor.ocm.accnt.newbatch:" + param);
		Map<String, Object> addjmap = new HashMap<String, Object>();
		addjmap.put("billno", data.getString("billno"));
		addjmap.put("ent_id", data.getString("ent_id"));
		addjmap.put("cid", data.getString("cid"));
		try {
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session,
					"calnotor.ocm.accnt.newbatch", param);
			if (response == null || response.getReturncode() == null) {
				addjmap.put("status", "X");
				addjmap.put("msg", "未知错误");
			} else {
				if (response.getReturncode().equals(ServiceResponse.SUCCESS)) {
					addjmap.put("status", "Y");
					addjmap.put("msg", "");
				} else {
					addjmap.put("status", "X");
					// Failure text is cut to its first 999 characters, and the catch below applies
					// the same limit.
					if (response.getData().toString().length() > 999) {
						addjmap.put("msg", response.getData().toString().substring(0, 999));
					} else {
						addjmap.put("msg", response.getData().toString());
					}
				}
			}
		} catch (Exception ex) {
			addjmap.put("status", "X");
			if (ex.getMessage() != null && ex.getMessage().length() > 999) {
				addjmap.put("msg", ex.getMessage().substring(0, 999));
			} else {
				addjmap.put("msg", ex.getMessage());
			}
		}
		// This step is reached on success, on service failure and on any exception inside the try,
		// so each of those outcomes updates the detail row.
		uptDetStatus(addjmap);
	}

	public void uptDetStatus(Map<String, Object> addjmap) {
		// getStorageOperations must return an FMybatisTemplate, or the cast throws
		// ClassCastException.
		SqlSessionTemplate sst = ((FMybatisTemplate) getStorageOperations()).getSqlSessionTemplate();
		sst.update("update_bactivitysdet_addj", addjmap);
	}

	public void uptBillstatus() {
	}

	/**
	 * Returns the new total after adding num to the integer under key. A missing entry or a
	 * non-Integer value throws before any write.
	 */
	public int putResult(String key, int num, int retrytime) {
		GetsResponse res = CacheUtils.getCacheUtils().getCasData(key);
		int m_num = (int) res.getValue();
		m_num = num + m_num;
		boolean isOk = CacheUtils.getCacheUtils().putbyCas(key, m_num, 3600 * 24 * 7, res.getCas());
		// A lost compare-and-set re-reads and retries after 200 ms. Starting from retrytime 0,
		// this allows up to 11 attempts, the last one at retrytime 10.
		if (!isOk && retrytime < 10) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_num = putResult(key, num, ++retrytime);
		}
		// The returned total is the one computed on the last attempt, even when that attempt's
		// write did not succeed.
		return m_num;
	}

	@Override
	@Transactional
	public int consume(ConsumerNode nodeconfig, Message msg) throws Exception {
		// Always reports 1, whatever status asyncConsume recorded; only a thrown exception reaches
		// the caller.
		asyncConsume(nodeconfig, msg);
		return 1;
	}
}
