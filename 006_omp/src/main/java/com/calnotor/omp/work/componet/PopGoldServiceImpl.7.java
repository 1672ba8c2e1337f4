package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.service.PopGoldService;
import java.util.HashMap;
import java.util.Map;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring bean named "omp.work.goldpro". It builds one imported detail row per call and stores
 * nothing itself.
 */
@Component("omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService{
	

	/**
	 * 校验导入的商品行并生成明细数据，校验失败时返回的map中带有retcode=-1和retmsg
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String,Object> Verifyeffect6002203_1(JSONObject item,JSONObject para,String billmoudleid,String billno,Long ent_id){

		final Map<String, Object> impdet = new HashMap<String, Object>();
		boolean multeorg=false;
		// Multi-org mode needs mfid to be "ALL" in any case and org_code to contain a comma after
		// its first character. A comma at index 0 does not count.
		if(item.getString("mfid").toUpperCase().equals("ALL")&&para.getString("org_code").indexOf(",")>0) multeorg=true;
		impdet.put("rowno",item.getInteger("rowno")); //单据序号
		impdet.put("billno",billno);
		impdet.put("ent_id",ent_id);
		// Keeps only the first 7 characters, so "6002203_1" becomes "6002203". A billmoudleid
		// shorter than 7 characters throws.
		impdet.put("billmoudleid",billmoudleid.substring(0,7));
		impdet.put("mfid",item.getString("mfid").trim());
		impdet.put("mfid_name","["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));
		impdet.put("gbbarcode",item.getString("barcode").trim()); //商品条码
		impdet.put("gbid",item.getString("item_code").trim()); //商品编码
		impdet.put("gbname",item.getString("item_name").trim());
		impdet.put("oldjj",item.getDouble("purchase_price"));
		impdet.put("oldprice",item.getDouble("sale_price"));
		impdet.put("wmid",item.getString("trading_term")); //贸易代码
		impdet.put("status",item.getString("status"));
		impdet.put("goodstype",item.getString("mattype"));
		impdet.put("catcode",item.getString("cat_code").trim()); //商品类別
		impdet.put("catcode_name","["+item.getString("cat_code").trim()+"]"+item.getString("cat_name")); //商品类別名称
		impdet.put("ppcode",item.getString("brand_code").trim()); //商品品牌
		impdet.put("ppcode_name","["+item.getString("brand_code").trim()+"]"+item.getString("brand_name")); //商品品牌名称
		// A null or empty popjoinmodel falls back to "N".
		impdet.put("popjoinmodel",item.get("popjoinmodel")!=null&&!item.get("popjoinmodel").equals("")?
                                  item.get("popjoinmodel"):"N");  //进入模式
		impdet.put("popsetmodel","1");  //设置模式
		// 6002214_1 skips all price and limit checks and only resolves the deduction supplier, in
		// the else branch at the end.
		if (!billmoudleid.equals("6002214_1")){
			//6002207_1 只允许异常出清状态的商品
			if (billmoudleid.equals("6002207_1")) {

				if (!item.getString("status").equals("7")){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "不属于异常出清状态");
					return impdet;
				}
				if(!StringUtils.isEmpty(item.get("activeflag"))) {
					impdet.put("gbactiveflag",item.getString("activeflag").trim()); //商品主活动
				}else {
					impdet.put("gbactiveflag","");
				}
			}

			//多门店(ALL)时不带扣款供应商
			if(multeorg){
				impdet.put("ispopkk","");
				impdet.put("kksupid","");
				impdet.put("kksupid_name","");
				//供应商折扣承担
				if(item.get("popzkfd")!=null&&!item.get("popzkfd").equals("")){
					impdet.put("popzkfd",item.getDouble("popzkfd"));
				}else {
					impdet.put("popzkfd",para.getDouble("popzkfd"));
				}
			}else{
				// In single-org mode, ispopkk "2" forces popzkfd to 0 and ignores any item or para
				// value. Otherwise the item's popzkfd wins and para's is the fallback.
				if(item.get("ispopkk")!=null&&!item.get("ispopkk").equals("")){
					impdet.put("ispopkk",item.getString("ispopkk").toString());

					if(impdet.get("ispopkk").toString().equals("2")) {
						impdet.put("popzkfd", 0);
					}else {

						//供应商折扣承担
						if(item.get("popzkfd")!=null&&!item.get("popzkfd").equals("")){
							impdet.put("popzkfd",item.getDouble("popzkfd"));
						}else {
							impdet.put("popzkfd",para.getDouble("popzkfd"));
						}
					}
				}else {
					impdet.put("ispopkk","");

					//供应商折扣承担
					if(item.get("popzkfd")!=null&&!item.get("popzkfd").equals("")){
						impdet.put("popzkfd",item.getDouble("popzkfd"));
					}else {
						impdet.put("popzkfd",para.getDouble("popzkfd"));
					}
				}
			}

			// This runs after both org branches, so an item kksupid or vendor_id replaces the
			// blanks set in multi-org mode. Here kksupid takes precedence over vendor_id.
			if(item.get("kksupid")!=null&&!item.get("kksupid").equals("")){
				impdet.put("kksupid",item.getString("kksupid"));
				impdet.put("kksupid_name","["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));
			}else {
				if(item.getString("vendor_id")!=null&&!item.getString("vendor_id").equals("")){
					impdet.put("kksupid",item.getString("vendor_id"));
					impdet.put("kksupid_name","["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));
				}
			}

			// Optional numeric fields default to 0 when null or empty. Non-numeric text throws
			// NumberFormatException rather than returning retcode.
			if(item.get("popjj")!=null&&!item.get("popjj").equals("")){
				impdet.put("popjj",Double.parseDouble(item.get("popjj").toString())); //活动进价
			}else{
				impdet.put("popjj",0); //活动进价
			}


			if(item.get("orderlimit")!=null&&!item.get("orderlimit").equals("")){
				impdet.put("orderlimit",Double.parseDouble(item.get("orderlimit").toString())); //限购数量
			}else{
				impdet.put("orderlimit",0); //限购数量
			}

			if(item.get("custdaylimit")!=null&&!item.get("custdaylimit").equals("")){
				impdet.put("custdaylimit",Double.parseDouble(item.get("custdaylimit").toString())); //每人每天
			}else{
				impdet.put("custdaylimit",0); //每人每天
			}

			if(item.get("custtotlimit")!=null&&!item.get("custtotlimit").equals("")){
				impdet.put("custtotlimit",Double.parseDouble(item.get("custtotlimit").toString())); //每人总量
			}else{
				impdet.put("custtotlimit",0); //每人总量
			}

			if(item.get("topicdaylimit")!=null&&!item.get("topicdaylimit").equals("")){
				impdet.put("topicdaylimit",Double.parseDouble(item.get("topicdaylimit").toString())); //活动每天
			}else{
				impdet.put("topicdaylimit",0); //活动每天
			}

			if(item.get("topictotlimit")!=null&&!item.get("topictotlimit").equals("")){
				impdet.put("topictotlimit",Double.parseDouble(item.get("topictotlimit").toString())); //活动总量
			}else{
				impdet.put("topictotlimit",0); //活动总量
			}

			// The range is inclusive, so 0 and 1 pass.
			if (!StringUtils.isEmpty(item.get("popzkmk"))){ //商品折扣门槛
	           if(Double.parseDouble(item.get("popzkmk").toString())>1||Double.parseDouble(item.get("popzkmk").toString())<0){
				  impdet.put("retcode", "-1");
	              impdet.put("retmsg", "折扣门槛不在0-1范围内");
	              return impdet;
	           }else{
				   impdet.put("popzkmk",Double.parseDouble(item.get("popzkmk").toString())); //商品折扣门槛
			   }
			}else{
				impdet.put("popzkmk",0); //商品折扣门槛
			}

			
			// para must carry modifytype and fdmode. A null value for either throws here.
			String modifytype = para.get("modifytype").toString();
			String fdmode=para.get("fdmode").toString();

			// popzkfd is still null when neither the item nor para supplies it. This must run
			// before the parse below.
			if(impdet.get("popzkfd")==null || impdet.get("popzkfd").equals("")){
				impdet.put("retcode", "-1");
				impdet.put("retmsg", "请输入供应商折扣承担");
				return impdet;
			}
			
			double popzkfd=Double.parseDouble(impdet.get("popzkfd").toString());
			
			if(popzkfd<0||popzkfd>1){
				impdet.put("retcode", "-1");
				impdet.put("retmsg", "供应商折扣承担只能0-1之间");
				return impdet;
			}
			
			boolean flag=true;
			if (billmoudleid.equals("6002201_1")) flag=false; //6002201_1不取新进价也不校验
			if(flag){
				// Only fdmode "1" takes newjj from the item, falling back to purchase_price. Any
				// other mode always uses purchase_price.
				if(fdmode.equals("1")){
					if(item.get("newjj")!=null && !item.get("newjj").equals("")){
						impdet.put("newjj",Double.parseDouble(item.get("newjj").toString())); //新进价
					}else{
						impdet.put("newjj",item.getDouble("purchase_price")); //商品进价
					}
					if(Double.parseDouble(impdet.get("newjj").toString())<0){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新进价不能小于0");
						return impdet;
					}
				}else {
					impdet.put("newjj",item.getDouble("purchase_price")); //商品进价
				}

				// With modifytype 3 or 4, sale_price may be below the cost.
				if(!modifytype.equals("3") && !modifytype.equals("4")){ //modifytype为3、4时不校验售价低于新进价
					if(item.getDouble("sale_price")<Double.parseDouble(impdet.get("newjj").toString())){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "售价不允许小于商品新进价");
						return impdet;
					}
				}
			}
			if(billmoudleid.equals("6002203_1") || billmoudleid.equals("6002206_1")) { //按折扣形式计算折后价、折扣率和减价金额
				if(item.getString("prcmode")==null || item.getString("prcmode").equals("")){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "请输入折扣形式");
					return impdet;
				}
				impdet.put("prcmode", item.getString("prcmode"));

				// A missing precision becomes "0", which means no doubleConvert rounding is
				// applied.
				String Precision=para.get("precision")==null?"0":para.get("precision").toString();
				
				
				// This check runs before the disprice checks, so a sale_price of 0 with prcmode
				// "1" always fails here.
				if(impdet.get("prcmode").toString().equals("1")&&item.getDouble("sale_price")==0){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "售价为0的商品不允许设置成指定成交价");
					return impdet;
				}
					
				if(impdet.get("prcmode").toString().equals("1")){
					if(item.get("disprice")==null || item.get("disprice").equals("")){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入折后价");
						return impdet;
					}
					if(Double.parseDouble(item.get("disprice").toString())<=0){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "折后价不能小于等于0");
						return impdet;
					}
					// Worked example: sale_price 10 and disprice 8 give disamt 2 and disrate 0.8.
					double disprice=item.getDouble("disprice");
					
					// This stores the unrounded price first. The checks at 246 and 268 read this
					// unrounded value, while disamt and disrate use the rounded one.
					impdet.put("disprice", disprice);
					
					
					if(!Precision.equals("0")) disprice=doubleConvert(disprice,Precision);
					
					double disrate=0;
					double disamt=0;
					
					disamt=item.getDouble("sale_price")-disprice;
					disrate=disprice/item.getDouble("sale_price");
					// In multi-org mode the new price may exceed the original sale price. Only the
					// cost rule still applies.
					if(!multeorg){
						if(Double.parseDouble(impdet.get("disprice").toString())>item.getDouble("sale_price"))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许高于原售价");
							return impdet;
						}
						if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return impdet;
						}
					}else{
						if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return impdet;
						}
					}
					
					if(!modifytype.equals("3") && !modifytype.equals("4")){ //modifytype为3、4时不校验新售价低于新进价
						if(Double.parseDouble(impdet.get("disprice").toString())<Double.parseDouble(impdet.get("newjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许低于新进价");
							return impdet;
						}
					}
					// This overwrites the earlier entry with the rounded price.
					impdet.put("disprice", disprice);
					impdet.put("disrate", disrate);
					impdet.put("disamt",disamt);
					
				}else if(item.getString("prcmode").equals("2")){
					if(item.get("disrate")==null || item.get("disrate").equals("")){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入折扣率");
						return impdet;
					}
					if(Double.parseDouble(item.get("disrate").toString())>1 || Double.parseDouble(item.get("disrate").toString())<0){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "折扣率只能在0-1之间");
						return impdet;
					}
					
					double disprice=0;
					double disamt=0;
					
					// Worked example: sale_price 10 and disrate 0.85 give disprice 8.5 and disamt
					// 1.5. Rounding happens before disamt is derived, so the two stay consistent.
					disprice=item.getDouble("sale_price")*item.getDouble("disrate");
					if(!Precision.equals("0")) disprice=doubleConvert(disprice,Precision);
					
					disamt=item.getDouble("sale_price")-disprice;
					if(!multeorg){
					if(disprice>item.getDouble("sale_price"))
					{
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新售价不允许高于原售价");
						return impdet;
					}
					if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
					{
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新进价不允许高于原进价");
						return impdet;
					}
					}else{
						if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return impdet;
						}
					}
					
					if(!modifytype.equals("3") && !modifytype.equals("4")){ //modifytype为3、4时不校验新售价低于新进价
						if(disprice<Double.parseDouble(impdet.get("newjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许低于新进价");
							return impdet;
						}
					}
					impdet.put("disprice", disprice);
					// The original item value is stored, not a value recomputed from the rounded
					// price.
					impdet.put("disrate", item.get("disrate"));
					impdet.put("disamt",disamt);
				}else if(item.getString("prcmode").equals("3")){
					if(item.get("disamt")==null || item.get("disamt").equals("")){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入减价金额");
						return impdet;
					}
					if(Double.parseDouble(item.get("disamt").toString())<0){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "减价金额不能小于0");
						return impdet;
					}
				
					double disprice=0;
					double disrate=0;
					// Worked example: sale_price 10 and disamt 3 give disprice 7 and disrate 0.7.
					// disrate uses the rounded price, while disamt keeps the item value.
					disprice=item.getDouble("sale_price")-item.getDouble("disamt");
					if(!Precision.equals("0")) disprice=doubleConvert(disprice,Precision);
					
					disrate=disprice/item.getDouble("sale_price");
					if(!multeorg){
					if(disprice>item.getDouble("sale_price"))
					{
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新售价不允许高于原售价");
						return impdet;
					}
					if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
					{
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新进价不允许高于原进价");
						return impdet;
					}
					}else{
						if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return impdet;
						}
					}
					
					if(!modifytype.equals("3") && !modifytype.equals("4")){ //modifytype为3、4时不校验新售价低于新进价
						if(disprice<Double.parseDouble(impdet.get("newjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许低于新进价");
							return impdet;
						}
					}
					impdet.put("disprice", disprice); 
					impdet.put("disrate", disrate);
					impdet.put("disamt", item.get("disamt"));
				}else {
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "折扣方式不正确");
					return impdet;
				}
			}
		}else { //6002214_1 只处理扣款供应商
			if(multeorg){
				impdet.put("ispopkk","");
				impdet.put("kksupid","");
				impdet.put("kksupid_name","");
			}else {
				// Unlike the branch above, vendor_id is applied second here, so it replaces
				// kksupid when both are present.
				if(item.get("kksupid")!=null&&!item.get("kksupid").equals("")){
					impdet.put("kksupid",item.getString("kksupid"));
					impdet.put("kksupid_name","["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));
				}
				
				if(item.getString("vendor_id")!=null&&!item.getString("vendor_id").equals("")){
					impdet.put("kksupid",item.getString("vendor_id"));
					impdet.put("kksupid_name","["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));
				}
				
			}
			
		}
			
				
		return impdet;
	
  }

}
