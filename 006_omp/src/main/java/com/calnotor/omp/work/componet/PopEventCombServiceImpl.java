/*
 * Imports promotion rows, keyed by brand, category and mfid_name, from uploaded Excel files.
 * importexcel reads every file into one JSON array. It drops rows missing any of the three fields,
 * and rows that repeat an earlier row's combination. It then replaces the brand and category texts
 * with the master-data code and name when both are found. With a bill number, the rows become bill
 * detail lines inserted through the event service; without one, the cleaned rows are returned
 * under the output key, in both cases with a timing summary.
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

@Component("omp.work.eventcomb")
public class PopEventCombServiceImpl extends BillCommonServiceImpl<GrossRestoreHeadBean> implements GrossRestoreService {
    
    /**
     * param is an optional JSON string. outkey names the result entry and defaults to exceldata.
     * fields and maxrow go to the Excel reader, with maxrow -1 when absent. A non-empty billno
     * turns on the insert step.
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
            // Files ending in .xlsx use the XLSX reader and all others the XLS reader. All rows
            // are appended into one array in file order.
            if (fio.getFilename().toLowerCase().endsWith(".xlsx")) ary = ExcelUtils.XLSXtoJSONArray(fio.getStream(), fields, maxrow);
            else ary = ExcelUtils.XLStoJSONArray(fio.getStream(), fields, maxrow);
            if (array != null) array.addAll(ary);
            else array = ary;
        }
        long xlstime = System.currentTimeMillis() - starttime;
        getLogger().info("import end  : " + starttime + " excel: " + xlstime + " ms");
		
        // Rows are removed in place, and each removal steps i back so the row shifted into
        // position i is checked next.
        if (array != null && array.size() > 0) {            
            for (int i = 0; i < array.size(); i++) {
       
                JSONObject json = array.getJSONObject(i);
                Object obj = json.get("catcode_name");
                Object mktobj = json.get("mfid_name");
                Object ppobj = json.get("ppcode_name");
                Object prcmode = json.get("prcmode");
                if (StringUtils.isEmpty(obj)) {
                    array.remove(i);                                                                                                                                               
                    i--;
                }
                else if (StringUtils.isEmpty(mktobj))
                {
                    array.remove(i);                                                                                                                                               
                    i--;                
                }
                else if (!StringUtils.isEmpty(ppobj)) {

	                // A numeric cell arrives as Double, so prcmode 2.0 is stored as the string
	                // "2"; the cast drops any fraction rather than rounding.
	                if (prcmode instanceof Double) {
	                	double val = (double) prcmode;
	                	json.put("prcmode", String.valueOf((int)val));
	                }

                    // Blank values become explicit nulls, so the insert sees null instead of an
                    // empty string.
                    for (String s : json.keySet()) {
                        if (StringUtils.isEmpty(json.get(s))) {
                            json.put(s, null);
                        }
                    }

                    boolean exist = false;
                    // Rows before i have already passed the filters, so comparing against them
                    // keeps the first row of each brand, category and mfid_name combination and
                    // drops later repeats.
                    for (int j = 0; j < i; j++) {
                        JSONObject jsn = array.getJSONObject(j);
                        
                        if (json.getString("ppcode_name").equals(jsn.getString("ppcode_name")) &&
                        	json.getString("catcode_name").equals(jsn.getString("catcode_name")) &&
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
                    array.remove(i);                                                                                                                                               
                    i--;
                }
                
            }
            
            String flds = "code,name";
            // The brand lookup uses the ppcode_name values of the filtered rows. A null result
            // skips the renaming step.
            JSONArray itemarray = MasterDataServiceImpl.getInstance().batchQueryPp(session, array, "ppcode_name", "code", flds);
            if (itemarray != null) {
                //更新品牌和品类名称
                for (int j = 0; j < array.size(); j++) {
                    JSONObject json = array.getJSONObject(j);
                	String catname = json.getString("catcode_name");
            		// Codes come from the "[code]name" text. For example, "[A01]Drinks" splits at
            		// "]" into "[A01", and dropping the first character leaves A01, which is then
            		// trimmed.
            		String catstr[]=catname.split("]");
            		String catcode=catstr[0].substring(1, catstr[0].length()).trim();
                	String ppname = json.getString("ppcode_name");
            		String ppstr[]=ppname.split("]");
            		String ppcode=ppstr[0].substring(1, ppstr[0].length()).trim();
                    // batchQueryPp lists a group's brands before its categories, so the row's brand is
                    // looked up from the front of the list and its category from the back.
                    JSONObject ppitemjson = null, catitemjson = null;
                    // Each pass checks one entry from the front and its mirror from the back, and
                    // only the first match on each side is kept.
                    for (int i = 0; i < itemarray.size(); i++) {
                        JSONObject item = itemarray.getJSONObject(i), back = itemarray.getJSONObject(itemarray.size() - 1 - i);
                        if (ppitemjson == null && ppcode.equalsIgnoreCase(item.getString("code"))) ppitemjson = item;
                        if (catitemjson == null && catcode.equalsIgnoreCase(back.getString("code"))) catitemjson = back;
                    }
                    //品类编码和品牌编码都匹配时，改为"[编码]名称"的格式
                    // Codes are compared ignoring case. Matching rows are rewritten in the
                    // "[code]name" form using master-data values.
                    if (ppitemjson != null && catitemjson != null) {
                       String catcode_name = "[" + catitemjson.get("code") + "]" + catitemjson.get("name");
                       json.put("catcode_name", catcode_name);
                       String ppcode_name = "[" + ppitemjson.get("code") + "]" + ppitemjson.get("name");
                       json.put("ppcode_name", ppcode_name);
                    }
                }
            }
            
            if (!StringUtils.isEmpty(billno)) {
                // One key per remaining row is drawn up front, and all rows share one timestamp.
                // rowno counts from 1 in the filtered order.
                List<Long> ids = UniqueID.getUniqueIDArray(array.size());
                Date dt = new Date();
                for (int i = 0; i < array.size(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    json.put("ent_id", session.getEnt_id());
                    json.put("ph_timestamp", dt);
                    json.put("ph_key", ids.get(i));
                    json.put("billno", billno);
                    json.put("rowno", i + 1);
                    json.put("popsetmodel", "2");
                    json.put("popjoinmodel", "Y");
                    // Rows without a pricing mode default to "1", and the flag field is removed
                    // before the insert.
                    if (StringUtils.isEmpty(json.get("prcmode"))) json.put("prcmode", "1");
                    json.remove("flag");
                }
                // The event service bean is taken from the Spring context and writes the detail
                // rows.
                PopEventServiceImpl service=SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
                service.importInsertDetail(array);
            }
        }
        long endtime = System.currentTimeMillis() - starttime;
        getLogger().info("import end  : " + starttime + " elapsed: " + endtime + " ms");
        
        StringBuffer sb = new StringBuffer();
        // Master-data time is total time minus Excel time. With 2500 ms total and 1000 ms spent in
        // Excel, it reports 1.5 s and 2.5 s.
        sb.append("主档查询耗时: " + PrecisionUtils.doubleConvert((double)(endtime - xlstime) / 1000d, 3) + " s  ");
        sb.append("总耗时: " + PrecisionUtils.doubleConvert((double)endtime / 1000d, 3) + " s");
        
        JSONObject json = new JSONObject();
        // reload carries the bill number only when rows were inserted. Otherwise the rows, which
        // may be null or empty, go under outkey.
        if (!StringUtils.isEmpty(billno) && array != null && array.size() > 0) json.put("reload", billno);
        else json.put(outkey, array);
        json.put("elapsed", sb.toString());
        return json;
    }
}
