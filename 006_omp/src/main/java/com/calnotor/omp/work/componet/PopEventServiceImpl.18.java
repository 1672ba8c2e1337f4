package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService,Runnable{

	private String HYJ=null;

	/**
	 * 专供于导入功能中的 新增选择商品 导入商品功能
	 */
	public void checkCommon_GoodsImport2(ServiceSession session,JSONArray array,String billno,String billmoduleid,JSONArray errarray,JSONArray successList)throws Exception{
		// Starts as the spreadsheet row (index + 2, allowing for the header) but is overwritten by
		// rowno once that is known; it is only kept for position, not used in messages.
		int row = 0;
		JSONObject json=new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = (PopEventHeadBean) doSearchOne(json,PopEventHeadBean.class);
		String corpid=bh.getCorpid();
		JSONObject jsonpara = null;
		ServiceResponse response= null;
		JSONObject jobj= new JSONObject();
		JSONObject orgdata = null;
		JSONObject supdata=null;
		FStorageOperations fso = getStorageOperations();
		Criteria cri = new Criteria();
		Query query  = new Query();
		// One key is reserved per input row and picked by index i, so a row that fails still uses
		// up its key and keys stay aligned with array positions.
		List<Long> ids=UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();

		for(int i=0;i<array.size();i++)
		{
			// Works on a copy of the row so errmsg written to it goes into errarray/successList
			// without changing the caller's array.
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i+2;
			try{
				//是否为空行
				if(item.get("rowno")==null || item.getString("rowno").trim().equalsIgnoreCase(""))
				{
					item.put("errmsg","导入行号不能为空或有空内容的行！");
					errarray.add(item);
					continue;
				}else
					row=item.getInteger("rowno");

				if(StringUtils.isEmpty(item.getString("gbbarcode").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())){
					item.put("errmsg","门店或商品条码不能为空！");
					errarray.add(item);
					continue;
				}
				//是否有重复纪录
				String isrepeat="N";
				int repeatrow=0;
				String code="";
				List<PopEventDetailBean> pdlist=bh.getPopeventdetail();
				// Only details with popsetmodel 1 or 7 are compared; for those, getPopsetmodel and
				// getMktid must not be null or the row falls into the catch block.
				for (int j=0;j<pdlist.size();j++) {
					if(pdlist.get(j).getPopsetmodel().equals("1") || pdlist.get(j).getPopsetmodel().equals("7")) {
						// A row clashes with an existing detail when the stores match or either
						// side is ALL, the barcode matches either the stored item code or barcode,
						// and the supplier matches, treating a missing supplier as "".
						if(
								(
										//导入行与单据内原有供应商品相同
										(item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())) //门店一样
												||(
												//导入行门店 或者 原有供应商品 为全部
												(item.getString("mktid").trim().equalsIgnoreCase("ALL")) || (pdlist.get(j).getMktid().equalsIgnoreCase("ALL"))
										)
								)
										&&
										(
												(item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbid()==null?"":pdlist.get(j).getGbid()))//商品编码或条码相同
														||
														(item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbbarcode()==null?"":pdlist.get(j).getGbbarcode()))
										)
										&&
										(
												(item.get("supid") ==null?"":item.getString("supid").trim()).equalsIgnoreCase(pdlist.get(j).getSupid()==null?"":pdlist.get(j).getSupid())//供应商一样
										)
								)
						{
							repeatrow=pdlist.get(j).getRowno();
							code=pdlist.get(j).getGbid();
							isrepeat="Y";
							break;
						}
					}
				}
				if(isrepeat.equalsIgnoreCase("Y")){
					item.put("errmsg","门店、商品条码"+(item.get("supid") ==null?"":"、供应商")+"与单据导入行号["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}

				//导入参数中是否重复
				isrepeat="N";
				repeatrow=0;
				// Only later rows are scanned, so in a duplicate pair the earlier row is rejected
				// and the last one can still be imported. ALL on the current row matches any
				// store, but ALL on the later row does not.
				for(int j=i+1;j<array.size();j++){
					JSONObject item0 = new JSONObject(array.getJSONObject(j));
					int row0=j+2;
					if(
							Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode"))&& //商品一样
									(
											((item.getString("mktid").trim().toUpperCase()).equals(item0.getString("mktid").trim().toUpperCase()))//门店一样
													||(item.getString("mktid").trim().equalsIgnoreCase("ALL"))
									)
									&&
									(
											Objects.equals(item.get("supid"), item0.get("supid"))//供应商一样
									)
					){
						isrepeat="Y";
						repeatrow=row0;
						break;
					}
				}
				if(isrepeat.equalsIgnoreCase("Y")){
					item.put("errmsg","门店和商品条码"+(item.get("supid") ==null?"":"、供应商")+"与第["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}

				//当前行是否符合条件
				//一、基础数据部分
				jsonpara = new JSONObject();
				response= null;
				jobj= new JSONObject();
				PopEventDetailBean bgoods=new PopEventDetailBean();
				boolean isallmkt=false;
				String singermkt="";
				if(item.getString("mktid").trim().toUpperCase().equals("ALL")){
					isallmkt=true;
				}
				//门店组织判断
				if (!isallmkt) {
					jsonpara.put("code",item.getString("mktid").trim());
					jsonpara.put("jygs",corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search",jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					//判断是否有值
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
						item.put("errmsg","门店["+item.getString("mktid")+"]不存在！");
						errarray.add(item);
						continue;
					}if(Double.parseDouble(jobj.get("total_results").toString()) > 1) {
						item.put("errmsg","门店["+item.getString("mktid")+"]在系统中有重复！");
						errarray.add(item);
						continue;
					}
					orgdata=((JSONArray) jobj.get("organization")).getJSONObject(0);
					bgoods.setMktid(orgdata.get("code").toString()); //机构
					bgoods.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
					// An empty bill mktid means no store restriction; otherwise the store must
					// appear in this bill's BillMktBean rows.
					if(!bh.getMktid().equalsIgnoreCase("")){
						cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
						query = new Query(cri);
						if(fso.select(query, BillMktBean.class).size()<=0){
							item.put("errmsg","门店["+item.getString("mktid")+"]不在单据门店范围内！");
							errarray.add(item);
							continue;
						}
					}
					singermkt=item.getString("mktid").trim();
				}else{
					// For ALL, a bill tied to one concrete store (not "", "%" or "00") narrows the
					// detail to that store; otherwise the detail is stored as ALL.
					if(!bh.getMktid().equals("") && !bh.getMktid().equals("%") && !bh.getMktid().equals("00")){
						singermkt=bh.getMktid();
						bgoods.setMktid(bh.getMktid());
						bgoods.setMktid_name(bh.getMktid_name());

					}else{
						bgoods.setMktid("ALL");
						bgoods.setMktid_name("[ALL]所有");
					}
				}

				jsonpara.clear();
				jsonpara.put("barcode",item.getString("gbbarcode").trim());

				if(!singermkt.equals("")){
					jsonpara.put("org_code",singermkt);
				}
				jsonpara.put("jygs",corpid);
				if(bh.getCategory()!=null && !bh.getCategory().equals("")){
					jsonpara.put("majorid",bh.getCategory());
				}
				// Only bills with isly Y in module 6002203, code 6002203-2, restrict the goods
				// search to trading_term 4 or 5.
				if(bh.getIsly().equalsIgnoreCase("Y") && bh.getBillmoduleid().equalsIgnoreCase("6002203") && bh.getBillmodulecode().equalsIgnoreCase("6002203-2")){
					JSONObject json_jyfs=new JSONObject();
					json_jyfs.put("$in","4,5");
					jsonpara.put("trading_term",json_jyfs);
				}
				jsonpara.put("status","Y");
				response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall",jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				JSONObject goodsdata = new JSONObject();
				// If no active goods are found, the search is repeated without the status filter,
				// so inactive goods can still be imported; their status is copied onto the detail.
				if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
					//查询无效商品
					jsonpara.remove("status");
					response = RestClientUtils.getRestUtils().sendRequest(session,
							"ocm.mdm.goods.searchbyall",
							jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
						item.put("errmsg","商品["+item.getString("gbbarcode")+"]不存在！");
						errarray.add(item);
						continue;
					}else{
						// 查找商品档案信息，以获得相关条码例如：商品名称等信息
						goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
					}
				}else {
					goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
				}

				bgoods.setGbid(goodsdata.get("item_code").toString());
				bgoods.setGbbarcode(goodsdata.get("barcode").toString());
				bgoods.setGbname(goodsdata.get("item_name").toString());
				//排除 null 和 串""
				bgoods.setGoodstype(StringUtils.isEmpty(goodsdata.get("typeid"))?"":goodsdata.getString("typeid"));
				bgoods.setWmid(goodsdata.get("trading_term")==null?"":goodsdata.get("trading_term").toString());
				// 状态 Y有效，N无效
				bgoods.setStatus(StringUtils.isEmpty(goodsdata.get("status"))?"":goodsdata.getString("status"));
				bgoods.setCatcode(goodsdata.get("cat_code").toString());
				bgoods.setCatcode_name("["+goodsdata.get("cat_code").toString()+"]"+goodsdata.get("cat_name").toString());
				bgoods.setPpcode(goodsdata.get("brand_code").toString());
				bgoods.setPpcode_name("["+goodsdata.get("brand_code").toString()+"]"+goodsdata.get("brand_name").toString());

				// HYJ starts as null and nothing in this class assigns it, so this call throws
				// unless it is set elsewhere first; the per-row catch then records the exception
				// message as the row's error.
				if(!HYJ.equals("Y")){
					//配置了会员价的获取会员价格
					if(goodsdata.get("sale_cprice") !=null)
						bgoods.setSale_cprice(goodsdata.getDouble("sale_cprice"));
				}
				//原价
				if(goodsdata.get("sale_price") !=null){
					bgoods.setOldprice(goodsdata.getDouble("sale_price"));

					if(item.getString("fdmode").trim().equals("2")){
						if(goodsdata.get("gross_margin")!=null && goodsdata.getDouble("gross_margin")!=0){
							// Sets is_jc30 when the new margin is more than 30% below the old one.
							// Example: old margin 0.40 and popzkfd 0.20 give (0.40-0.20)/0.40 =
							// 0.5 > 0.3, so Y.
							if(((goodsdata.getDouble("gross_margin")-item.getDouble("popzkfd"))/(goodsdata.getDouble("gross_margin")))>0.3){
								bgoods.setIs_jc30("Y");
							}else{
								bgoods.setIs_jc30("N");
							}
						}

					}


					//原扣率
					if(goodsdata.get("gross_margin")!=null && goodsdata.containsKey("gross_margin")){
						bgoods.setOldkl(goodsdata.getDoubleValue("gross_margin"));
					}else{
						bgoods.setOldkl(0d);
					}
					// All discount fields are derived from this list price, so they follow the
					// master data's price and not a price from the import file.
					Double oldprice=goodsdata.getDouble("sale_price");
					if(item.get("supid")!=null&&!item.getString("supid").trim().equals("")){
						jsonpara.clear();
						jsonpara.put("code",item.getString("supid").trim());
						jsonpara.put("jygs",corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						//判断是否有值
						if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
							item.put("errmsg","供应商["+item.getString("supid")+"]不存在！");
							errarray.add(item);
							continue;
						}if(Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg","供应商[{"+item.getString("supid")+"}]在系统中有重复！");
							errarray.add(item);
							continue;
						}
						supdata=((JSONArray) jobj.get("vendor")).getJSONObject(0);
						bgoods.setSupid(MapUtils.getString(supdata, "code", ""));
						bgoods.setSupid_name("["+MapUtils.getString(supdata, "code", "")+"]"+MapUtils.getString(supdata, "name", ""));
					}


					// Any popjoinmodel value other than Y or N is stored as N; when the field is
					// missing, the bean keeps its default.
					if(item.get("popjoinmodel")!=null){
						if(item.getString("popjoinmodel").trim().equals("Y") || item.getString("popjoinmodel").trim().equals("N"))
							bgoods.setPopjoinmodel(item.getString("popjoinmodel").trim());
						else
							bgoods.setPopjoinmodel("N");
					}
					if(item.get("prcmode")!=null){
						bgoods.setPrcmode(item.getString("prcmode").trim());
						if(item.getString("prcmode").trim().equals("1")){
							//check disprice
							if(item.get("disprice")==null || item.getString("disprice").trim().equalsIgnoreCase("")){
								item.put("errmsg","折后价不能为空！");
								errarray.add(item);
								continue;
							}
							if(item.getDouble("disprice")<=0)
							{
								item.put("errmsg","折后价不能小于或等于0！");
								errarray.add(item);
								continue;
							}
							// The price-ceiling check is skipped only when the bill store is "00"
							// and the row store is ALL.
							if(item.getDouble("disprice")> goodsdata.getDouble("sale_price") && (!bh.getMktid().equals("00")||!item.getString("mktid").equals("ALL"))) //新价原价比较
							{
								item.put("errmsg","折后价"+item.getDouble("disprice")+"不能大于商品原售价"+goodsdata.getDouble("sale_price")+"！");
								errarray.add(item);
								continue;
							}
							//检查会员价
							if(item.get("hyj")!=null && !item.getString("hyj").trim().equals("")){
								if(item.getDouble("hyj")<=0)
								{
									item.put("errmsg","会员折后价不能小于或等于0！");
									errarray.add(item);
									continue;
								}
								if(item.getDouble("hyj")> goodsdata.getDouble("sale_price") )
								{
									item.put("errmsg","会员折后价"+item.getDouble("hyj")+"不能大于商品原售价"+goodsdata.getDouble("sale_price")+"！");
									errarray.add(item);
									continue;
								}
								if(item.getDouble("hyj")> item.getDouble("disprice")){
									item.put("errmsg","会员折后价"+item.getDouble("hyj")+"不能大于折后价"+item.getDouble("disprice")+"!");
									errarray.add(item);
									continue;
								}
								bgoods.setHyj(item.getDouble("hyj"));
							}
							bgoods.setDisprice(item.getDouble("disprice"));
							bgoods.setDisamt(oldprice-bgoods.getDisprice());
							// Disrate is the ratio of new price to list price, not the share taken
							// off. Example: 10.00 list and 8.00 disprice give disamt 2.00 and
							// disrate 0.8.
							bgoods.setDisrate(oldprice==0?0:bgoods.getDisprice()/oldprice);
							if(item.getString("fdmode").trim().equals("1"))
							{//新进价模式
								// In new-cost mode, is_fml is Y when the new cost is above the
								// sale price, i.e. the item would sell at a loss.
								if(item.getDouble("popzkfd")-item.getDouble("disprice")>0) {
									bgoods.setIs_fml("Y");
								}else{
									bgoods.setIs_fml("N");
								}
							}
						}else if(item.getString("prcmode").trim().equals("2")){
							//检查折扣率
							if(item.get("disrate")==null || item.getString("disrate").trim().equals(""))
							{
								item.put("errmsg","折扣率不能为空！");
								errarray.add(item);
								continue;
							}
							if(item.getDouble("disrate")<0 || item.getDouble("disrate")>1)
							{
								item.put("errmsg","折扣率必须在0-1之间！");
								errarray.add(item);
								continue;
							}

							bgoods.setDisrate(item.getDouble("disrate"));
							// Example: list price 10.00 and disrate 0.8 give disprice 8.00 and
							// disamt 2.00.
							bgoods.setDisprice(oldprice*bgoods.getDisrate());
							bgoods.setDisamt(oldprice-bgoods.getDisprice());
						}else if(item.getString("prcmode").trim().equals("3")){
							//检查折扣额
							if(item.get("disamt")==null) {
								item.put("errmsg","折扣金额不能为空！");
								errarray.add(item);
								continue;
							}
							if(item.getDouble("disamt")<0) {
								item.put("errmsg","折扣金额不能小于0！");
								errarray.add(item);
								continue;
							}
							if(item.getDouble("disamt")> goodsdata.getDouble("sale_price") )
							{
								item.put("errmsg","折扣额"+item.getDouble("disamt")+"不能大于商品原售价"+goodsdata.getDouble("sale_price")+"！");
								errarray.add(item);
								continue;
							}
							bgoods.setDisamt(item.getDouble("disamt"));
							bgoods.setDisprice(oldprice-bgoods.getDisamt());
							// Here disrate is discount amount over list price, e.g. disamt 2.00 on
							// 10.00 gives 0.2. This is the opposite sense from modes 1 and 2.
							bgoods.setDisrate(oldprice==0?0:bgoods.getDisamt()/oldprice);
						}else{
							item.put("errmsg","折扣形式["+item.getString("prcmode")+"]无效！");
							errarray.add(item);
							continue;
						}
					}
					if(item.get("fdmode")!=null){
						if(item.get("popzkfd")==null || item.getString("popzkfd").trim().equals("")) {
							item.put("errmsg","促销承担值不能为空！");
							errarray.add(item);
							continue;
						}
						//直通统配商品只允许售价承担比例且承担值为1
						if(!StringUtils.isEmpty(goodsdata.get("typeid")) && goodsdata.getString("typeid").endsWith("-9")
								&& !bh.getSalesarea().equalsIgnoreCase("0") && !StringUtils.isEmpty(bh.getSalesarea())
								&& !(item.getString("fdmode").trim().equalsIgnoreCase("3") && item.getDouble("popzkfd").doubleValue()==1)
						){
							item.put("errmsg","直通统配商品，促销承担方式只能为[3]售价承担比例,促销承担值只能是1！");
							errarray.add(item);
							continue;
						}

						// Modes 2, 3, 4 and 6 are ratios limited to 0–1; modes 1 and 5 are amounts
						// that must not be negative.
						if(item.getString("fdmode").trim().equals("2") || item.getString("fdmode").trim().equals("3") || item.getString("fdmode").trim().equals("4") || item.getString("fdmode").trim().equals("6"))
						{
							if(item.getDouble("popzkfd")<0 || item.getDouble("popzkfd")>1)
							{
								String columnname="";
								if(item.getString("fdmode").trim().equals("2"))
									columnname="新扣率";
								else if(item.getString("fdmode").trim().equals("3"))
									columnname="售价承担比例";
								else if(item.getString("fdmode").trim().equals("4"))
									columnname="进价承担比例";
								else if(item.getString("fdmode").trim().equals("6"))
									columnname="新毛利率";
								item.put("errmsg",columnname+"必须在0-1之间！");
								errarray.add(item);
								continue;
							}
						}else if(item.getString("fdmode").trim().equals("1") || item.getString("fdmode").trim().equals("5")){

							String columnname="";
							if(item.getString("fdmode").trim().equals("1")){
								columnname="新进价";
							}else if(item.getString("fdmode").trim().equals("5")){
								columnname="承担金额";
							}
							if(item.getDouble("popzkfd")<0)
							{
								item.put("errmsg",columnname+item.getDouble("popzkfd")+"不能小于0！");
								errarray.add(item);
								continue;
							}

							//承担金额不能大于原价
							if(item.getDouble("popzkfd")> goodsdata.getDouble("sale_price") && !item.getString("fdmode").trim().equals("1")) //新价原价比较
							{
								item.put("errmsg",columnname+item.getDouble("popzkfd")+"不能大于商品原售价"+goodsdata.getDouble("sale_price")+"！");
								errarray.add(item);
								continue;
							}
						}else{
							item.put("errmsg","促销承担方式"+item.getString("fdmode")+"无效！");
							errarray.add(item);
							continue;
						}
						bgoods.setFdmode(item.getString("fdmode").trim());
						bgoods.setPopzkfd(item.getDouble("popzkfd"));
						if(item.get("orderlimit")!=null && !item.getString("orderlimit").trim().equals("")) {
							bgoods.setOrderlimit(item.getDouble("orderlimit"));
						}
						if(item.get("custdaylimit")!=null && !item.getString("custdaylimit").trim().equals("")) {
							bgoods.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
						}
						if(item.get("custtotlimit")!=null && !item.getString("custtotlimit").trim().equals("")) {
							bgoods.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
						}
						if(item.get("topicdaylimit")!=null && !item.getString("topicdaylimit").trim().equals("")) {
							bgoods.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
						}
						if(item.get("topictotlimit")!=null && !item.getString("topictotlimit").trim().equals("")) {
							bgoods.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
						}
						// The row is written only after every check has passed, so no detail is
						// inserted for a rejected row.
						bgoods.setRowno(item.getInteger("rowno"));
						bgoods.setPh_key(ids.get(i));
						bgoods.setPh_timestamp( new Date());
						bgoods.setEnt_id(session.getEnt_id());
						bgoods.setBillno(billno);
						// Any popsetmodel other than 7, including an empty one, is stored as 1,
						// the same two models the existing-line duplicate check compares.
						bgoods.setPopsetmodel(StringUtils.isEmpty(item.get("popsetmodel")) ? "1": (item.getString("popsetmodel").trim().equals("7")?"7":"1"));
						storage.insert(bgoods, "PopEventDetail");
						successList.add(item);
					}else{
						item.put("errmsg","促销承担方式不能为空！");
						errarray.add(item);
						continue;
					}
				}else{
					item.put("errmsg","商品["+item.getString("gbbarcode")+"]售价不确定，请检查！");
					errarray.add(item);
					continue;
				}

			}catch(Exception e){
				item.put("errmsg",e.getMessage());
				errarray.add(item);
			}
		}

	}

}
