/*
 * Converts a pay-promotion bill between the form layout and the stored bill layout. toSave merges
 * the gbgrid and mfgrid rows into one popeventdetail array and stamps fixed header fields. It also
 * wraps the marketing, customer-type, channel and date settings into one-element detail arrays,
 * marked modified or added depending on whether billno is present. toGet reverses this: it splits
 * popeventdetail back into the two grids, lifts the date and customer-type fields to the top
 * level, and collects the first ph_key of each detail array into kv. toSave reads that kv on
 * update to address the existing detail rows, so the form must carry kv from toGet back into
 * toSave.
 */
package com.calnotor.ocm.membership.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.service.PayPromoteService;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * 缴费促进类
 */
@Service
public class PayPromoteServiceImpl extends BasicComponent implements PayPromoteService {

	/**
	 * Changes obj in place and returns that same object.
	 */
	@Override
	public  JSONObject toSave(ServiceSession session, JSONObject obj) throws Exception {
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");

		obj.put("tpid","");//标签组别
		obj.put("poplevel","");//等级
		obj.put("rate","0");//费率
		obj.put("isvipzsz","1");//是否入场
		obj.put("fdresult","4");//营销结果
		obj.put("inputdate",simpleDateFormat.format(new Date()));//录单日期
		// billno is read before anything else changes. Whether it is null decides, for every
		// detail row below, between "modified" with ph_key from kv and "added".
		String billno=obj.getString("billno");//主键单号

		// kv defaults to an empty object, so the kv.get calls below yield null instead of failing
		// when no kv was sent.
		JSONObject  kv=new JSONObject();

		// A request with no "flag" is not a cancel; "D" cancels the bill.
		if("D".equals(obj.get("flag"))){
			// In the cancel branch the bill keeps flag "D", gets cancel stamps and status "C", and
			// kv stays empty.
			obj.put("canceldate",simpleDateFormat.format(new Date()));//取消日期
			obj.put("canceler","admin");//取消人
			obj.put("canceler_name","[admin]系统管理员");//取消人姓名
			obj.put("billstatus","C");//单据状态
		}else if(obj.containsKey("kv") && obj.getJSONObject("kv")!=null){
			// A non-cancel request that carries kv is an edit, so the bill header is flagged "U".
			kv=obj.getJSONObject("kv");
			obj.put("flag","U");
		}

		JSONArray popeventdetail=new JSONArray();
		// Rule for each gbgrid row: with ph_key and flag "D" it is kept as a delete; with ph_key
		// otherwise it becomes "U" if popjoinmodel is "Y", else "D"; without ph_key it is added
		// only when popjoinmodel is "Y", else dropped. Example: an existing row unticked
		// (popjoinmodel "N") is sent as "D".
		if(obj.containsKey("gbgrid")){
			JSONArray gbgrid=obj.getJSONArray("gbgrid");
			for(int i=0;i<gbgrid.size();i++){
				// The row is re-parsed from its JSON text, so the puts below change a copy and not
				// the grid row itself.
				JSONObject item= JSON.parseObject(gbgrid.getJSONObject(i).toString());
				item.put("popsetmodel","1");//设置方式
				item.put("fdmode","0");//营销方式
				if(item.containsKey("ph_key")){
					if(item.containsKey("flag")&& item.get("flag").equals("D")){
						popeventdetail.add(item);
					}else{
						if(item.containsKey("popjoinmodel") && item.get("popjoinmodel").equals("Y")){
							item.put("flag","U");
						}else{
							item.put("flag","D");
						}
						popeventdetail.add(item);
					}
				}else{//ph_key不存在代表新增
					if(item.containsKey("popjoinmodel") && item.get("popjoinmodel").equals("Y")){
						popeventdetail.add(item);
					}
				}
			}
		}
		// mfgrid follows the same rules, but is tagged popsetmodel "2" and sets prcmode instead of
		// fdmode. toGet relies on popsetmodel to split the rows back into the two grids.
		if(obj.containsKey("mfgrid")){
			JSONArray mfgrid=obj.getJSONArray("mfgrid");
			for(int i=0;i<mfgrid.size();i++){
				JSONObject item= JSON.parseObject(mfgrid.getJSONObject(i).toString());
				item.put("popsetmodel","2");//设置方式
				item.put("prcmode","0");//折扣方式
				if(item.containsKey("ph_key")){
					if(item.containsKey("flag")&& item.get("flag").equals("D")){
						popeventdetail.add(item);
					}else{
						if(item.containsKey("popjoinmodel") && item.get("popjoinmodel").equals("Y")){
							item.put("flag","U");
						}else{
							item.put("flag","D");
						}
						popeventdetail.add(item);
					}
				}else{
					if(item.containsKey("popjoinmodel") && item.get("popjoinmodel").equals("Y")){
						popeventdetail.add(item);
					}
				}
			}
		}
		System.out.println(popeventdetail.size());
		// The grids are removed once merged, so only popeventdetail carries these rows onward.
		obj.put("popeventdetail",popeventdetail);
     	obj.remove("mfgrid");//删除mfgrid数据
     	obj.remove("gbgrid");//删除gbgrid数据

		//billmktdetail--单据营销信息（渠道营销）
		JSONArray billmktdetailflag=new JSONArray();
		JSONObject billmktdetail=new JSONObject();
		billmktdetail.put("mktid",obj.get("mktid"));
		billmktdetail.put("mktid_name",obj.get("mktid_name"));
		billmktdetail.put("billmoduleid","7009124");//单据类型
		billmktdetail.put("mktgroup","");//营销组别
		billmktdetail.put("mktgroup_name","");//组别名
		// A non-null billno means an existing bill. Each detail row then points at its stored row
		// through the ph_key that toGet put into kv.
		if(billno!=null){
			billmktdetail.put("flag","U");
			billmktdetail.put("billno",obj.get("billno"));
			billmktdetail.put("ph_key",kv.get("billmktdetail"));
			billmktdetail.put("_state","modified");
		}else{
			billmktdetail.put("_state","added");
		}

		billmktdetailflag.add(billmktdetail);
		obj.put("billmktdetail",billmktdetailflag);

		//popeventcustdet--营销会员信息（人群类型）
		JSONArray popeventcustdetflag=new JSONArray();
		JSONObject popeventcustdet=new JSONObject();
		popeventcustdet.put("custtype",obj.get("custtype"));//人群类型 ID
		popeventcustdet.put("cust_name",obj.get("custtype_name"));//人群类型 NAME
		popeventcustdet.put("billmoduleid","7009124");//单据类型
		if(billno!=null){
			popeventcustdet.put("_state","modified");
			popeventcustdet.put("flag","U");
			popeventcustdet.put("billno",obj.get("billno"));
			popeventcustdet.put("ph_key",kv.get("popeventcustdet"));
		}else{
			popeventcustdet.put("_state","added");
			// New customer-type rows also carry tags "T".
			popeventcustdet.put("tags","T");
			popeventcustdet.put("flag","I");
		}
		popeventcustdetflag.add(popeventcustdet);
		obj.put("popeventcustdet",popeventcustdetflag);

		//billchanneldetail--专柜营销渠道信息（渠道组别）
		JSONArray billchanneldetailflag=new JSONArray();
		JSONObject billchanneldetail=new JSONObject();
		billchanneldetail.put("chid",obj.get("chid"));//渠道
		billchanneldetail.put("chid_name",obj.get("chid_name"));
		billchanneldetail.put("billmoduleid","7009124");//单据类型
		billchanneldetail.put("chgroup","");//渠道组别
		billchanneldetail.put("chgroup_name","");//组别名
		if(billno!=null){
			billchanneldetail.put("_state","modified");
			billchanneldetail.put("flag","U");
			billchanneldetail.put("billno",obj.get("billno"));
			billchanneldetail.put("ph_key",kv.get("billchanneldetail"));
		}else{
			billchanneldetail.put("flag","I");
			billchanneldetail.put("_state","added");
		}
		billchanneldetailflag.add(billchanneldetail);
		obj.put("billchanneldetail",billchanneldetailflag);


		//popeventdatedet--缴费时间
		JSONArray flag=new JSONArray();
		JSONObject popeventdatedet=new JSONObject();
		popeventdatedet.put("billmoduleid","7009124");//单据类型
		if(billno!=null){
			popeventdatedet.put("_state","modified");
			popeventdatedet.put("flag","U");
			popeventdatedet.put("billno",obj.get("billno"));
			popeventdatedet.put("ph_key",kv.get("popeventdatedet"));
		}else{
			popeventdatedet.put("_state","added");
		}
		popeventdatedet.put("popsdate",obj.get("validity_sdate"));//有效期-开始时间
		popeventdatedet.put("popedate",obj.get("validity_edate"));//有效期-结束时间
		// The time window is always the whole day, from 00:00 to 23:59.
		popeventdatedet.put("popstime","00:00");//固定开始时间
		popeventdatedet.put("popetime","23:59");//固定结束时间

		//判断是否使用选中的周：
		if(obj.containsKey("popall") && obj.get("popall").equals("1")){
			popeventdatedet.put("popall","Y");//全部使用
			popeventdatedet.put("date_list","");
			//解析week
			if(obj.containsKey("week")){
				String weeks=obj.getString("week");
				if(weeks!=null && !weeks.equals("")){
					String[] weekArray = weeks.split(",");
					for (String week : weekArray) {
						switch (week) {
							case "1":
								popeventdatedet.put("popmon", "Y");//周一
								break;
							case "2":
								popeventdatedet.put("poptue", "Y");//周二
								break;
							case "3":
								popeventdatedet.put("popwed", "Y");//周三
								break;
							case "4":
								popeventdatedet.put("popthu", "Y");//周四
								break;
							case "5":
								popeventdatedet.put("popfri", "Y");//周五
								break;
							case "6":
								popeventdatedet.put("popsat", "Y");//周六
								break;
							case "7":
								popeventdatedet.put("popsun", "Y");//周日
								break;
							default:
								break;
						}
					}
				}
			}
		}else{
			// Any other popall value, including a missing one, selects explicit dates: "N" with
			// date_list copied as is.
			popeventdatedet.put("popall","N");//使用选中的日期
			popeventdatedet.put("date_list",obj.get("date_list"));
		}

		flag.add(popeventdatedet);
		obj.put("popeventdatedet",flag);
		System.out.println(obj);
		return obj;
	}

