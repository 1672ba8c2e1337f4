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
import java.util.Objects;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {

	/**
	 * 校验导入的商品行，通过校验的写入单据商品明细，未通过的带上错误信息放入errarray
	 */
	public void checkCommon_GoodsImport1A(ServiceSession session, JSONArray array,
			String billno, String billmoduleid, JSONArray errarray,
			JSONArray successList,
			JSONObject impconfig) throws Exception {

		int row=0;

		JSONObject json = new JSONObject();
		json.put("billno", billno);
		
		BillAccntTypeHeadBean bh=(BillAccntTypeHeadBean) doSearchOne(json, BillAccntTypeHeadBean.class);
		bh.getCorpid();

		FStorageOperations fso =getStorageOperations();

		Criteria cri=new Criteria();
		Query query=new Query();

		BillAccntTypeGoodsBean bgoods;

		// One id is reserved per input row, indexed by i, so a row's ph_key stays the same
		// whichever earlier rows were rejected; unused ids are simply skipped.
		List<Long> ids= UniqueID.getUniqueIDArray(array.size());

		boolean ibhaveprcmode=false;
		boolean ibhavefdmode=false;

		FMybatisTemplate storage =null;
		storage = (FMybatisTemplate) getStorageOperations();
		// The prcmode and fdmode required checks below only apply when the import configuration
		// lists those fields in impfields; with no configuration neither is enforced.
		ibhaveprcmode=ishavefield(impconfig==null?"":MapUtils.getString(impconfig,"impfields","")
				,"prcmode");
		ibhavefdmode=ishavefield(impconfig==null?"":MapUtils.getString(impconfig,"impfields","")
				,"fdmode");

		for (int i = 0; i < array.size(); i++)
		{
			// Each row is copied, so writing errmsg into it does not change the caller's array.
			JSONObject item = new JSONObject(array.getJSONObject(i));
			// Default row number is the sheet line: the first data row after the header is line 2.
			// An explicit rowno replaces it.
			row = i + 2;
			try
			{
				if(item.get("rowno")!=null&&
						!item.getString("rowno").trim().equalsIgnoreCase(""))
				{
					row=item.getInteger("rowno");
				}else {
					item.put("errmsg", "导入行号不能为空或有空内容的行！");
					errarray.add(item);
					continue;
				}

				// A missing gbbarcode or mktid key throws a NullPointerException on trim, which
				// the catch below turns into an error row with that exception's message.
				if(StringUtils.isEmpty(item.getString("gbbarcode").trim())
						||StringUtils.isEmpty(item.getString("mktid").trim()))
				{
					item.put("errmsg", "门店或商品条码不能为空");
					errarray.add(item);
					continue;
				}

				if(MapUtils.getString(item,"popjoinmodel","N").equalsIgnoreCase("Y"))
				{
					//折扣形式不能为空
					if(ibhaveprcmode&&StringUtils.isEmpty(item.get("prcmode")))
					{
						item.put("errmsg", "折扣形式不能为空！");
						errarray.add(item);
						continue;
					}

					//承担方式不能为空
					if(ibhavefdmode&&StringUtils.isEmpty(item.get("fdmode")))
					{
						item.put("errmsg", "促销承担方式不能为空！");
						errarray.add(item);
						continue;
					}
				}


				String isrepeat="N";
				int repeatrow=0;
				String code="";

				// 与单据中已有的商品明细比对
				List<BillAccntTypeGoodsBean> pdlist=bh.getBaccnttypegoodsdet();
				// Only existing details with popsetmodel "1" count as duplicates; rows stored with
				// "7" (import by barcode) are never compared here.
				for(int j=0;j<pdlist.size();j++) {
					if(!pdlist.get(j).getPopsetmodel().equals("1"))
					{
						continue;
					}

					// A duplicate needs the same store, or either side "ALL"; the same barcode,
					// matched against either the stored item id or the stored barcode; and the
					// same supplier, where a missing supplier equals a missing supplier.
					if(  (
							item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())
									|| item.getString("mktid").trim().equalsIgnoreCase("ALL")
									|| pdlist.get(j).getMktid().equalsIgnoreCase("ALL")
					)
							&&
							(item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbid()==null?"":pdlist.get(j).getGbid())
									||item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbbarcode()==null?"":pdlist.get(j).getGbbarcode()))
							&&
							(   (item.get("supid")==null?"":item.getString("supid").trim())
									.equalsIgnoreCase(pdlist.get(j).getSupid()==null?"":pdlist.get(j).getSupid())
							)

					)

					{
						isrepeat = "Y";
						repeatrow = pdlist.get(j).getRowno();
						code=pdlist.get(j).getGbid();
						break;
					}
				}
				if(isrepeat.equalsIgnoreCase("Y"))
				{
					item.put("errmsg", "门店、商品条码"
							+(item.get("supid")==null?"":"、供应商")
							+"与单据导入行号["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}

				// 与本次导入的后续行比对
				isrepeat = "N";
				repeatrow = 0;
				// Only later rows are scanned, so of two matching rows the earlier one is rejected
				// and the last one can still be imported. Unlike the check above, supplier and
				// barcode are compared exactly here, and only this row's "ALL" widens the store
				// match.
				for(int j=i+1;j<array.size();j++) {
					JSONObject item0 = new JSONObject(array.getJSONObject(j));
					// Uses the sheet line j+2, not the rowno column, so the reported line can
					// differ from the row's rowno.
					int row0=j+2;

					if (Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode"))
									&&
									( item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase())
											||item.getString("mktid").trim().equalsIgnoreCase("ALL")
									)
									&& Objects.equals(item.get("supid"), item0.get("supid"))
					)
					{
						isrepeat = "Y";
						repeatrow = row0;
						break;
					}
				}
				if(isrepeat.equalsIgnoreCase("Y"))
				{
					item.put("errmsg", "门店和商品条码"
							+(item.get("supid")==null?"":"、供应商")
							+"与第["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}

				JSONObject jsonpara = new JSONObject();
				ServiceResponse response=null;
				JSONObject jobj = new JSONObject();
				bgoods = new BillAccntTypeGoodsBean();

				boolean isallmkt=false;

				String singermkt="";

				// 判断是否为所有门店
				if(item.getString("mktid").trim().toUpperCase().equals("ALL"))
				{
					isallmkt=true;
				}
					
				if(isallmkt==false)
				{
					jsonpara.put("code", item.getString("mktid").trim());
					response = RestClientUtils.getRestUtils().sendRequest(
							session, "ocm.mdm.org.search", jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();


					// total_results is parsed as a double because the response may give it as a
					// number or a string; below 1 means no store was found, and the first match is
					// taken.
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1d)
					{
						item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
						errarray.add(item);
						continue;
					}
					JSONArray temp = (JSONArray) jobj.get("organization");
					JSONObject orgdata=temp.getJSONObject(0);

					bgoods.setMktid(orgdata.get("code").toString());
					bgoods.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());

					// 单据指定了门店时，导入的门店必须在单据门店范围内
					if (!(bh.getMktid().equalsIgnoreCase("") || bh.getMktid().equals("%"))) {

						cri=Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
						query=new Query(cri);
						if (fso.select(query, BillMktBean.class).size() <= 0) {
							item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
							errarray.add(item);
							continue;
						}
					}
					
					singermkt=item.getString("mktid").trim();
				}else {
					bgoods.setMktid("ALL");
					bgoods.setMktid_name("[ALL]所有");
				}
				

				jsonpara.clear();
				jsonpara.put("barcode", item.getString("gbbarcode").trim());
				String bybarcode = MapUtils.getString(item,"bybarcode","N").toUpperCase();
				if (bybarcode.equals("Y")) {
					jsonpara.put("bybarcode", bybarcode);
				}
				// For a single store the goods lookup is limited to that store; an "ALL" row
				// searches without a store.
				if(!singermkt.equals("")) {
					jsonpara.put("org_code", singermkt);
				}

				if(bh.getCategory()!=null&&!bh.getCategory().equals("")) {
					jsonpara.put("majorid", bh.getCategory());
				}
				jsonpara.put("status", "Y");
				response = RestClientUtils.getRestUtils().sendRequest(
						session, "ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				JSONObject goodsdata=new JSONObject();
				// Active goods are searched first; if none match, the search is repeated without
				// the status filter, so inactive goods can still be imported.
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1d)
				{
					//先判断商品在OCM中是否存在，存在就去OMP中新增,不存在就报错
					jsonpara.remove("status");
					response = RestClientUtils.getRestUtils().sendRequest(
							session, "ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1d) {
						item.put("errmsg", "商品[" + item.getString("gbbarcode") + "]不存在！");
						errarray.add(item);
						continue;
					}
					JSONArray temp=(JSONArray)jobj.get("item_business");

					goodsdata =  temp.getJSONObject(0);
				}else
				{
					JSONArray temp=(JSONArray)jobj.get("item_business");

					goodsdata =  temp.getJSONObject(0);
				}

				bgoods.setGbid(goodsdata.get("item_code").toString()); // 商品ID
				bgoods.setGbbarcode(goodsdata.get("barcode").toString());
				bgoods.setGbname(goodsdata.get("item_name").toString()); // 商品名称
				bgoods.setStatus(StringUtils.isEmpty(goodsdata.get("status"))?"":goodsdata.getString("status"));
				bgoods.setCatcode(goodsdata.get("cat_code").toString());
				bgoods.setCatcode_name("["+goodsdata.get("cat_code").toString() +"]"+goodsdata.get("cat_name").toString());
				bgoods.setPpcode(goodsdata.get("brand_code").toString()); // 品牌ID
				bgoods.setPpcode_name("["+goodsdata.get("brand_code").toString()+"]"+goodsdata.get("brand_name").toString());

				// A popjoinmodel other than Y or N is stored as N; when the column is missing, the
				// field is left unset.
				if(item.get("popjoinmodel")!=null)
				{
					if(item.getString("popjoinmodel").trim().equals("Y")
							||item.getString("popjoinmodel").trim().equals("N")) {
						bgoods.setPopjoinmodel(item.getString("popjoinmodel").trim());
					}else
					{
						bgoods.setPopjoinmodel("N");
					}
				}

				//读取促销承担方式
				if(!StringUtils.isEmpty(item.get("fdmode")))
				{
					// Modes 2, 3, 4 and 6 are ratios that must lie within 0 to 1, for example
					// 0.85. Modes 1 and 5 are amounts that only have to be 0 or more. Any other
					// mode rejects the row.
					if(!item.getInteger("fdmode").toString().equals("2")
							&&!item.getInteger("fdmode").toString().equals("3")
							&&!item.getInteger("fdmode").toString().equals("4")
							&&!item.getInteger("fdmode").toString().equals("6")
					)
					{
						if(!item.getInteger("fdmode").toString().equals("1")
								&&!item.getInteger("fdmode").toString().equals("5")
						)
						{
							// The ServiceException is caught below, so a bad fdmode rejects only
							// this row and does not stop the import.
							throw new ServiceException("10000", "第[{0}]行促销承担方式{1}无效！",
									new Object[]{row, item.getString("fdmode")});
						}

						String columnname="";
						if(item.getInteger("fdmode").toString().equals("1"))
						{
							columnname="新进价";
						}else if(item.getInteger("fdmode").toString().equals("5"))
						{
							columnname="承担金额";
						}

						if(item.getDouble("popzkfd")<0)
						{
							throw new ServiceException("10000", "第[{0}]行{1}{2}不能小于0！",
									new Object[]{row, columnname, item.getDouble("popzkfd")});
						}

					}else {
						if (item.getDouble("popzkfd") < 0 || item.getDouble("popzkfd") > 1) {
							String columnname = "";
							if (item.getInteger("fdmode").toString().equals("2")) {
								columnname = "新扣率";
							} else if (item.getInteger("fdmode").toString().equals("3")) {
								columnname = "售价承担比例";
							} else if (item.getInteger("fdmode").toString().equals("4")) {
								columnname = "进价承担比例";
							} else if (item.getInteger("fdmode").toString().equals("6")) {
								columnname = "新毛利率";
							}
							throw new ServiceException("10000", "第[{0}]行{1}必须在0-1之间！",
									new Object[]{row, columnname});
						}
					}

					bgoods.setFdmode(item.getInteger("fdmode").toString());
					bgoods.setPopzkfd(item.getDouble("popzkfd"));
				}

				// Rows imported by barcode are stored with popsetmodel 7, the others with 1; this
				// is the value the duplicate check above filters on.
				if (bybarcode.equals("Y")) {
					bgoods.setPopsetmodel("7");
				}else {
					bgoods.setPopsetmodel("1");
				}
				// Here rowno must parse as an integer; a non-numeric rowno was already caught when
				// the row number was read above.
				bgoods.setRowno(item.getInteger("rowno"));

				bgoods.setPh_key(ids.get(i));
				bgoods.setPh_timestamp(new Date());
				bgoods.setEnt_id( session.getEnt_id());

				bgoods.setBillno(billno);
				storage.insert(bgoods,"baccnttypegoodsdet");

				successList.add(item);
			}catch (Exception e)
			{
				// Any failure, including a remote call or a missing response field, rejects only
				// this row, and processing continues with the next row.
				item.put("errmsg", e.getMessage());
				errarray.add(item);
			}

		}
		return ;
	}
}
