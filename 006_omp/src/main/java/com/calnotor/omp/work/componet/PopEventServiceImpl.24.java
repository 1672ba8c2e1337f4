package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeGoodsBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeHeadBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.Date;
import java.util.List;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean>
		implements PopEventService,Runnable{

	
	/**
	 * Imports combination rows into the bill's baccnttypegoodsdet table. Each row either gets
	 * inserted and added to successList, or gets an errmsg and is added to errarray; a failure on
	 * one row never stops the others. The bill header must exist, because a missing one makes bh
	 * null and the method fails before any row is read.
	 */
	public void checkCommon_CombImport1A(ServiceSession session,JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception{
		int row = 0;
		
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh= (BillAccntTypeHeadBean) doSearchOne(json,BillAccntTypeHeadBean.class);
		
		String corpid = bh.getCorpid();
		FStorageOperations fso = this.getStorageOperations();		
		
		Criteria cri = new Criteria();
		Query query = new Query();
		JSONArray list = new JSONArray();
		// One key is reserved per input row, so row i always takes ids.get(i), even when earlier
		// rows were rejected.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();
		String mktStr ="";
		// A mktid of "%" or null means no store restriction. Otherwise the bill's store list is
		// joined into a comma list, e.g. stores 01 and 02 give "01,02", which later limits the
		// manaframe lookup.
		if(bh.getMktid()!=null && !bh.getMktid().equals("%")){
			cri = Criteria.where("billno").is(billno);
			query = new Query(cri);
			List<BillMktBean> mktlist = fso.select(query,BillMktBean.class);
			if(mktlist.size()<1){
				throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！");
			}
			for(int k=0;k<mktlist.size();k++){
				mktStr = mktStr +("," +mktlist.get(k).getMktid());
			}
			// Drops the leading comma. The size check above guarantees at least one entry, so
			// substring(1) is always safe here.
			mktStr = mktStr.substring(1);
		}
		
		
		for (int i = 0; i < array.size(); i++) {

			// Works on a copy, so errmsg is written onto the rows added to errarray and not onto
			// the caller's array.
			JSONObject item = new JSONObject(array.getJSONObject(i));

			// Before rowno is read, the error row is taken as the spreadsheet row, which is the
			// index plus 2 for the header line. After that, rowno replaces it.
			row = i + 2;
			try {
			// 检查导入行号是否为空
			if (item.get("rowno") == null || item.getString("rowno").trim().equalsIgnoreCase("")) {
				item.put("errmsg", "导入行号不能为空或有空内容的行！");
				errarray.add(item);
				continue;
			}
			
			row = item.getInteger("rowno");
			
			String isrepeat = "N";
			int repeatrow = 0;
			String code = "";
			List<BillAccntTypeGoodsBean> pdlist = bh.getBaccnttypegoodsdet();
			
			for(int j = 0;j<pdlist.size();j++){
				// A row counts as a duplicate only against existing popsetmodel "2" lines whose
				// supid, catcode, ppcode, mfid and combcode all match, ignoring case. Missing
				// values on either side compare as "". Only the import side is trimmed.
				if(pdlist.get(j).getPopsetmodel().equals("2") && (item.get("supid") == null ? "" : item.getString("supid").trim()).equalsIgnoreCase(pdlist.get(j).getSupid() == null ? "" : pdlist.get(j).getSupid())
						&&( item.get("catcode") == null ? "" : item.getString("catcode").trim()).equalsIgnoreCase(pdlist.get(j).getCatcode() == null ? "" :pdlist.get(j).getCatcode())
						&&(item.get("ppcode") == null ? "" : item.getString("ppcode").trim()).equalsIgnoreCase(pdlist.get(j).getPpcode() == null ? "" : pdlist.get(j).getPpcode())
						&&(item.get("mfid") == null ? "" : item.getString("mfid").trim()).equalsIgnoreCase(pdlist.get(j).getMfid() == null ?"" : pdlist.get(j).getMfid())
						&&(item.get("combcode") == null ? "" : item.get("combcode").toString()).equalsIgnoreCase(pdlist.get(j).getCombcode() == null ?"" : pdlist.get(j).getCombcode())){
					repeatrow = pdlist.get(j).getRowno();
					code = pdlist.get(j).getSupid();
					isrepeat = "Y";
					break;
				}
			}
			if(isrepeat.equalsIgnoreCase("Y")){
				item.put("errmsg", "供应商、柜组、品类、品牌与单据导入行号["+repeatrow+"]行一致！");
				errarray.add(item);
				continue;
			}
			
			
			// This second check can never fire, because isrepeat has just been reset to "N".
			isrepeat = "N";
			repeatrow = 0;
			if(isrepeat.equalsIgnoreCase("Y")){
				item.put("errmsg", "供应商、柜组、品类、品牌与第["+repeatrow+"]行一致！");
				errarray.add(item);
				continue;
			}
				
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			
			BillAccntTypeGoodsBean bcomb = new BillAccntTypeGoodsBean();
						
			if(! StringUtils.isEmpty(item.get("supid"))){
				jsonpara.clear();
				jsonpara.put("code", item.getString("supid").trim());
				jsonpara.put("jygs", corpid);
				response =RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				// The supplier must match exactly one record. Zero matches and several matches are
				// both rejected, and only one exact hit is accepted.
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1d) {
					item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
					errarray.add(item);
					continue;
				}else if (Double.parseDouble(jobj.get("total_results").toString()) > 1d) {
					item.put("errmsg", "供应商[" + item.getString("supid") + "]在系统中有重复！");
					errarray.add(item);
					continue;
				}
				JSONObject supdata = ((JSONArray)jobj.get("vendor")).getJSONObject(0);
				bcomb.setSupid(com.calnotor.ocp.common.util.MapUtils.getString(supdata, "code", ""));
				bcomb.setSupid_name("[" + com.calnotor.ocp.common.util.MapUtils.getString(supdata, "code", "") + "]" + com.calnotor.ocp.common.util.MapUtils.getString(supdata, "name", ""));
					
			}
			
			
						
			if(!StringUtils.isEmpty(item.get("mfid")) && !item.getString("mfid").trim().equals("")){
				jsonpara.clear();
				jsonpara.put("code", item.getString("mfid").trim());
				if(bh.getMktid()!=null && !bh.getMktid().equals("%"))
					jsonpara.put("org_code", mktStr);
				
				response =RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				// Brand, category and manaframe lookups reject only zero matches. When several
				// match, the first one returned is used.
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1d) {
					item.put("errmsg", "柜组[" + item.getString("mfid") + "]不存在！");
					errarray.add(item);
					continue;
				}
				JSONObject mfdata = ((JSONArray)jobj.get("manaframe")).getJSONObject(0);
				bcomb.setMfid(mfdata.get("code").toString());
				bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
			}
		
			
						
			if(!StringUtils.isEmpty(item.get("catcode")) && !item.getString("catcode").trim().equals("")){
				jsonpara.clear();
				jsonpara.put("code", item.getString("catcode").trim());
				response =RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1d) {
					item.put("errmsg", "商品类别[" + item.getString("catcode") + "]不存在！");
					errarray.add(item);
					continue;
				}
				JSONObject catdata = ((JSONArray)jobj.get("category")).getJSONObject(0);
				bcomb.setCatcode(catdata.get("code").toString());
				bcomb.setCatcode_name("[" + catdata.get("code").toString() + "]" + catdata.get("name").toString());
			}
						
						
			if(!StringUtils.isEmpty(item.get("ppcode")) && !item.getString("ppcode").trim().equals("")){
				jsonpara.clear();
				jsonpara.put("code", item.getString("ppcode").trim());
				response =RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1d) {
					item.put("errmsg", "品牌[" + item.getString("ppcode") + "]不存在！");
					errarray.add(item);
					continue;
				}
				JSONObject ppdata = ((JSONArray)jobj.get("brand")).getJSONObject(0);
				bcomb.setPpcode(ppdata.get("code").toString());
				bcomb.setPpcode_name("[" + ppdata.get("code").toString() + "]" + ppdata.get("name").toString());
			}			
			
								
													
			// Any value other than exactly "Y" or "N" after trimming falls back to "N".
			if (! StringUtils.isEmpty(item.get("popjoinmodel"))) {
				if (!item.getString("popjoinmodel").trim().equals("Y") && !item.getString("popjoinmodel").trim().equals("N")) {
					bcomb.setPopjoinmodel("N");
				}else
					bcomb.setPopjoinmodel(item.getString("popjoinmodel").trim());
			}else
				bcomb.setPopjoinmodel("N");
			
			
			
			// fdmode 2, 3, 4 and 6 are ratios, so popzkfd must lie in 0..1. Modes 1 and 5 are an
			// amount or price, so popzkfd only needs to be 0 or more. Any other mode throws. The
			// catch block below turns these exceptions into row errors and does not abort the
			// import. A missing popzkfd makes getDouble return null, and the comparison then
			// throws.
			if (!StringUtils.isEmpty(item.get("fdmode"))) {
				if (!item.getInteger("fdmode").toString().equals("2") && !item.getInteger("fdmode").toString().equals("3")
						&& !item.getInteger("fdmode").toString().equals("4") && !item.getInteger("fdmode").toString().equals("6")) {
					if(!item.getInteger("fdmode").toString().equals("1") && !item.getInteger("fdmode").toString().equals("5"))
						throw new ServiceException("10000", "第[{0}]行促销承担方式{1}无效！", row, item.getString("fdmode"));
					else{
						String columnname = "";
						if(item.getInteger("fdmode").toString().equals("1"))
							columnname = "新进价";
						else if(item.getInteger("fdmode").toString().equals("5"))
							columnname = "承担金额";
						if (item.getDouble("popzkfd") < 0)
							throw new ServiceException("10000", "第[{0}]行{1}{2}不能小于0！", row, columnname, item.getDouble("popzkfd"));
					}
				}else{
					if(item.getDouble("popzkfd") < 0 || item.getDouble("popzkfd") > 1)
					{
						String columnname = "";
						if(item.getInteger("fdmode").toString().equals("2"))
							columnname = "新扣率";
						else if(item.getInteger("fdmode").toString().equals("3"))
							columnname = "售价承担比例";
						else if(item.getInteger("fdmode").toString().equals("4"))
							columnname = "进价承担比例";
						else if(item.getInteger("fdmode").toString().equals("6"))
							columnname = "新毛利率";
						
						throw new ServiceException("10000", "第[{0}]行{1}必须在0-1之间！", row, columnname);
					}
				}
				// fdmode and popzkfd are set only when fdmode is given. Otherwise they keep the
				// bean's defaults.
				bcomb.setFdmode(item.getInteger("fdmode").toString());
				bcomb.setPopzkfd(item.getDouble("popzkfd"));
			}
			
			
			
			bcomb.setRowno(item.getInteger("rowno"));
			bcomb.setPh_key(ids.get(i));
			bcomb.setPh_timestamp(new Date());
			bcomb.setEnt_id(session.getEnt_id());
			bcomb.setBillno(billno);
			// Imported rows are always stored as popsetmodel "2", the same model the duplicate
			// check compares against.
			bcomb.setPopsetmodel("2");
			// Each row is inserted as soon as it passes, so a later failing row does not undo
			// earlier inserts. Rows inside this file are not checked against each other, because
			// pdlist comes from the header loaded once before the loop.
			storage.insert(bcomb, "baccnttypegoodsdet");
			successList.add(item);
			
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
				continue;
			}
		}
	}
			
}
