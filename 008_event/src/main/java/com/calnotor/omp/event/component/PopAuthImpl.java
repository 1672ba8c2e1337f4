/*
 * Answers sales-authorization checks against an enterprise's stored data. It resolves a promotion
 * code for an item, verifies a grant card, records links between promotion codes and SKUs, and
 * lists the payment codes limited for an item. The four JSON entry points reject a null session or
 * null parameters with a failure response, read string fields from the JSON, and hand a parameter
 * bean or session to a worker method. ServiceExceptions raised inside an entry point are logged
 * and turned into failure responses carrying their code, message and arguments; other exceptions
 * propagate to the caller. Workers borrow an FMybatisTemplate, and where SQL is used a
 * SqlDbSession, and release both in finally blocks on every exit path.
 */
package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omd.storage.mybatis.SqlDbSession;
import com.calnotor.omp.event.entity.auth.ErpPayModelimitBean;
import com.calnotor.omp.event.entity.auth.PopAuthCodeParaBean;
import com.calnotor.omp.event.entity.auth.PopAuthCodeUpParaBean;
import com.calnotor.omp.event.entity.auth.PopAuthGrantBean;
import com.calnotor.omp.event.entity.auth.PopAuthGrantParaBean;
import com.calnotor.omp.event.entity.auth.PopCodeSKUBean;
import com.calnotor.omp.event.intf.PopAuthService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Declares no fields of its own, so calls share nothing here; each call obtains and releases its
 * own storage handles.
 */
public class PopAuthImpl extends BasicComponent implements PopAuthService {

