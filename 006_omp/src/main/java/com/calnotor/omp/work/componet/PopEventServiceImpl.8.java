package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {

	/**
	 * 方法功能 :促销调整单明细批量处理 
	 * <p>jsonparam参数说明</p>
	 * <p>billno 单号必填</p>
	 * <p>flag : 必填,D:删除,I:增加,R:还原（不更新彻底删除只修改状态用于还原）</p>
	 * <p>goodscode : 删除的商品列表逗号分割,为空时都不参与调整</p>
	 * <p>goodsList : [{"item_code":"12333","barcode":"12333"}]</p>
	 * <p>eventdetList : 增加或还原的行号体列表</p>
	 * @param session session of the caller
	 * @param jsonparam request parameters
	 * @return result of the operation
	 * @throws Exception 
	 */
	@Override
	public ServiceResponse batchadjdet(ServiceSession session, JSONObject jsonparam) throws Exception {
		if(session==null) return ServiceResponse.buildFailure(session,"50001");
		if(StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003");
		if(StringUtils.isEmpty(jsonparam.get("billno"))) return ServiceResponse.buildFailure(session,"50000","{0} {1} is empty","","billno");
		if(StringUtils.isEmpty(jsonparam.get("flag"))) return ServiceResponse.buildFailure(session,"50000","{0} {1} is empty","","flag");
		String billno = jsonparam.getString("billno");
		//获取单据信息
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = (PopEventHeadBean) this.doSearchOne(json, PopEventHeadBean.class);
		
		// bh is used without a null check, so a billno with no matching bill fails here with an
		// exception rather than a failure response.
		if (bh.getBillstatus().equals("Y")) throw new ServiceException("10000","[{0}]单据已审核,不能修改!",new Object[] {billno});	
		if (bh.getBillstatus().equals("C")) throw new ServiceException("10000","[{0}]单据已取消,不能修改!",new Object[] {billno});	
		
		String flag = jsonparam.getString("flag");
		// Any flag other than D or I, including R, gets the generic word; an unknown flag does
		// nothing and still returns success.
		String operdesc = flag.equals("D")?"剔除":flag.equals("I")?"增加":"操作";
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			if(flag.equals("D")){
				if(!StringUtils.isEmpty(jsonparam.get("goodscode"))){
					String[] goods_arr = jsonparam.getString("goodscode").split(",");
					//判断商品代码是否在单据中
					List<PopEventDetailBean> det = bh.getPopeventdetail();
					for(String code:goods_arr) {
						boolean ibhave = false;
						for(PopEventDetailBean row:det) {
							if(!(row.getPopsetmodel().equals("1") || row.getPopsetmodel().equals("7"))) continue;
							if(code.equals(row.getGbid()) || code.equals(row.getGbbarcode())) {
								ibhave = true;
								break;
							}
						}
						if(!ibhave) return ServiceResponse.buildFailure(session,"50000","商品[{0}]不在单据中，不能剔除!",code);
					}
					Criteria criteria=Criteria.where("ent_id").is(bh.getEnt_id()).and("billno").is(bh.getBillno());//主从表连接字段
					criteria.and("popsetmodel").in("1,7".split(","));
					Criteria criteria_gbid = Criteria.where("gbid").in(goods_arr);
					Criteria criteria_gbbarcode = Criteria.where("gbbarcode").in(goods_arr);
					// A code may match either gbid or gbbarcode; the OR sits inside an AND so the
					// ent_id, billno and popsetmodel conditions still hold.
					criteria.andOperator(new Criteria().orOperator(criteria_gbid, criteria_gbbarcode));
					Query query = new Query(criteria);
					// Validation of every code finishes before this delete runs, so one unknown
					// code returns a failure without removing any row.
					storage.delete(query, PopEventDetailBean.class);
				}
				if(!StringUtils.isEmpty(jsonparam.get("goodsList"))){
					JSONArray goodsList = jsonparam.getJSONArray("goodsList");
					//判断商品代码是否在单据中
					List<String> gbids = new ArrayList<String>();
					List<String> gbbarcodes = new ArrayList<String>();
					List<PopEventDetailBean> det = bh.getPopeventdetail();
					for(Object obj: goodsList) {
						@SuppressWarnings("unchecked")
						Map<String,Object> goods_row = (Map<String, Object>) obj;
						boolean ibhave = false;
						for(PopEventDetailBean row:det) {
							if(!(row.getPopsetmodel().equals("1") || row.getPopsetmodel().equals("7"))) continue;
							// Unlike the goodscode branch, both item_code and barcode must match
							// the same row; a missing key compares as "".
							if(MapUtils.getString(goods_row, "item_code", "").equals(row.getGbid()) && MapUtils.getString(goods_row, "barcode","").equals(row.getGbbarcode())) {
								ibhave = true;
								break;
							}
						}
						if(!ibhave) return ServiceResponse.buildFailure(session,"50000","商品条码[{0}]不在单据中，不能剔除!",MapUtils.getString(goods_row, "barcode",""));
						gbids.add(MapUtils.getString(goods_row, "item_code",""));
						gbbarcodes.add(MapUtils.getString(goods_row, "barcode",""));
					}
					Criteria criteria=Criteria.where("ent_id").is(bh.getEnt_id()).and("billno").is(bh.getBillno());//主从表连接字段
					criteria.and("popsetmodel").in("1,7".split(","));
					// gbid and gbbarcode are filtered as two independent IN lists, not as pairs,
					// so a row whose gbid comes from one entry and barcode from another also
					// matches. Example: entries (A,1) and (B,2) also select a row (A,2).
					criteria.and("gbid").in(gbids);
					criteria.and("gbbarcode").in(gbbarcodes);
					Query query = new Query(criteria);
					storage.delete(query, PopEventDetailBean.class);
				}			
			}else if(flag.equals("I")){
				if(!StringUtils.isEmpty(jsonparam.get("eventdetList"))) {
					JSONArray eventdetList = jsonparam.getJSONArray("eventdetList");
					//过滤重复的sourcephkey数据
					JSONArray list = new JSONArray();
					for(int i=0;i<eventdetList.size();i++) {
						JSONObject row = eventdetList.getJSONObject(i);
						// Each added row is marked "I" so the detail save inserts it rather than
						// updating an existing row.
						row.put("flag", "I");
						//网页档期增补行号表中新增
						if(bh.getBillmoduleid().equals("6002289") || bh.getBillmoduleid().equals("6002290")) {
							row.put("popjoinmodel","E");
						}
						// Rows without a sourcephkey, or a bill with no details yet, are always
						// added; only a sourcephkey already on the bill is dropped.
						if(!StringUtils.isEmpty(row.get("sourcephkey")) && !StringUtils.isEmpty(bh.getPopeventdetail())) {
							boolean ibrepeat = false;
							for(PopEventDetailBean det:bh.getPopeventdetail()) {
								// This compares with ==; if getSourcephkey returns a boxed Long,
								// values outside the small cached range never compare equal, so
								// duplicates would not be skipped.
								if(det.getSourcephkey()==row.getLong("sourcephkey")) {
									ibrepeat = true;
									break;
								}
							}
							if(ibrepeat) continue;
						}
						list.add(row);						
					}
					
					JSONObject param = new JSONObject();
					param.put("billno", bh.getBillno());
					param.put("ph_key", bh.getPh_key());
					// flag "U" makes the common save treat this as an update of the existing head
					// identified by billno and ph_key, carrying only the new detail rows.
					param.put("flag", "U");
					param.put("popeventdetail", list);
					
					super.save(session, param.toJSONString());
				}
			}else if(flag.equals("R")){
				if(!StringUtils.isEmpty(jsonparam.get("eventdetList"))) {
					JSONArray eventdetList = jsonparam.getJSONArray("eventdetList");
					JSONArray list = new JSONArray();
					List<Long> phkeys = new ArrayList<Long>();
					for(int i=0;i<eventdetList.size();i++) {
						JSONObject row = eventdetList.getJSONObject(i);
						// Rows without a ph_key are skipped; if none remain, no update is issued
						// and the call still reports success.
						if(StringUtils.isEmpty(row.get("ph_key"))) continue;
						phkeys.add(row.getLong("ph_key"));
					}
					//还原数据
					if(phkeys.size()>0) {
						Criteria criteria=Criteria.where("ent_id").is(bh.getEnt_id()).and("billno").is(billno);//主从表连接字段
						criteria.and("ph_key").in(phkeys);
						// Only rows currently at popsetmodel "7" are switched back to "1"; rows in
						// any other state, and ph_keys not on this bill, are left untouched.
						criteria.and("popsetmodel").is("7");
						Query query = new Query(criteria);
						Update upt = new Update();
						upt.set("popsetmodel", "1");
						storage.update(query, upt, PopEventDetailBean.class);
					}
				}
			}
		} finally {
			if(storage != null) {
				storage.destroy();
			}
		}	
				
		return ServiceResponse.buildSuccess("商品".concat(operdesc).concat("完成"));
	}
	
	/**
	 * Rounds a price by precision type: "0" half-up to 0.01, "1" half-up to 0.1, "2" down to 0.1,
	 * "3" half-up to 1, "4" down to 1, "5" up to 0.1, "6" up to 1; any other type returns the
	 * price unchanged. Example: 12.345 gives 12.35, 12.3, 12.3, 12.0, 12.0, 12.4, 13.0.
	 */
	private float priceConvert(float price,String type)
	{
		float value;
		if(type.equals("0"))
		{
			value=(float)Math.round(price*100)/100;
		}
		else if(type.equals("1"))
		{
			value=(float)Math.round(price*10)/10;
		}
		else if(type.equals("2"))
		{
			value=(float)(Math.floor(price*10)/10.0);
		}
		else if(type.equals("3"))
		{
			value=(float)Math.round(price);
		}
		else if(type.equals("4"))
		{
			value=(int)Math.floor(price);
		}
		else if(type.equals("5"))
		{
			value=(float)(Math.ceil(price*10)/10.0);
		}
		else if(type.equals("6"))
		{
			value=(int)Math.ceil(price);
		}
		else
		{
			value=price;
		}
		return value;
	} 
	
	private boolean isInteger(String str){
		if(str==null || "".equals(str)){
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]+");
		return pattern.matcher(str).matches(); 
    }		
	
	private boolean isDecimal(String str){
		if(str==null || "".equals(str)){
			return false;
		}
		// Every part is optional, so "5", "5.", ".5" and "." all match; "." then fails in
		// Double.parseDouble.
		Pattern pattern = Pattern.compile("[0-9]*(\\.?)[0-9]*");
		return pattern.matcher(str).matches(); 
    }	 
	public void checkNewjj(String modifytype,List<PopEventDetailBean> list,String editvalue,JSONArray successList,JSONArray errarray)
	{
		// The format error is recorded but the method continues, so a malformed value reaches
		// parseDouble below and throws.
		if(!(isInteger(editvalue) || isDecimal(editvalue))){
			//format is error and add error message
			JSONObject errItem=new JSONObject();
			errItem.put("retmsg","新近价必须为整型或者浮点型！");
			errarray.add(errItem);
		}
		//非提高进价时进行判断提高进价
		if(!modifytype.equals("3") && !modifytype.equals("4"))
		{
			for(int i=0;list!=null&&i<list.size();i++)
			{	
				PopEventDetailBean item=list.get(i);
				double shoujia=list.get(i).getDisprice();
				// A row fails when the discounted price is below the new cost, or when the new
				// cost exceeds the old cost; only rows passing both go to successList.
				if (shoujia<Double.parseDouble(editvalue))
				{
					int rowno=list.get(i).getRowno();
					JSONObject errItem=new JSONObject();
					errItem.put("rowno",rowno);
					errItem.put("retmsg","行号为"+rowno+"的折后价小于商品新进价！");
					errarray.add(errItem);
				}
				else
				{
					double oldjj=list.get(i).getOldjj();
					if(Double.parseDouble(editvalue)>oldjj){
						int rowno=list.get(i).getRowno();
						JSONObject errItem=new JSONObject();
						errItem.put("rowno",rowno);
						errItem.put("retmsg","行号为"+rowno+"的新进价高于原进价！");
						errarray.add(errItem);
					}else
					{
						successList.add(item);
					}
					
				}
			}
		}
	}
	public void checkDisprice(String prcprecision,int billmktlength,String modifytype,List<PopEventDetailBean> list,String editvalue,JSONArray successList,JSONArray errarray)
	{
		if(!(isInteger(editvalue) || isDecimal(editvalue))){
			//format is error and add error message
			JSONObject errItem=new JSONObject();
			errItem.put("retmsg","折后价必须为整型或者浮点型！");
			errarray.add(errItem);
		}
		if (Double.parseDouble(editvalue)<=0){
			JSONObject errItem=new JSONObject();
			errItem.put("retmsg","折后价不允许小于等于0！");
			errarray.add(errItem);
		}
		// The entered price is rounded once by the bill's precision before it is compared with
		// every row.
		float disprice=priceConvert(Float.parseFloat(editvalue),prcprecision);
		for(int i=0;list!=null&&i<list.size();i++)
		{
			PopEventDetailBean item=list.get(i);
			String mfid=list.get(i).getMfid();
			String popsetmodel=list.get(i).getPopsetmodel();
			double newjj=list.get(i).getNewjj();
			double oldprice=list.get(i).getOldprice();
			if(!modifytype.equals("3") && !modifytype.equals("4") && disprice<newjj)
			{
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的折后价小于商品新进价！");
				errarray.add(errItem);
			}
			else if(popsetmodel.equals("1") && (!mfid.toUpperCase().equals("ALL") || billmktlength==1))
			{
				if (disprice>oldprice)
				{
					int rowno=list.get(i).getRowno();
					JSONObject errItem=new JSONObject();
					errItem.put("rowno",rowno);
					errItem.put("retmsg","行号为"+rowno+"的新售价高于原售价！");
					errarray.add(errItem);
				}
				else
				{
					successList.add(item);
				}
			}
		}
	}
	public void checkDisrate(String prcprecision,int billmktlength,String modifytype,List<PopEventDetailBean> list,String editvalue,JSONArray successList,JSONArray errarray)
	{
		if(!(isInteger(editvalue) || isDecimal(editvalue))){
			//format is error and add error message
			JSONObject errItem=new JSONObject();
			errItem.put("retmsg","折扣率必须为整型或者浮点型！");
			errarray.add(errItem);
		}
		for(int i=0;list!=null&&i<list.size();i++)
		{	
			PopEventDetailBean item=list.get(i);
			String mfid=list.get(i).getMfid();
			String popsetmodel=list.get(i).getPopsetmodel();
			double newjj=list.get(i).getNewjj();
			double oldprice=list.get(i).getOldprice();
			// The rate multiplies the old price, so 0.8 on 10.00 gives 8.00 before rounding; the
			// result is rounded per row.
			float disprice=(float)(oldprice*Double.parseDouble(editvalue));
			disprice=priceConvert(disprice,prcprecision);
			if(!modifytype.equals("3") && !modifytype.equals("4") && disprice<newjj)
			{
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的折后价小于商品新进价！");
				errarray.add(errItem);
			}else if(popsetmodel.equals("1") && (!mfid.toUpperCase().equals("ALL") || billmktlength==1) && disprice>oldprice)
			{
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的新售价高于原售价！");
				errarray.add(errItem);
			}else if (disprice<=0){
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的新售价不允许小于等于0！");
				errarray.add(errItem);
			}
			else
			{
				successList.add(item);
			}
		}
	}
	public void checkDisamt(String prcprecision,int billmktlength,String modifytype,List<PopEventDetailBean> list,String editvalue,JSONArray successList,JSONArray errarray)
	{
		if(!(isInteger(editvalue) || isDecimal(editvalue))){
			//format is error and add error message
			JSONObject errItem=new JSONObject();
			errItem.put("retmsg","折扣金额必须为整型或者浮点型！");
			errarray.add(errItem);
		}
		for(int i=0;list!=null&&i<list.size();i++)
		{
			PopEventDetailBean item=list.get(i);
			String mfid=list.get(i).getMfid();
			String popsetmodel=list.get(i).getPopsetmodel();
			double newjj=list.get(i).getNewjj();
			double oldprice=list.get(i).getOldprice();
			// The amount is subtracted from the old price, so 2 off 10.00 gives 8.00; a result at
			// or below zero is rejected further down.
			float disprice=(float)(oldprice-Double.parseDouble(editvalue));
			disprice=priceConvert(disprice,prcprecision);
			if(!modifytype.equals("3") && !modifytype.equals("4") && disprice<newjj)
			{
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的折后价小于商品新进价！");
				errarray.add(errItem);
			}else if (popsetmodel.equals("1") && (!mfid.toUpperCase().equals("ALL") || billmktlength==1) && disprice>oldprice)
			{
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的新售价高于原售价！");
				errarray.add(errItem);
			}else if (disprice<=0){
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的新导入行号不允许小于等于0！");
				errarray.add(errItem);
			}
			else
			{
				successList.add(item);
			}
		}
	}
}
