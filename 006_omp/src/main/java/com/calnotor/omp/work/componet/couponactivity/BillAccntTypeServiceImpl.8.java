package com.calnotor.omp.work.componet.couponactivity;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeGoodsBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeHeadBean;
import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * @api [组合促银管理] 银行类型服务接口实现
 */

@Component(value = "omp.work.billaccnttype")
public class BillAccntTypeServiceImpl extends BillCommonServiceImpl<BillAccntTypeHeadBean> implements BillAccntTypeService {

	/**
	 * 参加方式选择商品导入分析
	 */
	@Override
	public void checkCommon_CombImport2(ServiceSession session, JSONArray query, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		// Rows are numbered from 2, assuming a spreadsheet whose first row is the header. For
		// example, query index 0 is reported as row 2 and index 5 as row 7.
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = (BillAccntTypeHeadBean) this.doSearchOne(json, BillAccntTypeHeadBean.class);
		String corpid = bh.getCorpid();
		//清除已导入的组合商品明细
		FStorageOperations fso = this.getStorageOperations();
		// Re-importing replaces the earlier import. Every detail row of this bill with popsetmodel
		// "2" is deleted first, and rows with other popsetmodel values are left alone.
		Criteria cri = Criteria.where("billno").is(billno).
				and("popsetmodel").is("2");//参加方式
		Query query2 = new Query(cri);
		fso.delete(query2, BillAccntTypeGoodsBean.class);

		JSONArray ba = new JSONArray();
		// One key is fetched per input row and picked by the same index i. A row that fails or is
		// skipped leaves its key unused, so saved keys need not be consecutive.
		List<Long> keyList = UniqueID.getUniqueIDArray(query.size());// 获取主键

		// 保存单据明细
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();
		//判断表头的门店范围
		String mktStr = "";
		// The store range is built only when the header has a mktid. Otherwise mktStr stays "" and
		// is sent that way as org_code.
		if (bh.getMktid() != null ) {
			//先查询门店范围
			cri = Criteria.where("billno").is(billno);// 单据号
			query2 = new Query(cri);
			List<BillMktBean> mktlist = fso.select(query2, BillMktBean.class);
			// At least one store row is required. This also keeps substring(1) below from running
			// on an empty string.
			if (mktlist.size()<1) {
				throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！", new Object[0]);
			}
			for(int k=0;k<mktlist.size();k++) {
				mktStr = mktStr +","+ mktlist.get(k).getMktid();
			}
			// The leading comma is dropped. For stores A and B the loop builds ",A,B", which
			// becomes "A,B".
			mktStr = mktStr.substring(1);//将门店串起来
		}
		// 导入分析
		for (int i = 0; i < query.size(); i++) {
			// Each row is copied, so errmsg is added to the copy and the caller's query array is
			// not changed.
			JSONObject item = new JSONObject(query.getJSONObject(i));
			row = i + 2;
			// Every exception for a row is caught here, including parse and lookup failures. The
			// row goes to errarray and the import moves on, while rows already inserted stay
			// saved.
			try {
				//获取并判断主数据是否存在
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				BillAccntTypeGoodsBean bcomb = new BillAccntTypeGoodsBean();
					//判断柜组是否存在
					if (!item.get("mfid").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("mfid"));
						// The counter lookup is limited to the header's stores, given as a
						// comma-joined list.
						jsonpara.put("org_code", mktStr);//表头门店范围（多个）
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						// Exactly one master-data match is required. Zero means the code does not
						// exist, and more than one means it is duplicated. Either case records the
						// row and skips it.
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "第[" + row + "]行柜组[" + item.get("mfid")+ "]不存在！");
							errarray.add(item);
							continue;
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "第[" + row + "]行柜组[" + item.get("mfid")+ "]在系统中有重复！");
							errarray.add(item);
							continue;
						}
						// The first array element is taken only after total_results has been
						// checked to be exactly 1.
						JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
						bcomb.setMfid(mfdata.get("code").toString());
						// Display names use the form "[code]name". For example, code 01 with name
						// Food gives "[01]Food".
						bcomb.setMfid_name("[" + mfdata.get("code").toString()+"]"+ mfdata.get("name").toString());
					}					
					//判断商品类别是否存在
					if (!item.get("catcode").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("catcode"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "第[" + row + "]行商品类别[" + item.get("catcode")+ "]不存在！");
							errarray.add(item);
							continue;
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "第[" + row + "]行商品类别[" + item.get("catcode")+ "]在系统中有重复！");
							errarray.add(item);
							continue;
						}
						JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);
						bcomb.setCatcode(catdata.get("code").toString());
						bcomb.setCatcode_name("[" + catdata.get("code").toString()+"]"+ catdata.get("name").toString());
					}					
					//判断品牌是否存在
					if (!item.get("ppcode").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("ppcode"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "第[" + row + "]行品牌[" + item.get("ppcode")+ "]不存在！");
							errarray.add(item);
							continue;
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "第[" + row + "]行品牌[" + item.get("ppcode")+ "]在系统中有重复！");
							errarray.add(item);
							continue;
						}
						JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);
						bcomb.setPpcode(ppdata.get("code").toString());
						bcomb.setPpcode_name("[" + ppdata.get("code").toString()+"]"+ ppdata.get("name").toString()); 
					}					
					//判断价格类型是否存在
					if (!item.get("pricetype").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("pricetype"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.pricetype.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "第[" + row + "]行价格类型[" + item.get("pricetype")+ "]不存在！");
							errarray.add(item);
							continue;
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "第[" + row + "]行价格类型[" + item.get("pricetype")+ "]在系统中有重复！");
							errarray.add(item);
							continue;
						}
						JSONObject ptdata = ((JSONArray) jobj.get("pricetype")).getJSONObject(0);
						bcomb.setPricetype(ptdata.get("code").toString());
						bcomb.setPricetype_name("[" + ptdata.get("code").toString()+"]"+ ptdata.get("name").toString()); 
					}				
					//判断价格参与方式，默认为N:不参加；Y参加营销，N不参加营销
					if(item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")) {
						bcomb.setPopjoinmodel(item.get("popjoinmodel").toString());
					}
					else {
						bcomb.setPopjoinmodel("N");
					}
					//促销折扣
					if(!item.get("popzkfd").equals("")) {
						bcomb.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
					}
					else {
						bcomb.setPopzkfd(1.00);
					}
					// These fields are set only after every lookup for the row has passed, so the
					// row is inserted only if it is fully valid.
					bcomb.setPh_key(keyList.get(i));
					bcomb.setPh_timestamp(new Date());
					bcomb.setEnt_id(session.getEnt_id());
					bcomb.setBillno(billno);
					bcomb.setPopsetmodel("2");//参加方式
				
				// 保存商品数据
				storage.insert(bcomb, "baccnttypegoodsdet");
				// A row is added to successList only after its insert has returned.
				successList.add(item);
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
			}
		}
	}
	
	/**
	 * Same import as checkCommon_CombImport2, but each row also carries a store. Failures are
	 * thrown as ServiceException with {0}/{1} placeholders filled from row and code, and the catch
	 * below turns them into errmsg.
	 */
	@Override
	public void checkCommon_CombImport3(ServiceSession session, JSONArray query, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = (BillAccntTypeHeadBean) this.doSearchOne(json, BillAccntTypeHeadBean.class);
		String corpid = bh.getCorpid();
		//清除已导入的组合商品明细
		FStorageOperations fso = this.getStorageOperations();
		// Rows with popsetmodel "2" are cleared here as well, so CombImport2 and CombImport3
		// replace each other's imported rows.
		Criteria cri = Criteria.where("billno").is(billno).
				and("popsetmodel").is("2");//参加方式
		Query query2 = new Query(cri);
		fso.delete(query2, BillAccntTypeGoodsBean.class);

		JSONArray ba = new JSONArray();
		List<Long> keyList = UniqueID.getUniqueIDArray(query.size());// 获取主键

		// 保存单据明细
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();
		// 导入分析
		for (int i = 0; i < query.size(); i++) {
			JSONObject item = new JSONObject(query.getJSONObject(i));
			row = i + 2;
			try {
				//获取并判断主数据是否存在
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				BillAccntTypeGoodsBean bcomb = new BillAccntTypeGoodsBean();
					//判断门店是否存在,存在则判断时候在单据的门店范围内
					jsonpara.clear();
					jsonpara.put("code", item.get("mktid"));
					jsonpara.put("jygs", corpid);
					// The store lookup always runs, unlike the other codes, because every row must
					// name a store that exists exactly once.
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search",jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
						throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！",new Object[] { row,item.get("mktid") });
					}
					else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
						throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！",new Object[] { row,item.get("mktid") });
					}
					JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
					bcomb.setMktid(orgdata.get("code").toString());
					bcomb.setMktid_name("[" + orgdata.get("code").toString()+"]"+ orgdata.get("name").toString()); 
					//表头区分门店范围全门店和选择门店
					if (bh.getMktid() != null && !bh.getMktid().equals("") && !bh.getMktid().equals("%")) {
						//判断是否在门店范围内
						cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));// 单据号
						query2 = new Query(cri);
						if (fso.select(query2, BillMktBean.class).size() <= 0) {
							throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！",new Object[] { row,item.get("mktid") });
						}
					}
					//判断柜组是否存在
					if (!item.get("mfid").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("mfid"));
						// The counter is searched within the row's own store, not within the
						// header's store list.
						jsonpara.put("org_code", item.get("mktid"));//当前门店
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							throw new ServiceException("10000", "第[{0}]行柜组[{1}]不存在！",new Object[] { row,item.get("mfid") });
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							throw new ServiceException("10000", "第[{0}]行柜组[{1}]在系统中有重复！",new Object[] { row,item.get("mfid") });
						}
						JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
						bcomb.setMfid(mfdata.get("code").toString());
						bcomb.setMfid_name("[" + mfdata.get("code").toString()+"]"+ mfdata.get("name").toString());
					}					
					//判断商品类别是否存在
					if (!item.get("catcode").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("catcode"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							throw new ServiceException("10000", "第[{0}]行商品类别[{1}]不存在！",new Object[] { row,item.get("catcode") });
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							throw new ServiceException("10000", "第[{0}]行商品类别[{1}]在系统中有重复！",new Object[] { row,item.get("catcode") });
						}
						JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);
						bcomb.setCatcode(catdata.get("code").toString());
						bcomb.setCatcode_name("[" + catdata.get("code").toString()+"]"+ catdata.get("name").toString());
					}					
					//判断品牌是否存在
					if (!item.get("ppcode").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("ppcode"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							throw new ServiceException("10000", "第[{0}]行品牌[{1}]不存在！",new Object[] { row,item.get("ppcode") });
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							throw new ServiceException("10000", "第[{0}]行品牌[{1}]在系统中有重复！",new Object[] { row,item.get("ppcode") });
						}
						JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);
						bcomb.setPpcode(ppdata.get("code").toString());
						bcomb.setPpcode_name("[" + ppdata.get("code").toString()+"]"+ ppdata.get("name").toString()); 
					}					
					//判断价格类型是否存在
					if (!item.get("pricetype").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("pricetype"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.pricetype.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							throw new ServiceException("10000", "第[{0}]行价格类型[{1}]不存在！",new Object[] { row,item.get("pricetype") });
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							throw new ServiceException("10000", "第[{0}]行价格类型[{1}]在系统中有重复！",new Object[] { row,item.get("pricetype") });
						}
						JSONObject ptdata = ((JSONArray) jobj.get("pricetype")).getJSONObject(0);
						bcomb.setPricetype(ptdata.get("code").toString());
						bcomb.setPricetype_name("[" + ptdata.get("code").toString()+"]"+ ptdata.get("name").toString()); 
					}	
					//判断价格参与方式，默认为N:不参加；Y参加营销，N不参加营销
					if(item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")) {
						bcomb.setPopjoinmodel(item.get("popjoinmodel").toString());
					}
					else {
						bcomb.setPopjoinmodel("N");
					}
					//促销折扣:固定为1
					bcomb.setPopzkfd(1.00);
					bcomb.setPh_key(keyList.get(i));
					bcomb.setPh_timestamp(new Date());
					bcomb.setEnt_id(session.getEnt_id());
					bcomb.setBillno(billno);
					bcomb.setPopsetmodel("2");//参加方式
				
				// 保存商品数据
				storage.insert(bcomb, "baccnttypegoodsdet");
				successList.add(item);
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
			}
		}
	}

}
