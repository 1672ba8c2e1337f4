/*
 * Spring component named goodsservice_6002210 that overrides GoodsService hooks for rows that
 * carry a new purchase price. BillCheckDetail rejects a row whose now_purchase is missing, blank
 * or negative: it writes a retmsg onto the row and appends the row to errarray. baseCheckDetail
 * accepts all rows. mapBillColToDet fills the detail's extdet JSON with prices, a makeup flag, a
 * supplier and popjj, then sets the supplier id and original price on the bean itself.
 */
package com.calnotor.omp.work.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("goodsservice_6002210")
public class GoodsService_6002210 extends GoodsService{
	


	public boolean baseCheckDetail(PopEventHeadBean bh,PopEventDetailBean dets,JSONObject item,JSONObject goodsdata,JSONObject supdata,JSONArray errarray)			 
	{
		return true;
	}	
	
	public boolean BillCheckDetail(PopEventHeadBean bh,PopEventDetailBean bgoods,JSONObject item,JSONObject goodsdata,JSONArray errarray)			 
	{
		if(item.get("now_purchase")==null||item.get("now_purchase").equals(""))
		{
			item.put("retmsg", "请输入新进价");
			errarray.add(item);
			return false;
		}
		// A value of zero passes. Text that is not a number throws NumberFormatException instead
		// of being reported in errarray.
		if(Double.parseDouble(item.get("now_purchase").toString())<0)
		{
			item.put("retmsg", "新进价不能小于0");
			errarray.add(item);
			return false;
		}
		return true;	
	}
	
	public PopEventDetailBean mapBillColToDet(PopEventHeadBean bh,List<BillMktBean> mktdet,List<Long> ids,PopEventDetailBean bgoods,int i,JSONObject item,JSONObject goodsdata)				 
	{
		JSONObject ext = bgoods.getExtdet();
		// A new JSON object is attached to the bean first, so the puts below are kept on the
		// detail.
		if (ext == null) {
			ext = new JSONObject();
			bgoods.setExtdet(ext);
		}
		
		ext.put("purchase",goodsdata.getDouble("purchase_price"));
		ext.put("normal_price",goodsdata.getDouble("n_purchase_price"));
		ext.put("now_purchase",goodsdata.getDouble("now_purchase"));

		// When ispopbc is blank, is_makeup is set to empty. Otherwise a blank is_makeup copies
		// ispopbc. A value such as " y " becomes 1. A value that is neither Y nor N leaves
		// is_makeup unset.
		if(item.get("ispopbc")==null||item.get("ispopbc").equals(""))
		{
			ext.put("is_makeup", "");
		}
		else
		{
			if(item.get("is_makeup")==null||item.get("is_makeup").equals(""))
			{
				ext.put("is_makeup", item.getString("ispopbc"));
			}
			else
			{
				// Y maps to "1", N maps to "2"
				if(item.get("is_makeup").toString().trim().toUpperCase().equals("Y"))
				{
					ext.put("is_makeup", "1");
				}
				else if(item.get("is_makeup").toString().trim().toUpperCase().equals("N"))
				{
					ext.put("is_makeup", "2");
				}
			}
		}
		
		// A non-empty kksupid wins. Without one, a non-empty market list clears the supplier.
		// Otherwise vendor_id A01 with vendor_name Shop gives supid_name "[A01]Shop". If none of
		// these apply, no supplier is written.
		if(item.get("kksupid")==null||item.get("kksupid").equals(""))
		{
			if(mktdet.size()>0)
			{
				ext.put("supid", "");
				ext.put("supid_name", "");
			}
			else if(item.getString("vendor_id")!=null&&!item.getString("vendor_id").equals(""))
			{
				ext.put("supid", item.getString("vendor_id"));
				ext.put("supid_name", "[" + item.getString("vendor_id") + "]" + item.getString("vendor_name"));
			}		
		}
		else
		{
			ext.put("supid", item.getString("kksupid"));
			ext.put("supid_name", "[" + item.getString("kksupid") + "]" + item.getString("kksupid_name"));
		}
		
		
		if(item.get("popjj")!=null&&!item.get("popjj").equals("")){
			ext.put("popjj", item.get("popjj"));
		}
		else
		{
			ext.put("popjj", 0);
		}

		// This throws NullPointerException if goodsdata has no vendor_id.
		bgoods.setSupid(goodsdata.get("vendor_id").toString());
		bgoods.setOriginal_price(goodsdata.getDouble("sale_price"));
		return bgoods;
	}
	
}
