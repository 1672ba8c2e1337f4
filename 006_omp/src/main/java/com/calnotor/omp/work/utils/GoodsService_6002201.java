/*
 * Spring component named goodsservice_6002201 that overrides two per-row hooks of GoodsService:
 * one copies a row's jfmultiple value onto the detail bean, and the detail check accepts every
 * row.
 */
package com.calnotor.omp.work.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("goodsservice_6002201")
public class GoodsService_6002201 extends GoodsService{
	
	public PopEventDetailBean mapBillColToDet(PopEventHeadBean bh,List<BillMktBean> mktdet,List<Long> ids,PopEventDetailBean bgoods,int i,JSONObject item,JSONObject goodsdata)				 
	{
		// The field is set only when the row has a jfmultiple key. A non-blank value is parsed, so
		// non-numeric text throws NumberFormatException. A blank value falls back to the head's
		// multiple when the head's module id equals 6002201 in any case, and to 0.0 otherwise.
		if (item.get("jfmultiple") != null) {
			if (!item.getString("jfmultiple").trim().equals("")) {
				bgoods.setJfmultiple(Double.parseDouble(item.getString("jfmultiple").trim()));
			}  else if(bh.getBillmoduleid().equalsIgnoreCase("6002201")) {
				bgoods.setJfmultiple(bh.getJfmultiple());
			}else
				bgoods.setJfmultiple(0.0d);
		}
		return bgoods;
	}
	
	public boolean BillCheckDetail(PopEventHeadBean bh,PopEventDetailBean bgoods,JSONObject item,JSONObject goodsdata,JSONArray errarray)			 
	{
		return true;
	}
	
}
