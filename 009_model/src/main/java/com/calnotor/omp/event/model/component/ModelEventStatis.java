/*
 * Compares event-model table counts reported by front nodes with counts worked out centrally, and
 * also reports this node's own counts upward. Every report path goes through doGet, which picks
 * the serial doGetStatis or the batched doGetStatisBatch. Both read three kinds of status rows
 * (model tables, event versions, unsent orders) and add "cnt" and "match" to each row. get turns
 * the result into text tables, getstatis returns it as JSON, and compare regroups it per front.
 * The batched path shares one static 20-thread pool: it first resolves event id lists per market,
 * then submits one count query per row, then waits on every future. send, sendCore, sendbymkt and
 * sendbyslice push version data or update event timestamps.
 */
package com.calnotor.omp.event.model.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.annotation.AutoCache;
import com.calnotor.ocp.common.annotation.CheckRepeatAnnotation;
import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.slice.filter.SliceBase;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.HttpUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.model.intf.CallbackStatis;
import com.xxl.job.core.log.XxlJobLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang3.time.DateUtils;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 前置事件服务状态统计信息
 */
@Component("calnotor.omp.event.popmodel.statis")
public class ModelEventStatis extends PopModelSliceBase 
{	
	/**
	 * One static pool of 20 threads shared by every caller of preProcessEventList and addToTask.
	 * Each request waits on its own futures before returning, so at most 20 queries run at once
	 * and the rest queue.
	 */
	protected static ExecutorService executor = 
			Executors.newFixedThreadPool(20);
	/**
	 * Default for "sendUrl" in sendCore. A value not starting with "http" is treated as a service
	 * name and resolved through queryServiceURI.
	 */
	final String parentsvr = "omp.coupongain.chkexchange";
	
	/**
	 * Looks up the container-registered bean by its component name, so annotated methods such as
	 * queryModelStatis are called on that bean and not directly on this.
	 */
	public static ModelEventStatis getInstance() 
	{
		return SpringBeanFactory.getBean("calnotor.omp.event.popmodel.statis", 
        		ModelEventStatis.class);
	}
	
	/**
	 * Despite the parameter name, this tests the maps' values, not their keys. It returns true as
	 * soon as one map holds the string as a value, and false for an empty list.
	 */
	private boolean containsMapValue(List<Map<String,Object>> list,String key)
	{
		for(Map<String,Object> temp : list)
		{
			if(temp.containsValue(key))return true;
		}
		return false;
	}
	/**
	 * The comparison rule depends on the prefix of sys. For "today…", "event…" and "m$…" rows, it
	 * compares the trimmed ver and cnt case-insensitively: sys "m$events", ver " 120 ", cnt "120"
	 * gives "Y". For "nosend…" rows, it gives "Y" only when ver is exactly "0", so ver "3" gives
	 * "N". Any other prefix gives "", which means no verdict. Callers pass "" defaults from
	 * MapUtils, so the trim calls see strings.
	 */
	private String isMatch(String sys, String ver, String cnt)
    {
    	if (sys.startsWith("today") || sys.startsWith("event")) {
    		return (ver.trim().equalsIgnoreCase(cnt.trim())?"Y":"N");
    	}
    	if (sys.startsWith("m$")) {
    		return (ver.trim().equalsIgnoreCase(cnt.trim())?"Y":"N");
    	}
    	if (sys.startsWith("nosend")) {
    		return (ver.equals("0")?"Y":"N");
    	}
    	return "";
    }
	/**
	 * Centres the verdict in the 5-character Match column, giving "  Y  " or "  N  ". An empty
	 * verdict becomes five spaces, so the column stays aligned.
	 */
	private String isMatchFormat(String sys, String ver, String cnt)
    {
    	String result = isMatch(sys, ver, cnt);
    	if(!StringUtils.isEmpty(result)) {
    		return "  " + result + "  ";	
    	}else {
    		return "     ";
    	}    	
    }
	/**
	 * Resolves the "omp.event.version" service and returns the body of a GET to it as the central
	 * event version. It returns "" when the service is not configured. The value becomes the IDC
	 * column for version rows and the "event" barcode sent by sendCore.
	 */
	private String getEventVersion() throws Exception
	{
		String serviceURI = RestClientUtils.getRestUtils().queryServiceURI("omp.event.version");
        if(StringUtils.isEmpty(serviceURI)) return "";
        return HttpUtils.getRequest(serviceURI);
	}
	
	/**
	 * Wraps the value in single quotes and doubles any embedded quote, so O'Neil becomes
	 * 'O''Neil'. The results are joined into IN-list strings that are passed to the SQL statements
	 * as parameters. A null value would throw.
	 */
	private static String quoteLiteral(String value) {
		return "'".concat(value.replace("'", "''")).concat("'");
	}
	
	/**
	 * Each column adds width+2 dashes and a "+" (lpad of "+" to width+3), which is exactly the
	 * length of a row cell " | " plus the padded text. For width 12 that is 14 dashes then "+".
	 * The leading " +" lines up with the row's leading " |".
	 */
	private String BreakLine(int[] colWidth) {
    	String line = " +";
    	for (int width : colWidth) {
    		line = line.concat(DataUtils.lpad("+", width + 3, '-'));
    	}
    	return line.concat("\r\n");
    }
	
	/**
	 * Turns a "market-node" status key into a quoted IN-list. In non-slice mode, "1001-n2" gives
	 * "'1001'", and a value with no "-" at index above 0 is quoted whole. In slice-read mode, the
	 * text after the first "-" is the slice, and all its org codes are returned as "'a','b'". When
	 * the slice has no orgs, it returns "''", so the query still has a syntactically valid list.
	 */
	private String splitMarket(long ent_id , String marketAndNode){

		//如果支持切片，则查询该node下所有门店号
		if(isReadSlice()) {
			// indexOf gives -1 when there is no "-", so substring(0) uses the whole value as the
			// slice id.
			String slice = marketAndNode.substring(marketAndNode.indexOf("-")+1, marketAndNode.length());

			List<String> list_org = getOrgCodesBySlice(ent_id, slice);
			if (list_org != null && list_org.size() > 0)
			{
				StringJoiner joiner = new StringJoiner(",");
				for (String org : list_org) {
					joiner.add(quoteLiteral(org));
				}
				//返回该切片下所有门店
				return joiner.toString();
			}
			//无market的情况
			return "''";
		}else{
			if(marketAndNode.indexOf("-") > 0){
				return quoteLiteral(marketAndNode.substring(0,marketAndNode.indexOf("-")));
			}else{
				return quoteLiteral(marketAndNode);
			}
		}
	}
    