	/**
	 * When a service URI is registered under this method's name, the request is forwarded there.
	 * Otherwise the code is resolved locally via doCheckpopcode and returned under "popcode", or a
	 * "10000" failure is returned when nothing matches.
	 */
	public ServiceResponse checkpopcode(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			try {
				// Any exception from the lookup, the forwarded call or the cast of its data is
				// rewrapped as a "10000" ServiceException, which the outer catch turns into a
				// failure response.
				String servicePath = RestClientUtils.getRestUtils().queryServiceURI("omp.event.popauth.checkpopcode");
				if (!StringUtils.isEmpty(servicePath)) {
					ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "omp.event.popauth.checkpopcode", jsonparam.toJSONString());
					JSONObject data = (JSONObject)response.getData();
					return ServiceResponse.buildSuccess(data);
				}	
			}
			catch (Exception e) {
				ServiceException ex = new ServiceException("10000", e.getMessage(), new Object[0]);
				throw ex;
			}
			// These checks run only on the local path, after the forwarding attempt has been
			// skipped.
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			// Spring's StringUtils.isEmpty(Object) is true only for null or "", so an empty JSON
			// object {} passes and is left to the bean's validation.
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			// Values are cast to String. A number or other non-string JSON value throws
			// ClassCastException, which is not caught here and escapes the method.
			String channel = jsonparam.get("channel") == null ? null : (String)jsonparam.get("channel");
			String mana_unit = jsonparam.get("mana_unit") == null ? null : (String)jsonparam.get("mana_unit");
			String market = jsonparam.get("market") == null ? null : (String)jsonparam.get("market");
			String itemcode = jsonparam.get("itemcode") == null ? null : (String)jsonparam.get("itemcode");
			String sale_date = jsonparam.get("sale_date") == null ? null : (String)jsonparam.get("sale_date");
			String flag = jsonparam.get("flag") == null ? null : (String)jsonparam.get("flag");
			
			
			PopAuthCodeParaBean papb = new PopAuthCodeParaBean(channel, mana_unit, market, itemcode, sale_date, flag);
			papb.setEnt_id(session.getEnt_id());
			String popcode = doCheckpopcode(papb);
			Map<String,String> out = new HashMap<String,String>();
			if (popcode == null) {
				return ServiceResponse.buildFailure(session, "10000", "{0}", new Object[] {"特卖码或促销扣率码不存在"});
			}
			out.put("popcode", popcode);
			return ServiceResponse.buildSuccess(out);	
		} catch (ServiceException ex) {
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
    /**
     * Maps mana_unit to its ntag value, turns the sale date into a yyyyMMdd integer, chooses a
     * statement by flag, and returns the crpcode of the first matching row, or null when no row
     * matches.
     */
    public String doCheckpopcode (PopAuthCodeParaBean papb) throws Exception {
		FMybatisTemplate storage = null;
		SqlDbSession db = null;
		try {
			papb.validateBean();
			storage = this.getStorageOperations(FMybatisTemplate.class);
			db = storage.getSqlDbSession();
			Map<String, Object> corpmap = new HashMapCase();
			corpmap.put("ent_id", papb.getEnt_id());
			corpmap.put("corp", papb.getMana_unit());
			// The corp lookup must find a row; only the first row's ntag is used, and the later
			// query filters on that value rather than on the caller's mana_unit.
			List<Map<String, Object>> lc = db.selectList("event.popauth", "select_corp", corpmap);
			if (lc  == null || lc.size() == 0) {
				throw new ServiceException("10000", "mana_unit not exist");
			}
			Map<String, Object> corpmapOne = lc.get(0);
			String ncorp = (String)corpmapOne.get("ntag");
			Map<String, Object> mymap = new HashMapCase();
			mymap.put("ent_id", papb.getEnt_id());
			mymap.put("channel", papb.getChannel());
			mymap.put("mana_unit", ncorp);
			mymap.put("market", papb.getMarket());
			mymap.put("itemcode", papb.getItemcode());
			// sale_date needs at least ten characters, or substring throws
			// StringIndexOutOfBoundsException. Its first ten are expected as yyyy-MM-dd.
			String saleDay = papb.getSale_date().substring(0, 10);
			String[] datenum = saleDay.split("-");
			int newnum = 0;
			// A prefix separated by slashes splits into one part and is rejected here. Three parts
			// are joined and parsed, so "1234-56-78" becomes the integer 12345678; non-digit parts
			// throw NumberFormatException.
			if (datenum.length != 3) {
				throw new ServiceException("10000", "sale_date is error");
			}
			newnum = Integer.parseInt(datenum[0] + datenum[1] + datenum[2]);
			mymap.put("sale_date", newnum);
			mymap.put("flag", papb.getFlag());
		    // A flag of "4" is rewritten before the statement runs, so it reaches
		    // select_eventpopinfo as "5". Any flag other than "6" also goes to
		    // select_eventpopinfo.
		    if ("4".equals(papb.getFlag())) {
		    	mymap.put("flag", "5");
		    }
		    List<Map<String, Object>> le = null;
		    if ("6".equals(papb.getFlag())) {
                le = db.selectList("event.popauth", "select_popandsku", mymap);
		    }
		    else
		    {
		    	le = db.selectList("event.popauth", "select_eventpopinfo", mymap);
		    }
		    if (le != null && le.size() > 0) {
		    	return le.get(0).get("crpcode").toString();
		    }
			return null;
		} finally {
			// The SQL session is closed before the template that supplied it is destroyed.
			if (db != null) { db.close(); }
			if (storage != null) { storage.destroy(); }
		}
    }

    
	/**
	 * Has no forwarding step; all checks happen in doCheckgrantno, and the matching grants are
	 * returned under "grant".
	 */
	public ServiceResponse checkgrantno(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			String channel = jsonparam.get("channel") == null ? null : (String)jsonparam.get("channel");
			String mana_unit = jsonparam.get("mana_unit") == null ? null : (String)jsonparam.get("mana_unit");
			String market = jsonparam.get("market") == null ? null : (String)jsonparam.get("market");
			String grant_no = jsonparam.get("grant_no") == null ? null : (String)jsonparam.get("grant_no");
			String grant_passwd = jsonparam.get("grant_passwd") == null ? null : (String)jsonparam.get("grant_passwd");
			String sale_date = jsonparam.get("sale_date") == null ? null : (String)jsonparam.get("sale_date");
			// mana_unit and grant_passwd may be null here; the worker requires only channel,
			// market, grant_no and sale_date.
			PopAuthGrantParaBean pagpb = new PopAuthGrantParaBean(channel, mana_unit, market, grant_no, grant_passwd, sale_date);
			pagpb.setEnt_id(session.getEnt_id());
			List<PopAuthGrantBean> grants = doCheckgrantno(pagpb);
			Map<String,Object> out = new HashMap<String,Object>();
			if (grants == null || grants.size() == 0) {
				return ServiceResponse.buildFailure(session, "10000", "{0}", new Object[] {"授权卡不存在"});
			}
			out.put("grant", grants);
			return ServiceResponse.buildSuccess(out);	
		} catch (ServiceException ex) {
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	/**
	 * Decodes the card number through a remote service, then runs three staged queries on the
	 * grant store so each failure gets its own message. The stages test, in order, that an active
	 * card exists for the market, that the password matches, and that the sale date falls inside
	 * the card's validity window.
	 */
	private List<PopAuthGrantBean> doCheckgrantno(PopAuthGrantParaBean pagpb) throws Exception {
		if (StringUtils.isEmpty(pagpb.getChannel())) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[]{"channel"}); 
		}
		if (StringUtils.isEmpty(pagpb.getMarket())) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[]{"market"}); 
		}
		if (StringUtils.isEmpty(pagpb.getGrant_no())) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[]{"grant_no"}); 
		}
		if (StringUtils.isEmpty(pagpb.getSale_date())) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[]{"sale_date"}); 
		}		
		List<PopAuthGrantBean> pagbs = null;
		FMybatisTemplate storage = null;
		try {
			pagpb.validateBean();
			storage = this.getStorageOperations(FMybatisTemplate.class);
			String cardno = null;
			// track data: "0" + card number + "?"
			JSONObject param = new JSONObject();
			param.put("channel_id", pagpb.getChannel());
			param.put("trackinfo", "0" + pagpb.getGrant_no() +"?");
			// Later queries match kmcode against the decoded outerno, not against the raw
			// grant_no.
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(Long.valueOf(pagpb.getEnt_id()), "ocm.info.main.trackdecode", param.toJSONString());
			JSONObject json = (JSONObject)response.getData();
			cardno = json.getString("outerno");
			Criteria criteria = null;
			Query query = null;
			long count = 0;
			// hy must be "Y"; a card that exists but lacks that flag counts as not existing.
			criteria = Criteria.where("kmcode").is(cardno).and("mdh").is(pagpb.getMarket()).and("hy").is("Y");
			query = new Query(criteria);
			count = storage.count(query, PopAuthGrantBean.class);
			if (count == 0) {
				throw new ServiceException("10000", "{0}", new Object[] {"授权卡不存在"});
			}
			// An empty or missing password skips this check.
			if (!StringUtils.isEmpty(pagpb.getGrant_passwd())) {
				criteria = Criteria.where("kmcode").is(cardno).and("mdh").is(pagpb.getMarket()).and("hy").is("Y").and("pass").is(pagpb.getGrant_passwd());
				query = new Query(criteria);
				count = storage.count(query, PopAuthGrantBean.class);
				if (count == 0) {
					throw new ServiceException("10000", "{0}", new Object[] {"授权卡密码不正确"});	
				}
			}
			// Requires khrq <= sale time <= sxrq, with sale_date parsed as "yyyy-MM-dd HH:mm:ss".
			// A different format throws ParseException, which is not a ServiceException and
			// escapes checkgrantno. pass is also matched here even when no password was given, in
			// which case Criteria.is(null) matches only documents whose pass is null or absent.
			criteria = Criteria.where("kmcode").is(cardno).and("mdh").is(pagpb.getMarket()).and("khrq").lte(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(pagpb.getSale_date())).and("sxrq").gte(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(pagpb.getSale_date())).and("hy").is("Y").and("pass").is(pagpb.getGrant_passwd());
			query = new Query(criteria);
			pagbs = storage.select(query, PopAuthGrantBean.class);
			if (pagbs == null || pagbs.size() == 0) {
				throw new ServiceException("10000", "{0}", new Object[] {"授权卡日期不正确"});
			}

			
		}
		finally {
			if (storage != null) { storage.destroy(); }
		}
		return pagbs;
		
	}
	
	
	/**
	 * When no remote URI is registered, each entry of upcodes gets the request's channel and
	 * mana_unit, is validated, and is inserted by doUpdatepopcode in array order. A
	 * ServiceException from any entry stops the loop and marks the transaction rollback-only, so
	 * rows inserted for earlier entries in the same call are rolled back with it.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse updatepopcode(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			try {
				String servicePath = RestClientUtils.getRestUtils().queryServiceURI("omp.event.popauth.updatepopcode");
				if (!StringUtils.isEmpty(servicePath)) {
					// The forwarded call's response is discarded; the caller always gets a success
					// with null data on this path.
					RestClientUtils.getRestUtils().sendRequest(session, "omp.event.popauth.updatepopcode", jsonparam.toJSONString());
					return ServiceResponse.buildSuccess(null);
				}	
			}
			catch (Exception e) {
				ServiceException ex = new ServiceException("10000", e.getMessage(), new Object[0]);
				throw ex;
			}
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			String channel = jsonparam.get("channel") == null ? null : (String)jsonparam.get("channel");
			String mana_unit = jsonparam.get("mana_unit") == null ? null : (String)jsonparam.get("mana_unit");
			// A missing upcodes leaves null, and calling toJSONString on it throws inside the try
			// below, so the caller gets "upcodes Convert error".
			JSONArray upcodes = jsonparam.get("upcodes") == null ? null : (JSONArray)jsonparam.get("upcodes");
			List<PopAuthCodeUpParaBean> lp;
			try {
				lp = JSON.parseArray(upcodes.toJSONString(), PopAuthCodeUpParaBean.class);
			}
			catch (Exception ex) {
				throw new ServiceException("10000", "upcodes Convert error");
			}
			for (PopAuthCodeUpParaBean pb : lp) {
				pb.setChannel(channel);
				pb.setMana_unit(mana_unit);
				pb.validateBean();
				doUpdatepopcode(pb, session);
			}
			
			return ServiceResponse.buildSuccess(null);	
		} catch (ServiceException ex) {
			this.getLogger().error(ex.getMessage(), ex);
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	/**
	 * Resolves each code in the entry to database ids through a chain of lookups, checks that the
	 * promotion code is active for the entry's date range, then inserts one PopCodeSKUBean row.
	 * The first lookup that returns nothing raises a ServiceException naming that field.
	 */
	private void doUpdatepopcode(PopAuthCodeUpParaBean pb, ServiceSession session) {
		FMybatisTemplate storage = null;
		SqlDbSession db = null;
		try {
			storage = this.getStorageOperations(FMybatisTemplate.class);
			db = storage.getSqlDbSession();
			// start and end must each be exactly ten characters; each is turned into a yyyyMMdd
			// string and stored as a long in dstart and dend.
			String pbstart = parseDatetoNumber(pb.getStart());
			String spucode = "";
			String spuid = "";
			String skucode = "";
			String skuid = "";
			String mdcode = "";
			String mdid = "";
			String gzcode = "";
			String gzid = "";
			String zgcode = "";
			String zgid = "";
			String popid = "";
			String popcode = "";
			String ncorp = null;
			PopCodeSKUBean pcsb = new PopCodeSKUBean();
			// Each inserted row gets a fresh unique id.
			pcsb.setCguid(String.valueOf(UniqueID.getUniqueID()));
			pcsb.setDstart(Long.parseLong(pbstart));
			pcsb.setDend(Long.parseLong(parseDatetoNumber(pb.getEnd())));
			// With no mana_unit, ncorp stays null and select_spu1sku receives a null mana_unit.
			if (!StringUtils.isEmpty(pb.getMana_unit())) {
				Map<String, Object> corpmap = new HashMapCase();
				corpmap.put("ent_id", session.getEnt_id());
				corpmap.put("corp", pb.getMana_unit());
				List<Map<String, Object>> lc = db.selectList("event.popauth", "select_corp", corpmap);
				if (lc  == null || lc.size() == 0) {
					throw new ServiceException("10000", "mana_unit not exist");
				}
				Map<String, Object> corpmapOne = lc.get(0);
				ncorp = (String)corpmapOne.get("ntag");
			}
			Map<String, Object> mymap = new HashMapCase();
			mymap.put("ent_id", session.getEnt_id());
			mymap.put("mana_unit", ncorp);
			mymap.put("itemcode", pb.getItemcode());
			List<Map<String, Object>> le = db.selectList("event.popauth", "select_spu1sku", mymap);
			if (le == null || le.size() == 0) {
				throw new ServiceException("10000", "ITEMCODE not exist");
			}
			Map<String, Object> codemap = le.get(0);
			spuid = (String)codemap.get("nrpid");
			spucode = (String)codemap.get("crpcode");
			skuid = (String)codemap.get("nrpsid");
			skucode = pb.getItemcode();
			// ncorp is replaced by the item row's ncorp, but mymap still holds the earlier value,
			// so the market, gz, counter and pop lookups filter on the corp from select_corp (or
			// null). A null ncorp column becomes "null" and fails Long.parseLong.
			ncorp = String.valueOf(codemap.get("ncorp"));
			pcsb.setNcorp(Long.parseLong(ncorp));
			// mymap keeps growing, so each lookup also receives every key added before it: ent_id,
			// mana_unit and itemcode, then market, gz, counter and popcode.
			mymap.put("market", pb.getMarket());
			List<Map<String, Object>> mt = db.selectList("event.popauth", "select_orgid", mymap);
			if (mt == null || mt.size() == 0) {
				throw new ServiceException("10000", "MARKET not exist");
			}
			Map<String, Object> codemap1 = mt.get(0);
			mdid = (String)codemap1.get("noid");
			mdcode = pb.getMarket();
			mymap.put("gz", pb.getGz());
			List<Map<String, Object>> gzs = db.selectList("event.popauth", "select_gzid", mymap);
			if (gzs == null || gzs.size() == 0) {
				throw new ServiceException("10000", "GZ not exist");
			}
			Map<String, Object> codemap2 = gzs.get(0);
			gzid = (String)codemap2.get("ndid");
			gzcode = pb.getGz();
			mymap.put("counter", pb.getCounter());
			List<Map<String, Object>> counters = db.selectList("event.popauth", "select_counter", mymap);
			if (counters == null || counters.size() == 0) {
				throw new ServiceException("10000", "COUNTER not exist");
			}
			Map<String, Object> codemap3 = counters.get(0);
			zgid = (String)codemap3.get("nslid");
			zgcode = pb.getCounter();
			mymap.put("popcode", pb.getPopcode());
			List<Map<String, Object>> pcs = db.selectList("event.popauth", "select_pop", mymap);
			if (pcs == null || pcs.size() == 0) {
				throw new ServiceException("10000", "POPCODE not exist");
			}
			Map<String, Object> codemap4 = pcs.get(0);
			popid = (String)codemap4.get("nrpid");
			popcode = pb.getPopcode();
			
			// The map is rebuilt so the event lookup sees only these keys. itemcode carries the
			// popcode, and mana_unit now carries the item's ncorp.
			mymap.clear();
			mymap.put("ent_id", session.getEnt_id());
			mymap.put("channel", pb.getChannel());
			mymap.put("mana_unit", ncorp);
			mymap.put("market", pb.getMarket());
			mymap.put("itemcode", pb.getPopcode());
			mymap.put("flag", "5");
			mymap.put("begin_date",  pcsb.getDstart());
			mymap.put("end_date",  pcsb.getDend());
			
			le = db.selectList("event.popauth", "select_eventpopinfo", mymap);
			if (le == null || le.size() == 0) {
				throw new ServiceException("10000", "POPCODE or Date is invalid");
			}
			
			// Ids read as strings are parsed to long here; a non-numeric or null id throws rather
			// than inserting a partial row.
			pcsb.setNoid(Long.parseLong(mdid));
			pcsb.setNchl(0L);
			pcsb.setNdid(Long.parseLong(gzid));
			pcsb.setNslid(Long.parseLong(zgid));
			pcsb.setNppopid(Long.parseLong(popid));
			pcsb.setNrpid(Long.parseLong(spuid));
			pcsb.setNrpsid(Long.parseLong(skuid));
			pcsb.setNppopcode(popcode);
			pcsb.setCocode(mdcode);
			pcsb.setCdcode(gzcode);
			pcsb.setCslcode(zgcode);
			pcsb.setCrpcode(spucode);
			pcsb.setCrpscode(skucode);
			pcsb.setNsno(0L);
			pcsb.setNsta(2021L);
			pcsb.setClng("ZH");
			pcsb.setNtzn(8);
			pcsb.setNrid(session.getEnt_id());
			
			// Creation and modification times both take the single value returned by the database
			// timestamp query, so they are equal on insert.
			Map<String, Object> map = (Map<String,Object>)storage.getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");  
			long utctime = Long.parseLong(map.get("utctime").toString());
			pcsb.setTcrd(utctime);
			pcsb.setTmdd(utctime);
			pcsb.setCcrb(session.getUser_name());
			storage.insert(pcsb);
				
			} finally {
				if (db != null) { db.close(); }
				if (storage != null) { storage.destroy(); }
			}
	}
	
    /**
     * Requires exactly ten characters and keeps positions 0-3, 5-6 and 8-9; the separators at 4
     * and 7 are dropped without being checked, so "1234/56/78" becomes "12345678".
     */
    private String parseDatetoNumber(String date) {
    	
    	if (date.length() != 10) {
    		throw new ServiceException("50005", "{0} {1}  is't lenth 10 ",  new Object[] {"parseDatetoNumber", date});
    	}
    	String yyyy = date.substring(0, 4);
    	String mm = date.substring(5, 7);
    	String dd = date.substring(8);
    	return yyyy + mm + dd;
    }
	
	/**
	 * Parses an eight-character yyyyMMdd string, subtracts dayNum days with Calendar and formats
	 * the result in the same pattern. Crossing the first of a month rolls into the previous
	 * month's last day, and a negative dayNum moves the date forward.
	 */
	private String parseDate_1(String date, int dayNum) {
		if (date.length() != 8) {
    		throw new ServiceException("50005", "{0} {1}  is failed ",  new Object[] {"parseDate", date});
    	}
		SimpleDateFormat sdfymd = new SimpleDateFormat("yyyyMMdd");

		Date dt;
		try {
			dt = sdfymd.parse(date);
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);
			cal.add(Calendar.DAY_OF_MONTH, -dayNum);
			dt = cal.getTime();
			SimpleDateFormat sdfymd2 = new SimpleDateFormat("yyyyMMdd");
			return sdfymd2.format(dt);
		} catch (ParseException e) {
			throw new ServiceException("50005", "{0} {1}  is failed ",  new Object[] {"ParseException", date});
		}
	}
	/**
	 * channel, mana_unit and market must be non-empty strings, or a "50004" ServiceException
	 * becomes the failure response. The resulting payment codes are returned as one string under
	 * "paycode".
	 */
	public ServiceResponse checknocashmedia(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			String channel = jsonparam.get("channel") == null ? null : (String)jsonparam.get("channel");
			if (channel == null || "".equals(channel)) {
				// The code, method name and field name travel in the exception and are passed to
				// buildFailure below.
				throw new ServiceException("50004", "checknocashmedia", new Object[] {"channel", "is String"});
			}
			String mana_unit = jsonparam.get("mana_unit") == null ? null : (String)jsonparam.get("mana_unit");
			if (mana_unit == null || "".equals(mana_unit)) {
				throw new ServiceException("50004", "checknocashmedia", new Object[] {"mana_unit", "is String"});
			}
			String market = jsonparam.get("market") == null ? null : (String)jsonparam.get("market");
			if (market == null || "".equals(market)) {
				throw new ServiceException("50004", "checknocashmedia", new Object[] {"market", "is String"});
			}
			String itemcode = jsonparam.get("itemcode") == null ? null : (String)jsonparam.get("itemcode");
			if (market == null || "".equals(market)) {
				throw new ServiceException("50004", "checknocashmedia", new Object[] {"itemcode", "is String"});
			}
			
			ErpPayModelimitBean papb = new ErpPayModelimitBean(mana_unit, market, itemcode);
			papb.setNrid(session.getEnt_id());
			List<String> paycode = doChecknocashmedia(papb, session);
			Map<String,String> out = new HashMap<String,String>();
			if (paycode == null || paycode.size() == 0) {
				out.put("paycode", "");
			}
			else
			{
				// List.toString produces bracketed, comma-and-space-separated text, so codes A and
				// B are returned as "[A, B]", not as a JSON array.
				out.put("paycode", paycode.toString());
			}
		
			return ServiceResponse.buildSuccess(out);	
		} catch (ServiceException ex) {
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	/**
	 * Filters limit records by the session's enterprise id plus the bean's ncorp, crpcode and
	 * crpscode, and collects their cpaycode values in the order the store returns them. No match
	 * gives an empty list, never null.
	 */
	private List<String> doChecknocashmedia(ErpPayModelimitBean papb, ServiceSession session) {
		List<String> mypaycode = new ArrayList<String>();
		FMybatisTemplate storage = null;
		try {
			papb.validateBean();
			storage = this.getStorageOperations(FMybatisTemplate.class);
			Criteria criteria = Criteria.where("nrid").is(session.getEnt_id()).and("ncorp").is(papb.getNcorp()).and("crpcode").is(papb.getCrpcode()).
					and("crpscode").is(papb.getCrpscode());
			Query query = new Query(criteria);
			List<ErpPayModelimitBean> lebs = storage.select(query, ErpPayModelimitBean.class);
			if (lebs != null && lebs.size() != 0) {
				// Duplicate codes are kept, and a record without cpaycode adds a null entry.
				for (ErpPayModelimitBean es : lebs) {
					mypaycode.add(es.getCpaycode());
				}
			}
		}
		finally
		{
			if (storage != null) { storage.destroy(); }
			
		}
		return mypaycode;
	}
}
