/*
 * Imports promotion rows keyed by supplier from uploaded Excel files. importexcel merges all files
 * into one JSON array and drops rows that lack supid or mfid_name. It also drops rows that repeat
 * an earlier supid and mfid_name pair. It then fills in the supplier code and name from vendor
 * master data. With a bill number, the rows become bill detail lines inserted through the event
 * service; without one, they are returned under the output key with a timing summary.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.work.entity.topic.GrossRestoreHeadBean;
import com.calnotor.omp.work.service.GrossRestoreService;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 促销厂商
 *
 **/
@Component("omp.work.eventsup")
public class PopEventSupServiceImpl extends BillCommonServiceImpl<GrossRestoreHeadBean> implements GrossRestoreService {

   
    /**
     * param is optional JSON. outkey defaults to exceldata and maxrow to -1, and a non-empty
     * billno turns on the insert step.
     */
    public Object importexcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {
        long starttime = System.currentTimeMillis();
        getLogger().info("import start: " + starttime);
        String billno = null;
        String outkey = "exceldata";
        String fields = null;
        long maxrow = -1;
        
        if (!StringUtils.isEmpty(param)) {
            JSONObject json = JSON.parseObject(param);
            if (!StringUtils.isEmpty(json.get("outkey"))) outkey = json.getString("outkey");
            if (!StringUtils.isEmpty(json.get("fields"))) fields = json.getString("fields");
            if (!StringUtils.isEmpty(json.get("maxrow"))) maxrow = Long.parseLong(json.get("maxrow").toString());
            if (!StringUtils.isEmpty(json.get("billno"))) billno = json.getString("billno");
        }

        JSONArray array = null;

        for (FileImportObject fio : list) {
            JSONArray ary = null;
            if (fio.getFilename().toLowerCase().endsWith(".xlsx")) ary = ExcelUtils.XLSXtoJSONArray(fio.getStream(), fields, maxrow);
            else ary = ExcelUtils.XLStoJSONArray(fio.getStream(), fields, maxrow);
            if (array != null) array.addAll(ary);
            else array = ary;
        }
        long xlstime = System.currentTimeMillis() - starttime;
        getLogger().info("import end  : " + starttime + " excel: " + xlstime + " ms");
		
        if (array != null && array.size() > 0) {  
      
            // Each removal steps i back, so the row that moves into slot i is checked next.
            for (int i = 0; i < array.size(); i++) {
       
                JSONObject json = array.getJSONObject(i);
                Object obj = json.get("supid");
                Object mktobj = json.get("mfid_name");
                Object prcmode = json.get("prcmode");
                if (StringUtils.isEmpty(obj)) {
                    array.remove(i);                                                                                                                                               
                    i--;
                }
                else if (!StringUtils.isEmpty(mktobj)) {
	                // A numeric supplier cell read as Double becomes a whole-number string, so
	                // 1002.0 becomes "1002". This happens before the duplicate check, so it can
	                // match text cells holding the same code.
	                if (obj instanceof Double) {
	                	double val = (double) obj;
	                	json.put("supid", String.valueOf((long)val));
	                }
	                if (prcmode instanceof Double) {
	                	double val = (double) prcmode;
	                	json.put("prcmode", String.valueOf((int)val));
	                }

                    // Empty values are replaced by explicit nulls.
                    for (String s : json.keySet()) {
                        if (StringUtils.isEmpty(json.get(s))) {
                            json.put(s, null);
                        }
                    }

                    boolean exist = false;
                    // Earlier rows have already passed the filters, so only the first row of each
                    // supid and mfid_name pair is kept.
                    for (int j = 0; j < i; j++) {
                        JSONObject jsn = array.getJSONObject(j);
                        
                        if (json.getString("supid").equals(jsn.getString("supid")) &&
                        	json.getString("mfid_name").equals(jsn.getString("mfid_name"))) {
                            exist = true;
                            break;
                        }
                    }
                    
                    if (exist) {
                        array.remove(i);                                                                                                                                               
                        i--;
                    }
                } else {
                    // Rows that have a supplier but no mfid_name are dropped.
                    array.remove(i);                                                                                                                                               
                    i--;
                }
            }
            
            String flds = "code,name";
            // Vendors are looked up in master data by the supid values of the remaining rows.
            JSONArray itemarray = MasterDataServiceImpl.getInstance().batchQueryVendor(session, array, "supid", "code", flds);
            if (itemarray != null) {
                for (int i = 0; i < itemarray.size(); i++) {
                	JSONObject itemjson = itemarray.getJSONObject(i);
                	
                    for (int j = 0; j < array.size(); j++) {
                        JSONObject json = array.getJSONObject(j);
                        // Codes are compared ignoring case. A match replaces supid with the
                        // master-data spelling and adds supid_name. Rows with no match keep their
                        // supid and get no name.
                        if (itemjson.getString("code").equalsIgnoreCase(json.getString("supid"))) {                  
                        	json.put("supid", itemjson.get("code"));
                        	json.put("supid_name", itemjson.get("name"));
                        }
                    }
                }
            }
            
            if (!StringUtils.isEmpty(billno)) {
                // Keys for all rows are drawn at once, and all rows share one timestamp. rowno
                // counts from 1 in the filtered order, and popsetmodel here is 3.
                List<Long> ids = UniqueID.getUniqueIDArray(array.size());
                Date dt = new Date();
                for (int i = 0; i < array.size(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    json.put("ent_id", session.getEnt_id());
                    json.put("ph_timestamp", dt);
                    json.put("ph_key", ids.get(i));
                    json.put("billno", billno);
                    json.put("rowno", i + 1);
                    json.put("popsetmodel", "3");
                    json.put("popjoinmodel", "Y");
                    // A missing pricing mode defaults to "1", and the flag field is dropped before
                    // the insert.
                    if (StringUtils.isEmpty(json.get("prcmode"))) json.put("prcmode", "1");
                    json.remove("flag");
                }
                PopEventServiceImpl service=SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
                service.importInsertDetail(array);
            }
        }
        
        long endtime = System.currentTimeMillis() - starttime;
        getLogger().info("import end  : " + starttime + " elapsed: " + endtime + " ms");
        
        StringBuffer sb = new StringBuffer();
        // Master-data time is total time minus Excel time, both shown in seconds to three
        // decimals. With 1800 ms total and 600 ms in Excel, it shows 1.2 s and 1.8 s.
        sb.append("主档查询耗时: " + PrecisionUtils.doubleConvert((double)(endtime - xlstime) / 1000d, 3) + " s  ");
        sb.append("总耗时: " + PrecisionUtils.doubleConvert((double)endtime / 1000d, 3) + " s");

        JSONObject json = new JSONObject();
        
        // reload carries the bill number only when rows were inserted. Otherwise the row array
        // goes under outkey.
        if (!StringUtils.isEmpty(billno) && array != null && array.size() > 0) json.put("reload", billno);
        else json.put(outkey, array);
        json.put("elapsed", sb.toString());
        return json;
    }

}