    /**
     * Runs a single-row MyBatis select on the given storage. Callers read only its "cnt" entry.
     * MyBatis selectOne fails if the statement returns more than one row.
     */
    @AutoCache(Service = "OMP", KeyArgIndex = 99, KeyName = "1,2",TimeOut=1800)
	public Map<String, Object> queryModelStatis(FMybatisTemplate storage, String statement,
			Map<String, Object> para) {
		 return (Map<String, Object>) storage.getSqlSessionTemplate().selectOne(statement,para);
	}
    
    /**
     * Same query, but it fetches the storage itself, because it is invoked from TaskThread on pool
     * threads that receive only a statement name and a parameter map.
     */
    @AutoCache(Service = "OMP", KeyArgIndex = 99, KeyName = "0,1",TimeOut=300)
	public Map<String, Object> queryModelStatisBatch(String statement,
			Map<String, Object> para) {
		 return (Map<String, Object>) 
				 getStorageOperations(FMybatisTemplate.class)
					 	.getSqlSessionTemplate().selectOne(statement,para);
	}
    
    /**
     * Overload used when the parameter is a whole SQL string run through "mybatis.sql.select".
     */
    @AutoCache(Service = "OMP", KeyArgIndex = 99, KeyName = "1,2",TimeOut=1800)
	public Map<String, Object> queryModelStatis(FMybatisTemplate storage, String statement,
			String para) {
		 return (Map<String, Object>) storage.getSqlSessionTemplate().selectOne(statement,para);
	}
    
    /**
     * 查看前置和中心模型数据对比情况
     */
    @CheckRepeatAnnotation(KeyArgIndex = 1)
    public String get(ServiceSession session, JSONObject jsonparam) throws Exception
	{
    	// Column widths in the order Market, Key, Value, UpdateDate, IDC, Match. The last one must
    	// stay 5 to fit isMatchFormat's output.
    	int[] colWidth = {12, 24, 32, 24, 12, 5};
        long start = System.currentTimeMillis();
        SimpleDateFormat dateful = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer sb = new StringBuffer();
        sb.append("\r\n");
        // Drops any caller-supplied marketlist, so the report is filtered only by market and
        // front_name. Only compare builds a marketlist, from quoted front ids.
        jsonparam.remove("marketlist");
        JSONObject data = doGet(session, jsonparam);
    	// Counts market groups from the model section only. Version and unsent rows do not add to
    	// it.
    	int marketCnt = 0;
        //方案对比
        if(data.containsKey("model")){
        	// Here "model" is a map from the raw market key to its rows. Each market's block is
        	// closed by its own separator line.
        	Map<String, JSONArray> dbstatus = (Map<String, JSONArray>)data.get("model");
        	if (dbstatus != null && dbstatus.size() > 0) {
        		sb.append(" 前置和IDC模型对比情况(昨日+今日)：\r\n");
	            // 标题行
	            sb.append(BreakLine(colWidth));
	            sb.append(" | ").append(DataUtils.rpad("Market", colWidth[0], ' '));
	            sb.append(" | ").append(DataUtils.rpad("Key", colWidth[1], ' '));
	            sb.append(" | ").append(DataUtils.rpad("Value", colWidth[2], ' '));
	            sb.append(" | ").append(DataUtils.rpad("UpdateDate", colWidth[3], ' '));
	            sb.append(" | ").append(DataUtils.rpad("IDC", colWidth[4], ' '));	
	            sb.append(" | ").append(DataUtils.rpad("Match", colWidth[5], ' '));	            
	            sb.append(" | ").append("\r\n");
	            sb.append(BreakLine(colWidth));
	            for(Map.Entry<String, JSONArray> entry : dbstatus.entrySet()) {
	            	String market = entry.getKey();
	            	JSONArray value = entry.getValue();
	                for (int i = 0; i < value.size(); i++) {
	                	Map<String, Object> row =  (Map<String, Object>)value.get(i);
	                	sb.append(" | ").append(DataUtils.rpad(MapUtils.getString(row, "market", ""), colWidth[0], ' '));
	                    sb.append(" | ").append(DataUtils.rpad(MapUtils.getString(row, "sys", ""), colWidth[1], ' '));
	                    sb.append(" | ").append(DataUtils.lpad(MapUtils.getString(row, "ver", ""), colWidth[2], ' '));
	                    sb.append(" | ").append(DataUtils.rpad(MapUtils.getString(row, "senddate", ""), colWidth[3], ' '));
	                    sb.append(" | ").append(DataUtils.lpad(MapUtils.getString(row, "cnt", ""), colWidth[4], ' '));
	                    sb.append(" | ").append(isMatchFormat(MapUtils.getString(row, "sys", ""), MapUtils.getString(row, "ver", ""), 
	                    			MapUtils.getString(row, "cnt", "")));
	                    sb.append(" | ").append("\r\n");
	                }
	                sb.append(BreakLine(colWidth));
	            }
	        }
        	// Reached only when doGet stored "model", which it does only for a non-empty map, so
        	// dbstatus is not null here.
        	marketCnt = dbstatus.size();
        }
        if(data.containsKey("version")){
        	List<Map<String, Object>> dbstatus = (List<Map<String, Object>>)data.get("version");
        	if (dbstatus != null && dbstatus.size() > 0) {
        		// Every version row carries the same central version in "cnt", so the first row's
        		// value is shown once in the heading.
        		sb.append(" 前置机服务版本(IDC: " +  MapUtils.getString(dbstatus.get(0), "cnt", "") + " )：\r\n");            
	            // 标题行
	            sb.append(BreakLine(colWidth));
	            sb.append(" | ").append(DataUtils.rpad("Market", colWidth[0], ' '));
	            sb.append(" | ").append(DataUtils.rpad("Key", colWidth[1], ' '));
	            sb.append(" | ").append(DataUtils.rpad("Value", colWidth[2], ' '));
	            sb.append(" | ").append(DataUtils.rpad("UpdateDate", colWidth[3], ' '));
	            sb.append(" | ").append(DataUtils.rpad("IDC", colWidth[4], ' '));	
	            sb.append(" | ").append(DataUtils.rpad("Match", colWidth[5], ' '));	
	            sb.append(" | ").append("\r\n");
	            sb.append(BreakLine(colWidth));	            
	            for(Map<String, Object> row : dbstatus) {
	            	sb.append(" | ").append(DataUtils.rpad(MapUtils.getString(row, "market", ""), colWidth[0], ' '));
                    sb.append(" | ").append(DataUtils.rpad(MapUtils.getString(row, "sys", ""), colWidth[1], ' '));
                    sb.append(" | ").append(DataUtils.lpad(MapUtils.getString(row, "ver", ""), colWidth[2], ' '));
                    sb.append(" | ").append(DataUtils.rpad(MapUtils.getString(row, "senddate", ""), colWidth[3], ' '));
                    // The IDC cell is left blank for version rows because the central version is
                    // already in the section heading.
                    sb.append(" | ").append(DataUtils.lpad(" ", colWidth[4], ' '));
                    sb.append(" | ").append(isMatchFormat(MapUtils.getString(row, "sys", ""), MapUtils.getString(row, "ver", ""), 
                    		MapUtils.getString(row, "cnt", "")));
                    sb.append(" | ").append("\r\n");
	            }
	            sb.append(BreakLine(colWidth));
        	}
        }
        if(data.containsKey("nosend")){
        	List<Map<String, Object>> dbstatus = (List<Map<String, Object>>)data.get("nosend");
        	if (dbstatus != null && dbstatus.size() > 0) {
        		sb.append(" 未发送订单：\r\n");            	
	        	// 标题行
	            sb.append(BreakLine(colWidth));
	            sb.append(" | ").append(DataUtils.rpad("Market", colWidth[0], ' '));
	            sb.append(" | ").append(DataUtils.rpad("Key", colWidth[1], ' '));
	            sb.append(" | ").append(DataUtils.rpad("Value", colWidth[2], ' '));
	            sb.append(" | ").append(DataUtils.rpad("UpdateDate", colWidth[3], ' '));
	            sb.append(" | ").append(DataUtils.rpad("IDC", colWidth[4], ' '));	
	            sb.append(" | ").append(DataUtils.rpad("Match", colWidth[5], ' '));	
	            sb.append(" | ").append("\r\n");
	            sb.append(BreakLine(colWidth));
	            for(Map<String, Object> row : dbstatus) {
	            	sb.append(" | ").append(DataUtils.rpad(MapUtils.getString(row, "market", ""), colWidth[0], ' '));
	                sb.append(" | ").append(DataUtils.rpad(MapUtils.getString(row, "sys", ""), colWidth[1], ' '));
	                sb.append(" | ").append(DataUtils.lpad(MapUtils.getString(row, "ver", ""), colWidth[2], ' '));
	                sb.append(" | ").append(DataUtils.rpad(MapUtils.getString(row, "senddate", ""), colWidth[3], ' '));
	                sb.append(" | ").append(DataUtils.lpad(" ", colWidth[4], ' '));
	                // cnt is passed as "" because isMatch judges "nosend" rows by ver alone.
	                sb.append(" | ").append(isMatchFormat(MapUtils.getString(row, "sys", ""), MapUtils.getString(row, "ver", ""), ""));
	                sb.append(" | ").append("\r\n");
	            }
	            sb.append(BreakLine(colWidth));
           }
        }
        
        // 总量统计
        double elapsed = PrecisionUtils.doubleConvert(
                PrecisionUtils.div((System.currentTimeMillis() - start), 
                		(double) 1000), 3);
        // Footer lines: markets checked, the run time, and the elapsed seconds computed above as
        // milliseconds / 1000 rounded to 3 places (2345 ms shows as 2.345).
        sb.append("\r\n").append(" 检查门店：").append(String.valueOf(marketCnt));
        sb.append("\r\n").append(" 执行时间：").append(dateful.format(new Date()));
        sb.append("\r\n").append("     耗时：").append(String.valueOf(elapsed));
        sb.append("\r\n\r\n");
    	return sb.toString();	
    }
    
