/*
 * Search service for centermkt records. It scopes every query to the caller's enterprise, fills in
 * a default jygs from configuration, and returns the matching rows with their total count.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.work.entity.common.CentermktBean;
import com.calnotor.omp.work.service.CentermktService;

import java.util.List;

import org.springframework.util.StringUtils;

/**
 * @ClassName: 账套信息维护服务 @Description: 用于维护系统中的账套信息
 */
public class CentermktServiceImpl extends BasicComponentService<CentermktBean> implements CentermktService {

	/**
	 * Optional configured default for the jygs filter; when null or empty, no default is applied.
	 */
	private String jygs = null;

	public String getJygs() {
		return jygs;
	}

	public void setJygs(String jygs) {
		this.jygs = jygs;
	}

	@Override
	public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");
			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, "50003");

			// 按照租户id区分数据
			jsonparam.put("ent_id", session.getEnt_id());
			// ent_id from the session overwrites any value sent in the request, while jygs is
			// filled in only when the request has none of its own.
			if (jsonparam.get("jygs") == null && !StringUtils.isEmpty(jygs)) {
				jsonparam.put("jygs", jygs);
			}
			StringBuffer total = new StringBuffer();
			List<?> list = null;
			// A non-empty fields entry selects map results instead of whole beans; either search
			// writes the total count into total, which is parsed as a long below.
			if (StringUtils.isEmpty(jsonparam.get("fields"))) {
				list = doSearch(jsonparam, getBeanClass(), total);
			} else {
				list = doSearchForMap(jsonparam, getBeanClass(), total);
			}

			// 准备返回数据
			JSONObject respdata = new JSONObject();
			respdata.put("total_results", Long.parseLong(total.toString()));
			respdata.put(getBeanTable(), list);
			return ServiceResponse.buildSuccess(respdata);

		} catch (ServiceException ex) {
			// A ServiceException is logged and turned into a failure response that keeps its error
			// code and arguments.
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
}
