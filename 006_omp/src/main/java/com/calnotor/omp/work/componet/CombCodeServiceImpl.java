/*
 * Looks up the markets tied to a combination code by running the select_combmkt MyBatis statement
 * and returning the rows under mkt.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.work.entity.common.ViewCombcancleBean;
import com.calnotor.omp.work.service.CombCodeService;

import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.combsearch")
/**
 * @ClassName: 组关系维护
 */
public class CombCodeServiceImpl extends BasicComponentService<ViewCombcancleBean> implements CombCodeService {
	
	/**
	 * A null session or empty parameters fail with code 10000 naming the missing argument. A
	 * missing combcode is not rejected and reaches the query as null.
	 */
	public ServiceResponse mktSearch(ServiceSession session, JSONObject jsonparam) throws Exception{
		
		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "session");

		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "param");
		
		Map<String,Object> map=new HashMapCase();
		map.put("combcode", jsonparam.get("combcode"));
		
		JSONObject json=new JSONObject();
		
		SqlSessionTemplate db = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		
		// 查询组合编码对应的门店
		json.put("mkt", db.selectList("select_combmkt",map));

		// Rows are returned as they come under the mkt key; no match yields an empty list.
		return ServiceResponse.buildSuccess(json);
	}

}