    public ServiceResponse getstatis(ServiceSession session, JSONObject jsonparam) throws Exception {
    	// As in get, a caller-supplied marketlist is discarded before querying, and the raw JSON
    	// from doGet is returned.
    	jsonparam.remove("marketlist");
    	return ServiceResponse.buildSuccess(doGet(session, jsonparam));	
    }
    
    /**
     * Lists configured front nodes. market_name becomes a LIKE pattern "%name%". When both
     * front_id and market are given, market wins because it is put last and overwrites the same
     * key.
     */
    public ServiceResponse getFrontNodes(ServiceSession session, JSONObject jsonparam) throws Exception {
    	JSONObject json = new JSONObject();    
        Map<String, Object> param = new HashMap<String, Object>();
    	FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);    	
       	if (jsonparam.containsKey("market_name")) {
       		param.put("marketname", "%" + jsonparam.get("market_name") + "%");	
        }
       	if (jsonparam.containsKey("front_id")) {
       		param.put("market", jsonparam.get("front_id"));
       	}
       	if (jsonparam.containsKey("market")) {
       		param.put("market", jsonparam.get("market"));
       	}
    	List<Map<String, Object>> dbconfig = storage.getSqlSessionTemplate()
                .selectList("mybatis.model.select_dbconfig", param);
    	json.put("idcFront", dbconfig);
    	return ServiceResponse.buildSuccess(json);
    }
    
    public ServiceResponse compare(ServiceSession session, JSONObject jsonparam) throws Exception {
    	// Accepts front_id either as a JSON array or as a comma-separated string. Either form is
    	// turned into a quoted IN-list: "1001,1002" becomes "('1001','1002')". With no front_id,
    	// no list is set and all fronts are compared.
    	checkPara(session, jsonparam);    	
    	String marketList = null;
    	// Removed first so that only the list rebuilt from front_id, with its quoted values, can
    	// reach the queries.
    	jsonparam.remove("marketlist");
    	JSONObject jsonData = new JSONObject();
    	if (jsonparam.containsKey("front_id") && (jsonparam.get("front_id") instanceof JSONArray)) {
    		JSONArray list = jsonparam.getJSONArray("front_id");
    		for (int i = 0; i < list.size(); i++) {
    			String front = list.getString(i);
    			// The first element starts the list and later ones are appended after a comma.
    			// Array elements are stringified first, so numbers work too.
    			if(StringUtils.isEmpty(marketList))
	    			marketList = quoteLiteral(String.valueOf(front));
	    		else
	    			marketList = marketList + "," + quoteLiteral(String.valueOf(front));
    		}
    		// An empty array or an all-empty string leaves marketList empty, and then no filter is
    		// added.
    		if(!StringUtils.isEmpty(marketList)) {
    			marketList = "(" + marketList + ")";
    			jsonparam.put("marketlist", marketList);
    		}
    	} else if (jsonparam.containsKey("front_id") && !StringUtils.isEmpty(jsonparam.get("front_id"))) {
    		String[] frontIdArr = jsonparam.getString("front_id").split(",");
    		for (String front : frontIdArr) {
    			if(StringUtils.isEmpty(marketList))
	    			marketList = quoteLiteral(front);
	    		else
	    			marketList = marketList + "," + quoteLiteral(front);
    		}
    		if(!StringUtils.isEmpty(marketList)) {
    			marketList = "(" + marketList + ")";
    			jsonparam.put("marketlist", marketList);
    		}
    	}
    	
    	JSONObject json = doGet(session, jsonparam);
    	Map<String, JSONObject> compare = new HashMap<String, JSONObject>();
    	JSONArray result = new JSONArray();
    	// Merges doGet's three sections into one object per front, keyed by the raw "market"
    	// value. Version rows set application and its match flag. A later row for the same front
    	// overwrites them.
    	if (json.containsKey("version")) {
    		JSONArray versions = json.getJSONArray("version");
    		for (int i = 0; i < versions.size(); i++) {
    			JSONObject row = versions.getJSONObject(i);
    			String front_id = DataUtils.getJsonData(row, "market", true, "");
    			if (compare.containsKey(front_id)) {
    				compare.get(front_id).put("application", DataUtils.getJsonData(row, "ver", false, ""));
    				compare.get(front_id).put("application_is_match", DataUtils.getJsonData(row, "match", true, ""));
    			} else {
    				JSONObject node = new JSONObject();
    				node.put("ip", DataUtils.getJsonData(row, "ip", true, ""));
    				node.put("front_id", DataUtils.getJsonData(row, "market", true, ""));
    				node.put("front_name", DataUtils.getJsonData(row, "market_name", false, ""));
    				node.put("senddate", DataUtils.getJsonData(row, "senddate", true, ""));
    				node.put("application", DataUtils.getJsonData(row, "ver", false, ""));
    				node.put("application_is_match", DataUtils.getJsonData(row, "match", true, ""));
    				compare.put(front_id, node);
    			}
    		}
    	}
    	// Unsent-order rows add nosend_orders, taken from ver, to an existing front node, or
    	// create a node without application fields.
    	if (json.containsKey("nosend")) {
    		JSONArray nosends = json.getJSONArray("nosend");
    		for (int i = 0; i < nosends.size(); i++) {
    			JSONObject row = nosends.getJSONObject(i);
    			String front_id = DataUtils.getJsonData(row, "market", true, "");
    			if (compare.containsKey(front_id)) {
    				compare.get(front_id).put("nosend_orders", DataUtils.getJsonData(row, "ver", true, ""));
    			} else {
    				JSONObject node = new JSONObject();
    				node.put("ip", DataUtils.getJsonData(row, "ip", true, ""));
    				node.put("front_id", DataUtils.getJsonData(row, "market", true, ""));
    				node.put("front_name", DataUtils.getJsonData(row, "market_name", false, ""));
    				node.put("senddate", DataUtils.getJsonData(row, "senddate", true, ""));
    				node.put("nosend_orders", DataUtils.getJsonData(row, "ver", true, ""));
    				compare.put(front_id, node);
    			}
    		}
    	}
    	if (json.containsKey("model")) {
    		// Each model array was created with at least one row, so getJSONObject(0) exists and
    		// supplies ip and name for a front seen only in this section.
    		Map<String, JSONArray> models = (Map<String, JSONArray>)json.get("model");
    		for(Map.Entry<String, JSONArray> entry : models.entrySet()) {
				if (!compare.containsKey(entry.getKey())) {
					JSONObject node = new JSONObject();
    				node.put("ip", DataUtils.getJsonData(entry.getValue().getJSONObject(0), "ip", true, ""));
    				node.put("front_id", DataUtils.getJsonData(entry.getValue().getJSONObject(0), "market", true, ""));
    				node.put("front_name", DataUtils.getJsonData(entry.getValue().getJSONObject(0), "market_name", false, ""));
    				compare.put(entry.getKey(), node);
				}
				// colMap pairs the output fields compare_key, qty_front, qty_idc and
				// model_is_match with the row fields sys, ver, cnt and match. DataUtils.copyArray
				// builds the front's "model" array from it.
				Map<String, String> colMap = new HashMap<String, String>();
				colMap.put("compare_key", "sys");
				colMap.put("qty_front", "ver");
				colMap.put("qty_idc", "cnt");
				colMap.put("model_is_match", "match");
				JSONArray rows = DataUtils.copyArray(entry.getValue(), colMap);
				compare.get(entry.getKey()).put("model", rows);
			}
		}
    	// Output order follows HashMap iteration, so fronts come back in no particular order.
    	for(Map.Entry entry:compare.entrySet()){  
    		result.add(entry.getValue());
        }
    	jsonData.put("idcFront", result);
    	return ServiceResponse.buildSuccess(jsonData);
    }
    
    private JSONObject doGet(ServiceSession session, JSONObject jsonparam) throws Exception {
    	// A missing "batch" defaults to "Y", so the threaded path is used unless the caller
    	// explicitly sends another value.
    	if(("Y").equalsIgnoreCase(DataUtils.getJsonData(jsonparam, "batch", false, "Y"))) {
    		return doGetStatisBatch(session, jsonparam);	
    	} else {
    		return doGetStatis(session, jsonparam);	
    	}
    }
    
    /**
     * Serial path: it queries the status rows, then runs each central count one after another on
     * the calling thread.
     */
    private JSONObject doGetStatis(ServiceSession session, JSONObject jsonparam) throws Exception {
    	JSONObject result = new JSONObject();
    	String paraMarket = DataUtils.getJsonData(jsonparam, "market", false, "");
    	SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");    	
    	FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
        Map<String, Object> param = new HashMap<String, Object>();
        // The status query gets yesterday as saledate and today as filedate. Run on day D, that is
        // D-1 and D, which matches the "yesterday + today" report heading.
        param.put("saledate", datefmt.format(DateUtils.addDays(new Date(), -1)));
        param.put("filedate", datefmt.format(new Date()));
        if(!StringUtils.isEmpty(paraMarket)) param.put("market", paraMarket);
        // Spring's StringUtils.isEmpty(Object) is true only for null or "", so this acts as a null
        // check on the request.
        if (!StringUtils.isEmpty(jsonparam)) {
        	if (jsonparam.containsKey("marketlist")) {
            	param.put("marketlist", jsonparam.getString("marketlist"));
        	}
            if (jsonparam.containsKey("front_name")) {
            	param.put("marketname", "%" + jsonparam.get("front_name") + "%");
            }
        }
        // The same param map is reused for all three status queries. Only searchkey changes, so
        // the market, marketlist and name filters apply to each section.
        param.put("searchkey", "%m$%");

        List<Map<String, Object>> dbstatus = storage.getSqlSessionTemplate().
                selectList("mybatis.model.select_dbstatus", param);
        if (dbstatus != null && dbstatus.size() > 0) {
        	Map<String, JSONArray> model = new HashMap<String, JSONArray>();
        	for (Map<String, Object> row : dbstatus) {
    	    	Map<String, Object> res;
    	    	String market = MapUtils.getString(row, "market");
    	        String table = MapUtils.getString(row, "sys");
    	        // Per-row count parameters. market is the quoted IN-list from splitMarket. Here
    	        // saledate is today and prevdate is yesterday, unlike the status query's param.
    	        Map<String, Object> para = new HashMap<String, Object>();
    	        para.put("ent_id", session.getEnt_id());
    	        para.put("market",
    	        		splitMarket(session.getEnt_id(),market)
    	        		);
    	        para.put("saledate", datefmt.format(new Date()));
    	        para.put("prevdate", datefmt.format(DateUtils.addDays(new Date(), -1)));
    	        res = new HashMap<String, Object>();
    	        // The table name in sys picks the count statement. m$eventpolicynopay and
    	        // m$tagrely are counted by plain SQL. Any unlisted table goes to
    	        // select_cnts_others with its name as table_name.
    	        if ("m$events".equalsIgnoreCase(table)) {
    	            res = getInstance().queryModelStatis(storage,
    	                    "mybatis.model.select_cnts_event", para);
    	        } else if ("m$eventscopeitem".equalsIgnoreCase(table)) {
    	            res = getInstance().queryModelStatis(storage,
    	                    "mybatis.model.select_cnts_items", para);
    	        } else if ("today_m$events".equalsIgnoreCase(table)) {
    	            res = getInstance().queryModelStatis(storage,
    	                    "mybatis.model.select_cnts_event_today", para);
    	        } else if ("today_m$eventscopeitem".equalsIgnoreCase(table)) {
    	            res = getInstance().queryModelStatis(storage,
    	                    "mybatis.model.select_cnts_items_today", para);
    	        } else if ("m$eventpolicynopay".equalsIgnoreCase(table)) {
    	            res = getInstance().queryModelStatis(storage,
    	                    "mybatis.sql.select", "select count(*) cnt from m$eventpolicynopay");
    	        } else if ("m$tagrely".equalsIgnoreCase(table)) {
    	            res = getInstance().queryModelStatis(storage,
    	                    "mybatis.sql.select", "select count(*) cnt from m$tagrely");
    	        } else if ("m$eventscopeorg".equalsIgnoreCase(table)) {
    	        	res = getInstance().queryModelStatis(storage,
        	                    "mybatis.model.select_cnts_orgs", para);
    	        } else {
    	            para.put("table_name", table);
    	            res = getInstance().queryModelStatis(storage,
    	                    "mybatis.model.select_cnts_others", para);
    	        }
    	        // Stores the central count and the verdict on the front's own row, so ver and cnt
    	        // sit side by side for the report.
    	        row.put("cnt", MapUtils.getString(res, "cnt", ""));
    	        row.put("match", isMatch(MapUtils.getString(row, "sys", ""), MapUtils.getString(row, "ver", ""), 
    	        		MapUtils.getString(res, "cnt", "")));
    	        // Rows are grouped by the raw market key, node suffix included, not by the split
    	        // list.
    	        if (model.containsKey(market)) {
    	        	model.get(market).add(row);
    	        } else {
    	        	JSONArray marketRows = new JSONArray();
    	        	marketRows.add(row);
    	        	model.put(market, marketRows);
    	        }
            }
        	if (model.size() > 0) {
        		result.put("model", model);	
        	}	
        }
        // 最新版本
        param.put("searchkey", "event%");
        dbstatus = storage.getSqlSessionTemplate().
                selectList("mybatis.model.select_dbstatus", param);
        if (dbstatus != null && dbstatus.size() > 0) {
        	JSONArray version = new JSONArray();
        	String idc = getEventVersion();
        	for (Map<String, Object> row : dbstatus) {
                row.put("cnt", idc);
                row.put("match", isMatch(MapUtils.getString(row, "sys", ""), MapUtils.getString(row, "ver", ""), idc));
                version.add(row);
            }
        	if (version.size() > 0) {
        		result.put("version", version);	
        	}	
        }
        // 未发送订单
        param.put("searchkey", "nosend%");
        dbstatus = storage.getSqlSessionTemplate().
                selectList("mybatis.model.select_dbstatus", param);
        if (dbstatus != null && dbstatus.size() > 0) {
        	JSONArray nosend = new JSONArray();
        	for (Map<String, Object> row : dbstatus) {
                row.put("cnt", 0);
                row.put("match", isMatch(MapUtils.getString(row, "sys", ""), MapUtils.getString(row, "ver", ""), "0"));
                nosend.add(row);
        	}
        	if (nosend.size() > 0) {
        		result.put("nosend", nosend);	
        	}	
        }
        return result;
    }
    
    /**
     * Batched path: same three sections as doGetStatis, but the model counts run concurrently on
     * the shared pool. Event id lists for markets with an m$events row are resolved first, because
     * the count statements receive them as event_list.
     */
    private JSONObject doGetStatisBatch(ServiceSession session, JSONObject jsonparam) throws Exception {
    	JSONObject result = new JSONObject();
    	String paraMarket = DataUtils.getJsonData(jsonparam, "market", false, "");
    	SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");    	
    	FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("saledate", datefmt.format(DateUtils.addDays(new Date(), -1)));
        param.put("filedate", datefmt.format(new Date()));
        if(!StringUtils.isEmpty(paraMarket)) param.put("market", paraMarket);
        if (!StringUtils.isEmpty(jsonparam)) {
        	if (jsonparam.containsKey("marketlist")) {
            	param.put("marketlist", jsonparam.getString("marketlist"));
        	}
            if (jsonparam.containsKey("front_name")) {
            	param.put("marketname", "%" + jsonparam.get("front_name") + "%");
            }
        }
        param.put("searchkey", "%m$%");

        List<Map<String, Object>> dbstatus = 
        		storage.getSqlSessionTemplate().
                selectList("mybatis.model.select_dbstatus", param);
        if (dbstatus != null && dbstatus.size() > 0) {
        	Map<String,String> mkt_evts = new HashMap<String, String>();
        	//当m$events表存在时
        	for (Map<String, Object> row : dbstatus)
        	{
        		if("m$events".equalsIgnoreCase(MapUtils.getString(row, "sys")))
        		{
        			// Keys use the same splitMarket form as realmkt below, e.g. "'1001'", so the
        			// lookup for event_list matches. The null value is filled by
        			// preProcessEventList.
        			mkt_evts.put(splitMarket(session.getEnt_id(),MapUtils.getString(row, "market"))
        					, null);
        		}
        	}
        	//如果有，则获取各门店的交易事件列表
        	mkt_evts = preProcessEventList(session.getEnt_id(),datefmt.format(new Date()),mkt_evts);
            //查询所有表
        	Map<String, JSONArray> model = new HashMap<String, JSONArray>();
        	for (Map<String, Object> row : dbstatus) {
        		Map<String, Object> res;
        		
        		String market = MapUtils.getString(row, "market");
        		String table = MapUtils.getString(row, "sys");
        		String realmkt = 
        				splitMarket(session.getEnt_id(), market);
        		Map<String, Object> para = new HashMap<String, Object>();
        		para.put("ent_id", session.getEnt_id());
        		para.put("market",realmkt);
        		para.put("saledate", datefmt.format(new Date()));
        		para.put("prevdate", datefmt.format(DateUtils.addDays(new Date(), -1)));
    	        // event_list is set only for markets that had an m$events row. If selectEventList
    	        // found no ids, the key is present with a null value.
    	        if(mkt_evts!=null && mkt_evts.containsKey(realmkt))
    	        	para.put("event_list",mkt_evts.get(realmkt));
    	        //异步调用
    	        res = new HashMap<String, Object>();
		   		// Statement names are built as "mybatis.model.batch." plus a suffix. The two
		   		// plain-SQL tables use "select" with the SQL under "sql", because
		   		// queryModelStatisBatch accepts only a map.
		   		String statement = "mybatis.model.batch.";
    	        if ("m$events".equalsIgnoreCase(table)) {
    	        	statement = statement.concat("select_cnts_event");
    	        } else if ("m$eventscopeitem".equalsIgnoreCase(table)) {
    	        	statement = statement.concat("select_cnts_items");
    	        } else if ("today_m$events".equalsIgnoreCase(table)) {
    	        	statement = statement.concat("select_cnts_event_today");
    	        } else if ("today_m$eventscopeitem".equalsIgnoreCase(table)) {
    	        	statement = statement.concat("select_cnts_items_today");
    	        } else if ("m$eventpolicynopay".equalsIgnoreCase(table)) {
    	        	para.put("sql", "select count(*) cnt from m$eventpolicynopay");
    	        	statement = statement.concat("select");
    	        } else if ("m$tagrely".equalsIgnoreCase(table)) {
        	    	para.put("sql", "select count(*) cnt from m$tagrely");
        	    	statement = statement.concat("select");
    	        } else if ("m$eventscopeorg".equalsIgnoreCase(table)) {
        	    	statement = statement.concat("select_cnts_orgs");
        	    } else {
    	        	statement = statement.concat("select_cnts_others");
    	        	para.put("table_name", table);
    	        }
    	       // Submits the count now and keeps its future on the row under "task". TaskThread
    	       // copies para at construction, so each task works on its own snapshot of this row's
    	       // parameters.
    	       row.put("task", addToTask(statement, para, new CallbackStatis()
                { 
                    @Override 
                    public Map<String, Object> execute(String statement, Map<String, Object> para) throws Exception 
                    {
                        return getInstance().queryModelStatisBatch(statement, para); 
                    } 
                }));
            }
			// 获取所有结果
        	for (Map<String, Object> row : dbstatus)
    		{
				String market = MapUtils.getString(row, "market");
    	        String table = MapUtils.getString(row, "sys");
				// Waits in row order for each count. A query that throws is caught inside
				// TaskThread.call and arrives here as null rather than as an exception.
				Map<String, Object> res = (Map<String, Object>) ((FutureTask<?>) row.get("task")).get();
    	        row.put("cnt", MapUtils.getString(res, "cnt", ""));
    	        row.put("match", isMatch(MapUtils.getString(row, "sys", ""), MapUtils.getString(row, "ver", ""), 
    	        		MapUtils.getString(res, "cnt", "")));
    	        if (model.containsKey(market)) {
    	        	model.get(market).add(row);
    	        } else {
    	        	model.put(market, DataUtils.AddToArray(row));
    	        }
    		}
        	if (model.size() > 0) {
        		result.put("model", model);	
        	}	
        }
        // 最新版本
        param.put("searchkey", "event%");
        dbstatus = storage.getSqlSessionTemplate().
                selectList("mybatis.model.select_dbstatus", param);
        if (dbstatus != null && dbstatus.size() > 0) {
        	JSONArray version = new JSONArray();
        	String idc = getEventVersion();
        	for (Map<String, Object> row : dbstatus) {
                row.put("cnt", idc);
                row.put("match", isMatch(MapUtils.getString(row, "sys", ""), MapUtils.getString(row, "ver", ""), idc));
                version.add(row);
            }
        	if (version.size() > 0) {
        		result.put("version", version);	
        	}	
        }
        // 未发送订单
        param.put("searchkey", "nosend%");
        dbstatus = storage.getSqlSessionTemplate().
                selectList("mybatis.model.select_dbstatus", param);
        if (dbstatus != null && dbstatus.size() > 0) {
        	JSONArray nosend = new JSONArray();
        	for (Map<String, Object> row : dbstatus) {
                row.put("cnt", 0);
                row.put("match", isMatch(MapUtils.getString(row, "sys", ""), MapUtils.getString(row, "ver", ""), "0"));
                nosend.add(row);
        	}
        	if (nosend.size() > 0) {
        		result.put("nosend", nosend);	
        	}	
        }
        return result;
    }
    
    /**
     * Pool task used by preProcessEventList. It loads one market's event id list for a sale date
     * through the bean's selectEventList. On any exception it prints the trace and returns null,
     * so that market simply gets no list.
     */
    class CalcThread extends BaseService implements Callable<String>
	{
    	long ent_id; 
    	String saledate;
    	String market;
		public CalcThread(long ent_id,String saledate,String market) 
		{
			this.ent_id = ent_id;
			this.saledate = saledate;
			this.market = market;
		}
		@Override
		public String call() 
		{
			try
	        {
				Map<String,Object> para = new HashMap<String,Object>();
				para.put("ent_id",this.ent_id);
				para.put("saledate",this.saledate);
				para.put("market",this.market);
				return ModelEventStatis.getInstance().selectEventList(para);
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	        
	        return null;
		}
	}
    /**
     * Pool task used by addToTask. It runs the callback with a cloned parameter map, so later
     * changes to the caller's map do not reach it. It prints and returns null on failure.
     */
    class TaskThread extends BaseService implements Callable<Map<String, Object>>
    {
        CallbackStatis callback;
        String statement;
        Map<String, Object> para;
        
        public TaskThread(CallbackStatis callback, String statement, Map<String, Object> para)
        {
            this.callback = callback;
            this.statement = statement;
            this.para = DataUtils.cloneMap(para);
        }
        
        @Override
        public Map<String, Object> call()
        {
            try
            {
                return callback.execute(this.statement, this.para);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            return null;
        }
    }
    /**
     * Collects the "eid" values into a parenthesised list, dropping the trailing comma: ids 5 and
     * 9 give "(5,9)". It returns null when the query yields no rows.
     */
    public String selectEventList(Map<String, Object> para)
    {
    	List<Map<String, Long>> list = getStorageOperations(FMybatisTemplate.class)
    			.getSqlSessionTemplate().selectList("mybatis.model.batch.select_event_ids",para);
    	if (list != null && list.size() > 0) 
    	{
    		StringBuilder sb = new StringBuilder();
    		sb.append("(");
    		for (Map<String, Long> map : list) 
    		{
    			sb.append(String.valueOf(map.get("eid"))).append(",");
    		}
    		return sb.toString().substring(0, sb.toString().length()-1).concat(")");
    	}
    	return null;
    }
    /**
     * Wraps the task in a FutureTask and submits it to the shared pool. The caller waits on the
     * returned FutureTask itself, since it is the object that runs.
     */
    private FutureTask<Map<String, Object>> addToTask(String statement, Map<String, Object> para, CallbackStatis callback)
    {
        TaskThread run = new TaskThread(callback, statement, para);
        FutureTask<Map<String, Object>> futureTask = new FutureTask<Map<String, Object>>(run);
        executor.submit(futureTask);
        return futureTask;
    }
    /**
     * Submits every market's lookup before waiting on any, so the queries overlap on the pool. The
     * results are written back into the same map that was passed in, which is then returned.
     */
    private Map<String, String> preProcessEventList(long ent_id,String saleDate,Map<String, String> mkt_evts) throws Exception
    {
    	Map<String,FutureTask<String>> map_Task = new HashMap<String,FutureTask<String>>();
	    for (Map.Entry<String, String> key : mkt_evts.entrySet()) 
	    {
	    	CalcThread run = new CalcThread(ent_id,saleDate,key.getKey());
	        FutureTask<String> futureTask = new FutureTask<String>(run);
	        executor.submit(futureTask);
	        map_Task.put(key.getKey(), futureTask);
		}
	    //获取所有结果
	    for (Map.Entry<String, FutureTask<String>> fkey : map_Task.entrySet()) 
	    {
	    	mkt_evts.put(fkey.getKey(), fkey.getValue().get());
		}
        return mkt_evts;
    }
	/**
	 * In write-slice mode, sends once per known slice. Each pass switches the current slice and
	 * sets "node" so sendCore tags the market. A failing slice is printed and the next one
	 * continues. The previous slice is restored at the end. A null or empty slice set sends
	 * nothing.
	 */
	public void send(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		if(isWriteSlice()){
			String current = SliceBase.getCurrentSlice();
			Set<String> slice_list = SliceBase.getAllSlice();
			if (slice_list == null || slice_list.size() <= 0)
			{
				return;
			}
			for(String slice : slice_list){
				try {
					XxlJobLogger.log("开始处理切片数据：{}", slice);
					SliceBase.setCurrentSlice(slice);
					jsonparam.put("node", slice);
					sendCore(session, jsonparam);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			SliceBase.setCurrentSlice(current);
		}else{
			sendCore(session, jsonparam);
		}
	}

	/**
	 * Builds a VERSION payload of this node's event counts and posts it to the configured service.
	 * The steps are: resolve the target, add the event version entry, run the count query chosen
	 * by database type and market, append one detail per result row, then send. Exceptions are
	 * printed, and the storage is always destroyed in finally.
	 */
	public void sendCore(ServiceSession session, JSONObject jsonparam) throws Exception
    {
    	// ent_id defaults to 0 and checkLevel to 5. store is passed through Utils.getEnvValue
    	// before use.
    	long ent_id = DataUtils.getJsonData(jsonparam, "ent_id", false, 0);
    	String market = Utils.getEnvValue(
    			DataUtils.getJsonData(jsonparam, "store", true, ""));
    	String svr = DataUtils.getJsonData(jsonparam, "sendUrl", false, parentsvr);
		String node = DataUtils.getJsonData(jsonparam, "node", false, "");
		//默认值为5
		int checkLevel = DataUtils.getJsonData(jsonparam, "checkLevel", false, 5);
    	//如果不是全路径，则根据服务，动态配置服务路径
    	//如果服务地址未配置，则不启动
    	if(!svr.startsWith("http") && StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(svr)))
    	{
    		XxlJobLogger.log("服务地址未配置，不启动！");
    		return;
    	}
    	FMybatisTemplate storage = null;
        try 
        {
        	// The storage is taken per call and released in the finally block below, so it must
        	// not be kept beyond this method.
        	storage = (FMybatisTemplate) getStorageOperations();
        	//获取版本信息
        	JSONObject calc_order = new JSONObject();
        	//本机IP作为版本验证key
            calc_order.put("billno",UniqueID.getHostIP());
            //非切片模式，去掉node
			if(StringUtils.isEmpty(node)){
				// With no node (non-slice mode) the market is sent as is. Otherwise it is sent as
				// "market-node", the form splitMarket later splits.
				calc_order.put("market", market);
			}else{
				calc_order.put("market", market.concat("-").concat(node));
			}
        	JSONArray sell_details = new JSONArray();
        	// Market "0" stands for the all-store version. It carries no event version entry, only
        	// the slice-based counts below.
        	if(!"0".equalsIgnoreCase(market))
        	{
    			JSONObject self = new JSONObject();
    			//指定事件版本号
    			
    			self.put("itemcode", "event");
    			
    			self.put("barcode", getEventVersion());
    			//指定前置机标识
    			self.put("itemname", UniqueID.getInstance().getHostId());
        		sell_details.add(self);
        	}
        	
        	//获取事件列表
            SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
            Map<String,Object> map = new HashMap<String,Object>();
			map.put("ent_id",ent_id);
			map.put("saledate", datefmt.format(new Date()));
			map.put("prevdate", datefmt.format(DateUtils.addDays(new Date(), -1)));
			map.put("market",market);
			map.put("level",checkLevel);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
			//SQLSERVER数据库
			if(storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
			{
				StringBuffer sql = new StringBuffer();
				sql.append("select 'm$eventscopeitem' as sys,count(*) as num from m$eventscopeitem ");
				sql.append("where sta_date <= '" + map.get("saledate") + "' and end_date >= '" + map.get("saledate") + "' ");
				sql.append("and nsta = 2021 ");
				sql.append("UNION ");
				sql.append("select 'm$events' as sys,count(*) as num from m$events ");
				sql.append("where eid in (select evt_id from ("); 
				sql.append("select distinct evt_id from m$eventscopeitem ");
				sql.append("where sta_date <= '" + map.get("saledate") + "' and end_date >= '" + map.get("saledate") + "' "); 
				sql.append("and nsta = 2021 ");
				sql.append(") ta)");
				list = db.selectList("mybatis.sql.select",sql.toString());
			}
			else
			{
				// Otherwise a specific market uses select_ValidEvent. Market "0" first loads the
				// slice's event id list. If that list is empty, list stays empty and sell_details
				// may carry nothing.
				if(!"0".equalsIgnoreCase(market))
				{
					list = db.selectList("mybatis.model.select_ValidEvent", map);
				}
				else//全门店版本
				{
					String event_list = getEventListSlice(map);
					if(!StringUtils.isEmpty(event_list))
					{
						map.put("event_list",event_list);
						list = db.selectList("mybatis.model.select_ValidEvent_Slice", map);
					}
				}
			}
            if (list != null && list.size() > 0) 
    		{
            	// Each count row becomes a detail: sys as itemcode, the stringified num as
            	// barcode, and memo as itemname. The SQL Server query returns no memo, so itemname
            	// stays null there.
            	for (Map<String, Object> mp : list) 
            	{
            		JSONObject dbver = new JSONObject();
                	dbver.put("itemcode", (String)mp.get("sys"));
                	dbver.put("barcode", String.valueOf(mp.get("num")));
                	dbver.put("itemname", (String)mp.get("memo"));
            		sell_details.add(dbver);
				}
            }
            calc_order.put("sell_details", sell_details);
            JSONObject param = new JSONObject();
            // Envelope expected by the receiving service: calc_mode VERSION, calc_billid SYNC, and
            // the order built above as bill_detail.
            param.put("calc_mode", "VERSION");
            //SYNC 前置机版本同步发送
            param.put("calc_billid", "SYNC");
            param.put("bill_detail", calc_order);
            String paramstr = param.toJSONString();
            //发送数据
            XxlJobLogger.log("发送统计信息: {}", svr);
            XxlJobLogger.log("发送统计信息:\n {}", JSON.toJSONString(param,
                    SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat));
            RestClientUtils.getRestUtils().sendRequest(session, svr, paramstr);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
        	if(storage!=null)
        	{
        		storage.destroy();
        	}
        }
    }

	//切片模式获取前置当前分区内的交易事件列表
	private String getEventListSlice(Map<String,Object> map) {
		// Same "(id1,id2)" format as selectEventList, but it reads the slice-wide statement on the
		// default storage. It returns null when there are no ids.
		List<Map<String, Long>> list = ((FMybatisTemplate)getStorageOperations()).getSqlSessionTemplate()
				.selectList("mybatis.model.select_event_ids_slice", map);
		if (list != null && list.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			for (Map<String, Long> row : list) {
				sb.append(MapUtils.getString(row, "eid")).append(",");
			}
			return sb.toString().substring(0, sb.toString().length()-1).concat(")");
		}
		return null;
	}

	//根据门店列表发送
	public ServiceResponse sendbymkt(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		checkPara(session, jsonparam);
		// mktid is a comma-separated list, so "1001,1002" gives two markets. An empty mktid still
		// splits into one empty entry.
		String mktid = DataUtils.getJsonData(jsonparam, "mktid", true, "");
		List<String> mkt_list =  Arrays.asList(mktid.split(","));
		return ServiceResponse.buildSuccess(doSendByMultiMarket(session.getEnt_id(),mkt_list));
	}
	//根据slice列表发送
	public ServiceResponse sendbyslice(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		checkPara(session, jsonparam);
		String slice = DataUtils.getJsonData(jsonparam, "slice", true, "");

		//查询该切片下所有门店号
		List<String> mkt_list = getOrgCodesBySlice(session.getEnt_id(),slice);
		return ServiceResponse.buildSuccess(doSendByMultiMarket(session.getEnt_id(),mkt_list));
	}
	/**
	 * Finds today's events for the given markets and stamps them with the current time in tmdd. It
	 * returns how many markets and events were involved: 2 markets with events 5 and 9 give
	 * event_list "(5,9)" and {"market":2,"event":2}.
	 */
	private Object doSendByMultiMarket(long ent_id,List<String> mkt_list){
		JSONObject result = new JSONObject();
		if (mkt_list != null && mkt_list.size() > 0) 
		{
			result.put("market", mkt_list.size());
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
			//获取门店信息
			StringJoiner joiner = new StringJoiner(",");
			for (String org : mkt_list) {
				joiner.add(quoteLiteral(org));
			}
			Map<String, Object> para = new HashMap<String, Object>();
			para.put("ent_id",ent_id);
			// Markets are passed as one quoted, comma-joined string, e.g. "'1001','1002'", for the
			// statement to use as an IN-list.
			para.put("market",joiner.toString());
			para.put("saledate", datefmt.format(new Date()));
			List<Map<String, Long>> list = getStorageOperations(FMybatisTemplate.class)
	    			.getSqlSessionTemplate().selectList("mybatis.model.batch.select_all_event_ids",para);
	    	if (list != null && list.size() > 0) 
	    	{
	    		result.put("event", list.size());
	    		StringBuilder sb = new StringBuilder();
	    		sb.append("(");
	    		for (Map<String, Long> map : list) 
	    		{
	    			sb.append(String.valueOf(map.get("eid"))).append(",");
	    		}
	    		para.put("event_list", sb.toString().substring(0, sb.toString().length()-1).concat(")"));
	    		// tmdd is in whole seconds: 12345678 ms becomes 12345. The update touches only the
	    		// events listed in event_list.
	    		para.put("tmdd",System.currentTimeMillis()/1000);
	    		getStorageOperations(FMybatisTemplate.class)
    			.getSqlSessionTemplate().update("mybatis.model.batch.update_event_tmdd",para);
	    		
	    	}
	    	else 
	    	{
	    		// No matching events means no update is run, and the count is reported as 0.
	    		result.put("event", 0);
	    	}
		}
		else 
		{
			return DataUtils.newJSONObject("market", 0);
		}
		return result;
	}
}
