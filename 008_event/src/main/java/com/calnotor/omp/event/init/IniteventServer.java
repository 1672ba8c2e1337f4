/*
 * Runs a caller-chosen MyBatis query, named by "queryid", and returns its rows under "report".
 * geteventlist checks the input and works out optional paging. It copies the request fields plus
 * the session's ent_id into a HashMapCase parameter map, then delegates to doQuery. When paging is
 * on, doQuery passes the row total back through a StringBuffer.
 */
package com.calnotor.omp.event.init;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.github.pagehelper.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

public class IniteventServer extends BasicComponent {

	@SuppressWarnings("unchecked")
	public ServiceResponse geteventlist(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session,"50001");
        }else if(StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session,"50003");
        } else if (StringUtils.isEmpty(jsonparam.get("queryid"))) {
        	return ServiceResponse.buildFailure(session,"50000","{0} {1} is empty",new Object[]{"","queryid"});
		}

        // A pageno of -1 means no paging. Supplying either page_no or page_size raises it to at
        // least 1.
        int pageno=-1;
        int pagesize=5000;
        if(jsonparam.containsKey("page_no") && !StringUtils.isEmpty(jsonparam.get("page_no"))){
        	pageno=jsonparam.getInteger("page_no");
        	if(pageno <= 0) pageno=1;
		
        	// The paging keys are removed before the copy loop, so they never reach the query
        	// parameters.
        	jsonparam.remove("page_no");
        }
        if(jsonparam.containsKey("page_size") && !StringUtils.isEmpty(jsonparam.get("page_size"))){
        	pagesize=jsonparam.getInteger("page_size");
        	if(pagesize <=0) pagesize=5000;
        	if(pagesize > 5000) pagesize=5000;
		
        	jsonparam.remove("page_size");
        	
        	if(pageno <= 0) pageno=1;
        }
        
        RowBounds rowBounds=null;
        // Offset is (page-1)*size; for example, page 3 with size 20 skips 40 rows and reads 20.
        if(pageno >=1) rowBounds=new RowBounds((pageno-1)*pagesize,pagesize);

        Map<String,Object> map=new HashMapCase();
        
        for (String key : jsonparam.keySet()) {
            map.put(key, jsonparam.get(key));
        }
    	map.put("ent_id", session.getEnt_id());
        
        StringBuffer total=new StringBuffer();
        JSONObject json=new JSONObject();
        json.put("report", doQuery(jsonparam.getString("queryid"), map,rowBounds,total));
        // The total is only appended in the paged branch, so parsing is limited to that case.
        if(rowBounds != null) json.put("total_results", Long.parseLong(total.toString()));
        return ServiceResponse.buildSuccess(json);
    }
	
    protected List<Map<String,Object>> doQuery(String queryid,Object param,RowBounds rowBounds,StringBuffer total) {
    	FMybatisTemplate storage=null;
    	try {
    		storage=getStorageOperations(FMybatisTemplate.class);
    		SqlSessionTemplate db=storage.getSqlSessionTemplate();
    		
    		if(rowBounds == null) return db.selectList(queryid, param);
    		
    		List<Map<String,Object>> list=db.selectList(queryid,param,rowBounds);
    		// The cast expects the paged select to return a PageHelper Page carrying the full row
    		// count.
    		if(total != null) total.append(((Page<?>)list).getTotal());
    		return list;
    	}finally {
    		// Storage is released even when the select throws.
    		if(storage != null) storage.destroy();
    	}
    }
	
}
