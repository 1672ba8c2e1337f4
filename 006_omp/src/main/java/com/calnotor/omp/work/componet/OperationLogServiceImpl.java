/*
 * Records bill changes as rows in the operation-log table. saveOperationLog walks a batch of
 * edited records whose "flag" is I, U or D, and builds log rows from several inputs: the session's
 * enterprise and user, the record itself, the pre-update snapshot, the insert results, and
 * beanJson, which maps field keys to display names. Each record's rows go to
 * importInsertOperationLog, which inserts them through a "GlobalStorageOperation" storage and
 * destroys that storage afterwards. translateJsonKey renames a row's keys to those display names
 * for detail memos. writesingle stamps and inserts one caller-built log row.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.OperationLogBean;
import com.calnotor.omp.work.service.OperationLogService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("ocm.work.operationlog")
public class OperationLogServiceImpl extends BasicComponentService<OperationLogBean> implements OperationLogService {
	
	
	@Override
	public void saveOperationLog(ServiceSession session,Class beanClass,JSONArray jsonarray,JSONObject oldjsonaray,JSONArray result,JSONObject beanJson,String hdname,String detname,String billnofield)throws Exception {
		long starttime = System.currentTimeMillis();
		getLogger().info("insertOperationLog start: "+ starttime);
		// Only validity_sdate and validity_edate are formatted with this pattern, so those dates
		// compare by day and time-of-day differences produce no log row.
		SimpleDateFormat datefmt=new SimpleDateFormat("yyyy-MM-dd");
		String flag="flag";
		Date dt=new Date();
		JSONArray array=new JSONArray();
		for(int i=0;i<jsonarray.size();i++){
			// The one array is reused for every record and inserted once per record, so it must be
			// cleared here or earlier records' rows would be inserted again.
			array.clear();
			JSONObject json=jsonarray.getJSONObject(i);
			if("I".equalsIgnoreCase(json.getString(flag))){
				String phkey="";
				JSONObject newjson=null;
				// result is read by the same index as jsonarray, so the insert results must be in
				// the same order as the input records.
				phkey=result.getJSONObject(i).getString("ph_key");
				if(!"".equals(phkey)){
					JSONObject jsonparam=new JSONObject();
					jsonparam.put("ph_key", phkey);
					String table = AbstractEntityBean.fetchAnnotationTableName(beanClass);
					// The stored record is wrapped under its table name and then read back by
					// hdname, so billno is filled only when hdname equals that table name.
					Object newresponse = doSearchOne(jsonparam, beanClass);
					JSONObject tempjson=new JSONObject();
					tempjson.put(table, newresponse);
					newjson=tempjson.getJSONObject(hdname);
				}
				JSONObject insertjson=new JSONObject();
				insertjson.put("ent_id", session.getEnt_id());
				insertjson.put("ph_key", phkey);
				if(!"".equals(session.getUser_code())){
					insertjson.put("username", "["+session.getUser_code()+"]"+session.getUser_name());
				}
				insertjson.put("updatedate", dt);
				insertjson.put("billstatus", "新增");
				insertjson.put("billmoduleid", json.getString("billmoduleid"));
				if(newjson!=null){
					insertjson.put("billno", newjson.getString(billnofield));
				}
				insertjson.put("memo", "新增加记录(ent_id:"+session.getEnt_id()+",ph_key:"+phkey+")");
				array.add(insertjson);
				importInsertOperationLog(array);
			}else if("U".equalsIgnoreCase(json.getString(flag))){
				JSONObject updatejson=null;
				// The base row is rebuilt for every key before the "flag" key is skipped, so each
				// header change and each detail row starts from fresh fields.
				for(String key:json.keySet()){
					updatejson=new JSONObject();
					updatejson.put("ent_id", session.getEnt_id());
					updatejson.put("ph_key", json.getString("ph_key"));
					if(!"".equals(session.getUser_code())){
						updatejson.put("username", "["+session.getUser_code()+"]"+session.getUser_name());
					}
					updatejson.put("updatedate", dt);
					updatejson.put("billstatus", "修改");
					updatejson.put("billno", json.getString(billnofield));
					updatejson.put("billmoduleid", json.getString("billmoduleid"));
					if("flag".equals(key)){
						continue;
					}
					if(json.get(key) instanceof JSONArray){
						JSONArray newdetary=(JSONArray) json.get(key);
						if(newdetary.size()>0){
							// A detail array is logged only when beanJson has a field-name map
							// under the same key; without one the array is skipped.
							JSONObject detbeanjson=beanJson.getJSONObject(key);
							if(detbeanjson==null){
								continue;
							}
							JSONArray olddetary = (JSONArray) oldjsonaray.get(key);
							for(int j=0;j<newdetary.size();j++){
								JSONObject newdetjson=newdetary.getJSONObject(j);
								// Each detail row gets its own clone, so setting code, billstatus
								// or memo here does not change the shared base row.
								JSONObject detupdatejson=updatejson.clone();
								// For the main detail list, code takes the record's "dtname" value
								// instead of the key name.
								if(key.equals(detname)){
									detupdatejson.put("code", json.getString("dtname"));
								}else{
									detupdatejson.put("code", key);
								}
								// Detail rows with no flag or an empty flag were not touched and
								// produce no log row.
								if(newdetjson.get("flag")==null || StringUtils.isEmpty(newdetjson.getString("flag"))){
									continue;
								}else if("I".equalsIgnoreCase(newdetjson.getString("flag").toString())){
									JSONObject datajson=translateJsonKey(newdetjson,detbeanjson);
									detupdatejson.put("billstatus", "新增");
									detupdatejson.put("memo", datajson.toJSONString());
									array.add(detupdatejson);
								}else if("U".equalsIgnoreCase(newdetjson.getString("flag").toString())){
									// The old row is found by ph_key. A new row whose ph_key
									// appears in no old row produces nothing.
									for(int z=0;z<olddetary.size();z++){
										JSONObject olddetjson = olddetary.getJSONObject(z);
										if(newdetjson.getString("ph_key").equals(olddetjson.getString("ph_key"))){
											Iterator<String> it = newdetjson.keySet().iterator();
									        while(it.hasNext()){
									        	String fieldkey = it.next();
									        	Object fieldname = detbeanjson.get(fieldkey);
									        	// Only fields listed in the detail map are compared,
									        	// and ph_timestamp is skipped because it changes on
									        	// every save.
									        	if(fieldname==null || fieldkey.equals("ph_timestamp")){
									        		continue;
									        	}
									        	String newvalue=newdetjson.getString(fieldkey);
									        	String oldvalue=olddetjson.getString(fieldkey);
									        	// Null and non-null count as different and two nulls
									        	// as equal. For example, old "5" and new "6" produce
									        	// one row with memo "<display name>: 旧值(5),新值(6)".
									        	if(newvalue==null ? oldvalue!=null : !newvalue.equals(oldvalue)){
													 JSONObject tempJson=detupdatejson.clone();
													 tempJson.put("oldvalue", oldvalue);
													 tempJson.put("newvalue", newvalue);
													 tempJson.put("memo", fieldname+": 旧值("+oldvalue+"),新值("+newvalue+")");
												     array.add(tempJson);
												 }
									        }
										}
								    }
								}else if("D".equalsIgnoreCase(newdetjson.getString("flag").toString())){
									JSONObject datajson=translateJsonKey(newdetjson,detbeanjson);
									detupdatejson.put("billstatus", "删除");
									detupdatejson.put("memo", datajson.toJSONString());
									array.add(detupdatejson);
								}
							}
						}
					}else{
						// Header fields absent from beanJson are not compared. A null on either
						// side counts as "", so null against "" logs nothing.
						if(beanJson.containsKey(key)){
							String newvalue="";String oldvalue="";
							if("validity_sdate".equals(key) || "validity_edate".equals(key)){
								newvalue=json.get(key)==null?"":datefmt.format(json.get(key));
								oldvalue=oldjsonaray.get(key)==null?"":datefmt.format(oldjsonaray.get(key));
							}else{
								newvalue=json.get(key)==null?"":json.get(key).toString();
								oldvalue=oldjsonaray.get(key)==null?"":oldjsonaray.get(key).toString();
							}
							if(!newvalue.equals(oldvalue)){
								updatejson.put("code", key);
								updatejson.put("oldvalue", oldvalue);
								updatejson.put("newvalue", newvalue);
								updatejson.put("memo", beanJson.get(key)+": 旧值("+oldvalue+"),新值("+newvalue+")");
								array.add(updatejson);
							}
							
						}
					}
				}
				// All header and detail changes for this record go in one insert call. An empty
				// array is ignored by importInsertOperationLog.
				importInsertOperationLog(array);
			}else if("D".equalsIgnoreCase(json.getString(flag))){
				// Deletes log one row with no field detail.
				JSONObject deletejson=new JSONObject();
				deletejson.put("ent_id", session.getEnt_id());
				deletejson.put("ph_key", json.getString("ph_key"));
				if(!"".equals(session.getUser_code())){
					deletejson.put("username", "["+session.getUser_code()+"]"+session.getUser_name());
				}
				deletejson.put("username", session.getUser_name());
				deletejson.put("billno", json.getString(billnofield));
				deletejson.put("billmoduleid", json.getString("billmoduleid"));
				deletejson.put("updatedate", dt);
				deletejson.put("billstatus", "删除");
				array.add(deletejson);
				importInsertOperationLog(array);
			}
		}
		long endtime = System.currentTimeMillis() - starttime; 
		getLogger().info("insertOperationLog end  : "+starttime+" elapsed: "+endtime+" ms");
	}
	
	
	@Override
	@Transactional(propagation=org.springframework.transaction.annotation.Propagation.REQUIRED)
	public void importInsertOperationLog(JSONArray array) throws Exception {
		// A null or empty batch returns before any storage is opened.
		if(array == null || array.size() <= 0){
			return;
		}
		
		FStorageOperations storage = null;
	
		try{		
			storage = getStorageOperations("GlobalStorageOperation");
							
			// The table name comes from the OperationLogBean annotation, so every batch goes to
			// the same table.
			storage.insert(array,AbstractEntityBean.fetchAnnotationTableName(OperationLogBean.class));					
		}finally{				
			// The storage is destroyed in finally, so it is released even when the insert throws.
			if(storage != null){
				storage.destroy();
				storage = null;
			}					
        }	
	}


	@Override
	public JSONObject translateJsonKey(JSONObject json,JSONObject beanJson) {
		// Keys with no entry in beanJson are left out. Values are copied as strings under their
		// display names, for example {"qty":3} with {"qty":"Quantity"} gives {"Quantity":"3"}.
		JSONObject returnJson=new JSONObject();
		Iterator<String> jsonkeyit = json.keySet().iterator();
		while(jsonkeyit.hasNext()){
			String key=jsonkeyit.next();
			Object cname=beanJson.get(key);
			if(cname==null){
				continue;
			}
			returnJson.put(cname.toString(), json.getString(key));
		}
		return returnJson;
	}

	/**
	 * Overwrites any ph_key, ent_id, username or updatedate in the caller's object, then inserts
	 * it into operation_log.
	 */
	public void writesingle(ServiceSession session,JSONObject json) throws Exception {
		FStorageOperations storage = null;
		try{
			storage = getStorageOperations("GlobalStorageOperation");
			json.put("ph_key",UniqueID.getUniqueID());
			json.put("ent_id",session.getEnt_id());
			json.put("username",session.getUser_code());
			json.put("updatedate",new Date());
			storage.insert(json,"operation_log");
		}finally{
			if(storage != null){
				storage.destroy();
				storage = null;
			}
		}
	};

}