	/**
	 * Changes jsonObject in place and returns it. This is the inverse of toSave, and it records
	 * detail ph_keys in kv for the next save.
	 */
	@Override
	public JSONObject toGet(ServiceSession session, JSONObject jsonObject) throws Exception {
		JSONObject kv=new JSONObject();
		//处理popeventdetail
		if(jsonObject.containsKey("popeventdetail")){
			JSONArray jsonArrayDetail = jsonObject.getJSONArray("popeventdetail");
			// An empty popeventdetail is left in place and no grids are created. Rows whose
			// popsetmodel is neither "1" nor "2" are dropped.
			if (jsonArrayDetail.size() > 0) {
				JSONArray gbgrid=new JSONArray();
				JSONArray mfgrid=new JSONArray();
				for (int i = 0; i < jsonArrayDetail.size(); i++) {
					JSONObject row = jsonArrayDetail.getJSONObject(i);
					if(row.get("popsetmodel").equals("1")){
						gbgrid.add(row);
					} else if (row.get("popsetmodel").equals("2")){
						mfgrid.add(row);
					}
				}
				jsonObject.put("gbgrid",gbgrid);
				jsonObject.put("mfgrid",mfgrid);
				jsonObject.remove("popeventdetail");
			}
		}

		//billmktdetail--单据营销信息（渠道营销）
		if(jsonObject.containsKey("billmktdetail")){
			JSONArray jsonArrayDetail = jsonObject.getJSONArray("billmktdetail");
			if (jsonArrayDetail.size() > 0) {
				// The loop stops after the first row, matching toSave, which always writes exactly
				// one row per detail array.
				for (int i = 0; i < jsonArrayDetail.size(); i++) {
					JSONObject row = jsonArrayDetail.getJSONObject(i);
					kv.put("billmktdetail",row.get("ph_key"));
					break;
				}
			}
		}

		//billchanneldetail--专柜营销渠道信息（渠道组别）
		if(jsonObject.containsKey("billchanneldetail")){
			JSONArray jsonArrayDetail = jsonObject.getJSONArray("billchanneldetail");
			if (jsonArrayDetail.size() > 0) {
				for (int i = 0; i < jsonArrayDetail.size(); i++) {
					JSONObject row = jsonArrayDetail.getJSONObject(i);
					kv.put("billchanneldetail",row.get("ph_key"));
					break;
				}
			}
		}

		//popeventcustdet--营销会员信息（人群类型）
		if(jsonObject.containsKey("popeventcustdet")){
			JSONArray jsonArrayDetail = jsonObject.getJSONArray("popeventcustdet");
			if (jsonArrayDetail.size() > 0) {
				for (int i = 0; i < jsonArrayDetail.size(); i++) {
					JSONObject row = jsonArrayDetail.getJSONObject(i);
					// billcust and custtype both get the stored custtype, and cust_name is mapped
					// back to custtype_name, undoing toSave's renaming.
					jsonObject.put("billcust",row.get("custtype"));
					jsonObject.put("custtype",row.get("custtype"));
					jsonObject.put("custtype_name",row.get("cust_name"));
					kv.put("popeventcustdet",row.get("ph_key"));
					break;
				}
			}
		}

		//popeventdatedet--缴费时间
		if(jsonObject.containsKey("popeventdatedet")){
			JSONArray jsonArrayDetail = jsonObject.getJSONArray("popeventdatedet");
			if (jsonArrayDetail.size() > 0) {
				for (int i = 0; i < jsonArrayDetail.size(); i++) {
					JSONObject row = jsonArrayDetail.getJSONObject(i);
					//判断是否使用选中的周：
					if(row.containsKey("popall") && row.get("popall").equals("Y")){
						// Example: popmon and popfri set to "Y" give week "1,5,". The trailing
						// comma is harmless because String.split drops trailing empty strings when
						// toSave parses it.
						String week="";
						jsonObject.put("popall","1");//全部使用
						if(row.containsKey("popmon") && row.get("popmon").equals("Y")){
							week=week+"1,";
						}
						if(row.containsKey("poptue") && row.get("poptue").equals("Y")){
							week=week+"2,";
						}
						if(row.containsKey("popwed") && row.get("popwed").equals("Y")){
							week=week+"3,";
						}
						if(row.containsKey("popthu") && row.get("popthu").equals("Y")){
							week=week+"4,";
						}
						if(row.containsKey("popfri") && row.get("popfri").equals("Y")){
							week=week+"5,";
						}
						if(row.containsKey("popsat") && row.get("popsat").equals("Y")){
							week=week+"6,";
						}
						if(row.containsKey("popsun") && row.get("popsun").equals("Y")){
							week=week+"7,";
						}
						jsonObject.put("week",week);
					}else{
						// Date-list mode comes back as popall "2". toSave treats any value other
						// than "1" as date-list mode, so the round trip holds.
						jsonObject.put("popall","2");
						jsonObject.put("date_list",row.get("date_list"));
					}
					kv.put("popeventdatedet",row.get("ph_key"));
					jsonObject.put("validity_sdate",row.get("popsdate"));//有效期-开始时间
					jsonObject.put("validity_edate",row.get("popedate"));//有效期-结束时间
					break;
				}
			}
		}

		// kv is always set, even when empty, so toSave can read it without a null check on the
		// key.
		jsonObject.put("kv",kv);
		return jsonObject;
	}
}
