package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.HashMap;
import java.util.Map;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

// This file shows part of the class PopEventServiceImpl. This part checks one POP event item
// against its bill module and builds the map of values to save, or returns an error result.
// Members used here but declared in other parts of the class:
//   public double doubleConvert(double f, String precision)
@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService,
																							Runnable {
	/**
	 *	检查门店提单明细是否正确，不正确时返回带 retcode/retmsg 的错误信息
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public  Map<String, Object>  Verifyeffect6002203_1(JSONObject item ,JSONObject para ,String billmoudleid ,String billno ,Long ent_id){
		// Builds the row to save; any validation failure returns the same map with retcode "-1"
		// and retmsg set, and the fields filled so far are left in it.
		Map<String, Object> impdet = new HashMap<String, Object>();
		boolean multeorg  = false;
		// Throws a NullPointerException if the item has no mfid; "all" matches in any case because
		// of toUpperCase.
		if(item.getString("mfid").toUpperCase().equals("ALL") ){//当导入数据为全部门店
			// indexOf(",") > 0 only counts a comma after the first character, so a single org
			// code, or a list starting with a comma, stays single-org.
			if(para.getString("org_code").indexOf(",") >0){//并且机构选择了多个门店
				multeorg  = true;
			}
		}
		impdet.put("rowno", item.getInteger("rowno"));
		impdet.put("billno", billno);
		impdet.put("ent_id", ent_id);
		// Keeps the first 7 characters, so "6002203_1" is stored as "6002203". A module id shorter
		// than 7 throws.
		impdet.put("billmoudleid", billmoudleid.substring(0, 7));
		impdet.put("mfid", item.getString("mfid").trim());//门店
		impdet.put("mfid_name", "["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));
		impdet.put("gbbarcode", item.getString("barcode").trim());//条码
		impdet.put("gbid", item.getString("item_code").trim());//商品编码

		impdet.put("gbname", item.getString("item_name").trim());//商品名称
		impdet.put("oldjj", item.getDouble("purchase_price"));//原进价
		impdet.put("oldprice", item.getDouble("sale_price"));//原售价
		impdet.put("wmid", item.getString("trading_term"));//供应商

		impdet.put("status", item.getString("status"));//商品状态

		impdet.put("goodstype", item.getString("mattype"));
		impdet.put("catcode", item.getString("cat_code").trim());//类别
		impdet.put("catcode_name", "["+item.getString("cat_code").trim()+"]"+item.getString("cat_name"));
		impdet.put("ppcode", item.getString("brand_code").trim());//品牌
		impdet.put("ppcode_name", "["+item.getString("brand_code").trim()+"]"+item.getString("brand_name"));
		
		// A missing or empty popjoinmodel is stored as "N".
		impdet.put("popjoinmodel", item.get("popjoinmodel")  != null && !item.get("popjoinmodel").equals("") ? item.get("popjoinmodel") : "N");//未填写默认为非联营
		impdet.put("popsetmodel", "1");//扣率设置模式
		// Module 6002214_1 skips all pricing and limit checks and only fills the deductible
		// supplier, in the else branch at the end.
		if(!billmoudleid.equals("6002214_1")){//当不等于商品供应商批量维护的暂不支持门店等机构
			if(billmoudleid.equals("6002207_1")){
				// Module 6002207_1 only accepts items whose status is "7". A null status throws
				// here.
				if( !item.getString("status").equals("7")){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "不属于异常出清状态");
					return  impdet;
				}
				if( !StringUtils.isEmpty(item.get("activeflag"))){
					impdet.put("gbactiveflag", item.getString("activeflag").trim());//参加活动标记
				}else{
					impdet.put("gbactiveflag", "");//参加活动标记
				}
			}
			// With several orgs the deductible supplier fields are cleared. The later
			// kksupid/vendor_id block may still fill them again.
			if(multeorg){//为多机构的
				impdet.put("ispopkk", "");//扣货商品及供应商
				impdet.put("kksupid", "");//可扣货供应商
				impdet.put("kksupid_name", "");//可扣货供应商名称
				if(item.get("popzkfd") != null  && !item.get("popzkfd").equals("")){//获取明细联营联至
					impdet.put("popzkfd",  item.getDouble("popzkfd"));//供应商折扣承担
				}else{
					//明细没有，就取头档
					impdet.put("popzkfd", para.getDouble("popzkfd"));//供应商折扣承担
				}

			}else{
				 if(item.get("ispopkk")  !=null && !item.get("ispopkk").equals("") ){
						impdet.put("ispopkk", item.getString("ispopkk"));//扣货商品及供应商空框表示非可扣货商品，2表示费可扣货商品
						// ispopkk "2" forces the supplier discount share to 0 and ignores both the
						// item and header values.
						if(impdet.get("ispopkk").toString().equals("2")){//根据是否为可扣货商品去判断扣货费率
							impdet.put("popzkfd", 0);
							
						}else{
							if(item.get("popzkfd") != null  && !item.get("popzkfd").equals("")){//获取明细联营联至
								impdet.put("popzkfd",  item.getDouble("popzkfd"));//供应商折扣承担
							}else{
								//明细没有，就取头档
								impdet.put("popzkfd", para.getDouble("popzkfd"));//供应商折扣承担
							}
						}
				}else{
					impdet.put("ispopkk", "");//扣货商品及供应商
					if(item.get("popzkfd") != null  && !item.get("popzkfd").equals("")){//获取明细联营联至
						impdet.put("popzkfd",  item.getDouble("popzkfd"));//供应商折扣承担
					}else{
						//明细没有，就取头档
						impdet.put("popzkfd", para.getDouble("popzkfd"));//供应商折扣承担
					}
				}
			}
			// kksupid takes priority over vendor_id; if both are empty the keys stay as set above
			// or stay absent.
			if(item.get("kksupid") != null && !item.get("kksupid").equals("")){//如果供应商不为空
				impdet.put("kksupid", item.getString("kksupid"));//可扣货供应商只要都填写，谁有空，就是谁
				impdet.put("kksupid_name", "["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));//可扣货供应商名称
			}else if(item.getString("vendor_id") != null && !item.getString("vendor_id").equals("")){
				impdet.put("kksupid", item.getString("vendor_id"));//可扣货供应商只要都填写，谁有空，就是谁
				impdet.put("kksupid_name", "["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));//可扣货供应商名称
			}
			// Empty limit and threshold fields default to the integer 0, not 0.0. Readers of the
			// map must accept both types.
			if(item.get("popjj") !=null && !item.get("popjj").equals("") ){
				impdet.put("popjj", Double.parseDouble(item.get("popjj").toString()));//高扣货商品的控制进价
			}else{
				impdet.put("popjj", 0);//高扣货商品的控制进价
			}
			if(item.get("orderlimit") !=null && !item.get("orderlimit").equals("") ){
				impdet.put("orderlimit", Double.parseDouble(item.get("orderlimit").toString()));//单笔订货上限
			}else{
				impdet.put("orderlimit", 0);//单笔订货上限
			}
			if(item.get("custdaylimit") !=null && !item.get("custdaylimit").equals("") ){
				impdet.put("custdaylimit", Double.parseDouble(item.get("custdaylimit").toString()));//门店单日限购
			}else{
				impdet.put("custdaylimit", 0);//门店单日限购数量
			}
			if(item.get("custtotlimit") !=null && !item.get("custtotlimit").equals("") ){
				impdet.put("custtotlimit", Double.parseDouble(item.get("custtotlimit").toString()));//门店累计限购
			}else{
				impdet.put("custtotlimit", 0);//门店累计限购数量
			}
			if(item.get("topicdaylimit") !=null && !item.get("topicdaylimit").equals("") ){
				impdet.put("topicdaylimit", Double.parseDouble(item.get("topicdaylimit").toString()));//全国单日限购
			}else{
				impdet.put("topicdaylimit", 0);//全国单日限购
			}
			if(item.get("topictotlimit") !=null && !item.get("topictotlimit").equals("") ){
				impdet.put("topictotlimit", Double.parseDouble(item.get("topictotlimit").toString()));//全国累计限购数量
			}else{
				impdet.put("topictotlimit", 0);//全国累计限购数量
			}
			if(!StringUtils.isEmpty(item.get("popzkmk")) ){
				// Values outside 0..1 are rejected; the bounds 0 and 1 themselves are allowed.
				if( Double.parseDouble(item.get("popzkmk").toString()) >1 || Double.parseDouble(item.get("popzkmk").toString()) < 0 ){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "折扣门槛不在0-1范围内");
					return  impdet;
				}
				impdet.put("popzkmk", Double.parseDouble(item.get("popzkmk").toString()));//折扣门槛
			}else{
				impdet.put("popzkmk", 0);//折扣门槛
			}
			// Throws a NullPointerException if the header has no modifytype or no fdmode.
			String modifytype = para.get("modifytype").toString();//调价方式（0:来源,1:毛利,2:成交价,3:进价,4:供应商扣率）
			String fdmode = para.get("fdmode").toString();//费用承担
			// popzkfd is null only when neither the item nor the header provides it.
			if( impdet.get("popzkfd") == null || impdet.get("popzkfd").equals("") ){
				impdet.put("retcode", "-1");
				impdet.put("retmsg", "请输入供应商折扣承担");
				return  impdet;
			}
			double popzkfd = Double.parseDouble(impdet.get("popzkfd").toString());
			if(popzkfd <0 || popzkfd >1){
				impdet.put("retcode", "-1");
				impdet.put("retmsg", "供应商折扣承担只能0-1之间");
				return  impdet;
			}
			
			// Module 6002201_1 leaves newjj unset, so the later newjj comparisons for 6002203_1
			// and 6002206_1 run only for modules other than 6002201_1.
			if(!billmoudleid.equals("6002201_1") ){
				// Only fdmode "1" accepts a new purchase price from the item; otherwise newjj is
				// always the original purchase price.
				if(fdmode.equals("1")){//当为商品组织属性的是否承担的时候
					if( item.get("newjj") != null && !item.get("newjj").equals("") ){
						impdet.put("newjj", Double.parseDouble(item.get("newjj").toString()));
					}else{
						impdet.put("newjj", item.getDouble("purchase_price"));//新进价为空时取原进价
					}
					if( Double.parseDouble(impdet.get("newjj").toString()) < 0 ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新进价不能小于0");
						return  impdet;
					}
				}else{
					impdet.put("newjj", item.getDouble("purchase_price"));//取原进价
				}
				
				// modifytype 3 (purchase price) and 4 (supplier rate) allow a sale price below the
				// new purchase price.
				if(!modifytype.equals("3")  && !modifytype.equals("4") && item.getDouble("sale_price") < Double.parseDouble(impdet.get("newjj").toString())){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "售价不允许小于商品新进价");
					return  impdet;
				}
			}
			
			// The discount form fields are validated only for modules 6002203_1 and 6002206_1.
			if(billmoudleid.equals("6002203_1") || billmoudleid.equals("6002206_1")){
				if( item.getString("prcmode") == null || item.getString("prcmode").equals("") ){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "请输入折扣形式");
					return  impdet;
				}
				impdet.put("prcmode", item.getString("prcmode"));//折扣形式，1:指定成交价,2:折扣率,3:减价
				
				// A precision of "0" means no rounding through doubleConvert.
				String Precision = para.get("precision") == null ? "0":para.get("precision").toString();//单据精度，未设置时为0
				
				// This check guards the division by sale_price below for form 1. Form 3 has no
				// such guard, so a zero sale price there gives a disrate of Infinity or NaN.
				if( impdet.get("prcmode").toString().equals("1") && item.getDouble("sale_price") == 0 ){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "售价为0的商品不允许设置成指定成交价");
					return  impdet;
				}
				
				if( impdet.get("prcmode").toString().equals("1") ){//如果折扣形式为指定成交价
					if( item.get("disprice") == null || item.get("disprice").equals("") ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入折后价");
						return  impdet;
					}
					if(Double.parseDouble(item.get("disprice").toString()) <= 0.00 ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "折后价不能小于等于0");
						return  impdet;
					}

					// The unrounded disprice is put first and is used by the
					// higher-than-sale-price check. The rounded value replaces it at the end.
					double disprice = item.getDouble("disprice");
					impdet.put("disprice", disprice);
					//取单据精度
					if(!Precision.equals("0"))
						disprice = doubleConvert(disprice, Precision);
					
					double disrate = 0.00;
					double disamt = 0.00;
					// disamt and disrate use the rounded price. Example: sale 10, disprice 8 gives
					// disamt 2 and disrate 0.8.
					disamt = item.getDouble("sale_price") - disprice;

					disrate = disprice / item.getDouble("sale_price");

					// With several orgs the sale price ceiling is not checked; only the purchase
					// price ceiling applies.
					if( multeorg ){//为多机构的
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}else{//为单个门店的
						if( Double.parseDouble(impdet.get("disprice").toString()) > item.getDouble("sale_price") ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许高于原售价");
							return  impdet;
						}
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}
					// This compares the unrounded disprice still held in the map, not the rounded
					// local value.
					if(!modifytype.equals("3")  && !modifytype.equals("4") && Double.parseDouble(impdet.get("disprice").toString()) < Double.parseDouble(impdet.get("newjj").toString())){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新售价不允许低于新进价");
						return  impdet;
					}
					impdet.put("disprice",disprice);//折后价
					impdet.put("disrate", disrate );//折扣率
					impdet.put("disamt", disamt );//减价
				}else if(item.getString("prcmode").equals("2") ){//如果折扣形式为折扣率
					
					if( item.get("disrate") == null || item.get("disrate").equals("") ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入折扣率");
						return  impdet;
					}
					if( Double.parseDouble(item.get("disrate").toString()) >1 || Double.parseDouble(item.get("disrate").toString()) < 0 ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "折扣率只能在0-1之间");
						return  impdet;
					}
					double disprice = 0.00;
					double disamt = 0.00;
					// Example: sale 20 × rate 0.85 = 17 before rounding. disamt = 20 − 17 = 3.
					disprice = item.getDouble("sale_price")*item.getDouble("disrate");
					//取单据精度
					if(!Precision.equals("0"))
						disprice = doubleConvert(disprice, Precision);
					disamt = item.getDouble("sale_price")-disprice;
					if( multeorg ){//为多机构的
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}else{
						if( disprice > item.getDouble("sale_price") ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许高于原售价");
							return  impdet;
						}
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}
					if(!modifytype.equals("3")  && !modifytype.equals("4") && disprice < Double.parseDouble(impdet.get("newjj").toString())){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新售价不允许低于新进价");
						return  impdet;
					}
					impdet.put("disprice", disprice);//折后价
					// The raw item value is stored here, not a parsed double.
					impdet.put("disrate", item.get("disrate") );//折扣率
					impdet.put("disamt", disamt );//减价
				}else{
					// Any prcmode other than 1, 2 or 3 is rejected here, after the checks for
					// forms 1 and 2.
					if( !item.getString("prcmode").equals("3") ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "折扣方式不正确");
						return  impdet;
					}
					if( item.get("disamt") == null || item.get("disamt").equals("") ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入减价金额");
						return  impdet;
					}
					if( Double.parseDouble(item.get("disamt").toString()) < 0 ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "减价金额不能小于0");
						return  impdet;
					}
					double disprice = 0.00;
					double disrate = 0.000000;
					// Example: sale 20 − 5 = 15, so disrate = 0.75. A disamt larger than the sale
					// price gives a negative disprice, which is only caught when modifytype is not
					// 3 or 4.
					disprice = item.getDouble("sale_price") -item.getDouble("disamt");
					//取单据精度
					if(!Precision.equals("0"))
						disprice = doubleConvert(disprice, Precision);
					disrate = disprice / item.getDouble("sale_price");
					if( multeorg ){//为多机构的
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}else{
						if( disprice > item.getDouble("sale_price") ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许高于原售价");
							return  impdet;
						}
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}
					if(!modifytype.equals("3")  && !modifytype.equals("4") && disprice < Double.parseDouble(impdet.get("newjj").toString())){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新售价不允许低于新进价");
						return  impdet;
					}
					impdet.put("disprice", disprice);//折后价
					impdet.put("disrate", disrate );//折扣率
					// The raw item value is stored here, so it is not re-derived from the rounded
					// disprice.
					impdet.put("disamt",item.get("disamt") );//减价
				}
			}

		}else{
			if(multeorg){
				impdet.put("ispopkk", "");//扣货商品及供应商
				impdet.put("kksupid", "");//可扣货供应商
				impdet.put("kksupid_name", "");//可扣货供应商名称
			}else{
				// Unlike the branch above, vendor_id is checked afterwards and overwrites kksupid
				// when both are filled.
				if(item.get("kksupid") != null && !item.get("kksupid").equals("")){//如果供应商不为空
					impdet.put("kksupid", item.getString("kksupid"));//可扣货供应商
					impdet.put("kksupid_name", "["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));//可扣货供应商名称
				}
				if(item.getString("vendor_id") != null && !item.getString("vendor_id").equals("")){
					impdet.put("kksupid", item.getString("vendor_id"));//有供应商编号时以其为准
					impdet.put("kksupid_name", "["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));//可扣货供应商名称
				}
			}
		}

		// Success is signalled by the absence of retcode.
		return impdet;

	}
}
