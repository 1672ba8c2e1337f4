package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.omp.work.componet.popmodel.PopEventConvertModel;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService ,Runnable {

	/**写入单据操作日志*/
	public void writeoperlog(ServiceSession session, JSONObject json) throws Exception {
		JSONArray array = new JSONArray();
		JSONObject operlog = new JSONObject();
		String billmoduleid = MapUtils.getString(json, "billmoduleid", "");
		String billno = MapUtils.getString(json, "billno", "");
		String opertype = "";
		if(MapUtils.getString(json, "key", "").equals("partdelay")) {
			//部分延期
			opertype = "部分延期";
			String edate = MapUtils.getString(json, "edate", "");
			String adjdatememo = MapUtils.getString(json, "adjdatememo", "");
			
			if(!StringUtils.isEmpty(json.get("items"))) {
				List<Map<String, Object>> items = (List<Map<String, Object>>) json.get("items");
				if(items.size() > 0) {
					String barcode = "";
					String item_code = "";
					for (Map<String, Object> row : items) {
						if(!StringUtils.isEmpty(row.get("codemode"))) {
							// The default of ten zeros is never used because the branch only runs
							// when codemode is non-empty, so a codemode shorter than ten
							// characters reaches charAt(9) and throws
							// StringIndexOutOfBoundsException.
							String codemode = MapUtils.getString(row, "codemode", "0000000000") ;
							
							if(codemode.charAt(0) == '1') {
								barcode += MapUtils.getString(row, "tag_code5", "").concat(",");
								// Barcodes are flushed to their own log row once barcode text plus
								// the delay reason passes 120 characters, so each memo stays
								// bounded. The check runs after appending, so one row can exceed
								// 120 by the last code added.
								if((barcode.length()+adjdatememo.length()) > 120) {
									// Rows are cloned from the shared empty operlog object so each
									// memo is held in its own object in the array.
									JSONObject operlog_row = (JSONObject) operlog.clone();
									operlog_row.put("memo", "部分延期,延期至:".concat(edate)
											.concat(",延期原因:").concat(adjdatememo)
											.concat(",商品条码:").concat(barcode.substring(0, barcode.length()-1)));
									array.add(operlog_row);
									barcode = "";
								}
							}
							// Position 9 of codemode selects the goods-code scope and position 0
							// the barcode scope; both can be set, so one row may feed both lists.
							if(codemode.charAt(9) == '1') {
								item_code += MapUtils.getString(row, "goods_code", "").concat(",");
								if((item_code.length()+adjdatememo.length()) > 120) {
									JSONObject operlog_row = (JSONObject) operlog.clone();
									operlog_row.put("memo", "部分延期,延期至:".concat(edate)
											.concat(",延期原因:").concat(adjdatememo)
											.concat(",商品编码:").concat(item_code.substring(0, item_code.length()-1)));
									array.add(operlog_row);
									item_code = "";
								}
							}
							// Rows with neither barcode nor goods-code scope are combination
							// scopes and get one log row each, listing only the non-empty
							// supplier, counter group, category and brand fields.
							if(codemode.charAt(0) != '1' && codemode.charAt(9) != '1') {
								String memo = "部分延期，延期至:".concat(edate)
										.concat(",延期原因:").concat(adjdatememo)
										.concat(",组合范围:")
										.concat(StringUtils.isEmpty(row.get("tag_code1")) ? "" : "供应商[".concat(row.get("tag_code1").toString()).concat("],"))
										.concat(StringUtils.isEmpty(row.get("gz_code")) ? "" : "柜组[".concat(row.get("gz_code").toString()).concat("],"))
										.concat(StringUtils.isEmpty(row.get("cate_code")) ? "" : "品类[".concat(row.get("cate_code").toString()).concat("],"))
										.concat(StringUtils.isEmpty(row.get("brand_code")) ? "" : "品牌[".concat(row.get("brand_code").toString()).concat("],"));
								// Removes the last character, which is the comma after the last
								// listed field, or the colon after "组合范围" when every field is
								// empty.
								memo = memo.substring(0, memo.length()-1);
								JSONObject operlog_row = (JSONObject) operlog.clone();
								operlog_row.put("memo", memo);
								array.add(operlog_row);
							}
						}
					}
					// Writes whatever barcodes are left below the length threshold after the loop,
					// so no collected code is lost.
					if(!barcode.equals("")) {
						JSONObject operlog_row = (JSONObject) operlog.clone();
						operlog_row.put("memo", "部分延期，延期至:".concat(edate)
								.concat(",延期原因:").concat(adjdatememo)
								.concat(",商品条码:").concat(barcode.substring(0, barcode.length()-1)));
						array.add(operlog_row);
						barcode = "";
					}
					if(!item_code.equals("")) {
						JSONObject operlog_row = (JSONObject) operlog.clone();
						operlog_row.put("memo", "部分延期，延期至:".concat(edate)
								.concat(",延期原因:").concat(adjdatememo)
								.concat(",商品编码:").concat(item_code.substring(0, item_code.length()-1)));
						array.add(operlog_row);
						item_code = "";
					}
				}
			}
		}else if(MapUtils.getString(json, "key", "").equals("partcancel")) {
			//部分取消
			opertype = "部分取消";
			if(!StringUtils.isEmpty(json.get("popeventdetail"))) {
				JSONArray popeventdetail = json.getJSONArray("popeventdetail");
				String barcode = "";
				String item_code = "";
				for (Object row : popeventdetail) {
					JSONObject json_row = (JSONObject) row;
					if(!StringUtils.isEmpty(json_row.get("popsetmodel"))) {
						String setmodel = MapUtils.getString(json_row, "popsetmodel", "");
						// popsetmodel "7" collects barcodes, "1" collects goods ids and "2" writes
						// one combination-scope row per detail; other values are not logged.
						if(setmodel.equals("7")) {
							barcode += MapUtils.getString(json_row, "gbbarcode", "").concat(",");
							// Partial cancel uses a 130-character threshold on the code list
							// alone, since no reason text is part of this memo.
							if(barcode.length() > 130) {
								JSONObject operlog_row = (JSONObject) operlog.clone();
								operlog_row.put("memo", "部分取消,商品条码:"
										.concat(barcode.substring(0, barcode.length()-1)));
								array.add(operlog_row);
								barcode = "";
							}
						}
						if(setmodel.equals("1")) {
							item_code += MapUtils.getString(json_row, "gbid", "").concat(",");
							if(item_code.length() > 130) {
								JSONObject operlog_row = (JSONObject) operlog.clone();
								operlog_row.put("memo", "部分取消,商品编码:"
										.concat(item_code.substring(0, item_code.length()-1)));
								array.add(operlog_row);
								item_code = "";
							}
						}
						if(setmodel.equals("2")) {
							String memo = "部分取消,组合范围:"
									.concat(StringUtils.isEmpty(json_row.get("combcode")) ? "" : "组合码[".concat(json_row.get("combcode").toString()).concat("],"))
									.concat(StringUtils.isEmpty(json_row.get("supid")) ? "" : "供应商[".concat(json_row.get("supid").toString()).concat("],"))
									.concat(StringUtils.isEmpty(json_row.get("mfid")) ? "" : "柜组[".concat(json_row.get("mfid").toString()).concat("],"))
									.concat(StringUtils.isEmpty(json_row.get("catcode")) ? "" : "品类[".concat(json_row.get("catcode").toString()).concat("],"))
									.concat(StringUtils.isEmpty(json_row.get("ppcode")) ? "" : "品牌[".concat(json_row.get("ppcode").toString()).concat("],"));
							memo = memo.substring(0, memo.length()-1);
							JSONObject operlog_row = (JSONObject) operlog.clone();
							operlog_row.put("memo", memo);
							array.add(operlog_row);
						}
					}
				}
				if(!barcode.equals("")) {
					JSONObject operlog_row = (JSONObject) operlog.clone();
					operlog_row.put("memo", "部分取消,商品条码:"
							.concat(barcode.substring(0, barcode.length()-1)));
					array.add(operlog_row);
					barcode = "";
				}
				if(!item_code.equals("")) {
					JSONObject operlog_row = (JSONObject) operlog.clone();
					operlog_row.put("memo", "部分取消,商品编码:"
							.concat(item_code.substring(0, item_code.length()-1)));
					array.add(operlog_row);
					item_code = "";
				}
			}
			if(!StringUtils.isEmpty(json.get("billmktdetail"))) {
				JSONArray billmktdetail = json.getJSONArray("billmktdetail");
				int i = 0;
				String code = "";
				for (Object row : billmktdetail) {
					JSONObject json_row = (JSONObject) row;
					code += MapUtils.getString(json_row, "mktid", "").concat(",");
					// Flushes when the list passes 130 characters or at the last element, so no
					// leftover flush is needed after this loop. For example, three store ids
					// "A01", "A02" and "A03" produce a single row "部分取消,门店范围:A01,A02,A03".
					if(code.length() > 130 || i == billmktdetail.size()-1) {
						String memo = "部分取消,门店范围:".concat(code);
						// Drops the trailing comma; code is never empty at this point because an
						// id and a comma were just appended.
						memo = memo.substring(0, memo.length()-1);
						JSONObject operlog_row = (JSONObject) operlog.clone();
						operlog_row.put("memo", memo);
						array.add(operlog_row);
						code = "";
					}
					i++;
				}
			}
			if(!StringUtils.isEmpty(json.get("billchanneldetail"))) {
				JSONArray billchanneldetail = json.getJSONArray("billchanneldetail");
				int i = 0;
				String code = "";
				for (Object row : billchanneldetail) {
					JSONObject json_row = (JSONObject) row;
					code += MapUtils.getString(json_row, "chid", "").concat(",");
					if(code.length() > 130 || i == billchanneldetail.size()-1) {
						String memo = "部分取消,渠道范围:".concat(code);
						memo = memo.substring(0, memo.length()-1);
						JSONObject operlog_row = (JSONObject) operlog.clone();
						operlog_row.put("memo", memo);
						array.add(operlog_row);
						code = "";
					}
					i++;
				}
			}
			if(!StringUtils.isEmpty(json.get("popeventcustdet"))) {
				JSONArray popeventcustdet = json.getJSONArray("popeventcustdet");
				int i = 0;
				String code = "";
				for (Object row : popeventcustdet) {
					JSONObject json_row = (JSONObject) row;
					code += MapUtils.getString(json_row, "custtype", "").concat(",");
					if(code.length() > 130 || i == popeventcustdet.size()-1) {
						String memo = "部分取消,会员(标签)范围:".concat(code);
						memo = memo.substring(0, memo.length()-1);
						JSONObject operlog_row = (JSONObject) operlog.clone();
						operlog_row.put("memo", memo);
						array.add(operlog_row);
						code = "";
					}
					i++;
				}
			}
			if(!StringUtils.isEmpty(json.get("popeventdatedet"))) {
				JSONArray popeventdatedet = json.getJSONArray("popeventdatedet");
				for (Object row : popeventdatedet) {
					JSONObject json_row = (JSONObject) row;
					String memo = "部分取消,时间范围:"
							.concat(StringUtils.isEmpty(json_row.get("popstime")) ? "" : "开始时间[".concat(json_row.get("popstime").toString()).concat("],"))
							.concat(StringUtils.isEmpty(json_row.get("popetime")) ? "" : "结束时间[".concat(json_row.get("popetime").toString()).concat("],"));
					// With neither start nor end time set, this cuts the colon from the prefix
					// rather than a comma.
					memo = memo.substring(0, memo.length()-1);
					JSONObject operlog_row = (JSONObject) operlog.clone();
					operlog_row.put("memo", memo);
					array.add(operlog_row);
				}
			}
		}
		
		//写操作日志
		for (Object obj : array) {
			JSONObject map = (JSONObject) obj;
			// The operator shown is formatted as "[user_code]user_name".
			getOperlog().log(session.getEnt_id(),
					session.getUser_code(), "[".concat(session.getUser_code()).concat("]").concat(session.getUser_name()),
					billmoduleid, billno, opertype, MapUtils.getString(map, "memo", ""));
		}
	}

	/**按明细的商品范围(10位codemode,每位对应一个范围字段)追加查询条件*/
	public Criteria getCriteriaByItem(Criteria criteria, PopEventDetailBean det, String billmoduleid) {
		// The convert model is chosen by billmoduleid, and it fills itemscope while it works out
		// the detail's codemode.
		PopEventConvertModel model = PopEventConvertModel.createConvertModel(billmoduleid);
		EvtScopeItemBean itemscope = new EvtScopeItemBean();
		String codemode = model.getDetailCodeMode(det, itemscope, billmoduleid);
		// A codemode that is empty or not exactly ten characters adds no condition, so the
		// criteria comes back unchanged.
		if(!StringUtils.isEmpty(codemode) && codemode.length() == 10) {
			// Matching on the full codemode keeps out scopes with the same field values but a
			// different combination of active positions.
			criteria.and("codemode").is(codemode);
			// Each position set to "1" adds an equality on its field only when itemscope has a
			// value for it. The positions in order are tag_code5, tag_code4, tag_code3, org_code,
			// tag_code1, cate_code, brand_code, gz_code, counter_code and goods_code.
			if(codemode.substring(0, 1).equals("1") && !StringUtils.isEmpty(itemscope.getTag_code5())) {
				criteria.and("tag_code5").is(itemscope.getTag_code5());
			}
			if(codemode.substring(1, 2).equals("1") && !StringUtils.isEmpty(itemscope.getTag_code4())) {
				criteria.and("tag_code4").is(itemscope.getTag_code4());
			}
			if(codemode.substring(2, 3).equals("1") && !StringUtils.isEmpty(itemscope.getTag_code3())) {
				criteria.and("tag_code3").is(itemscope.getTag_code3());
			}
			if(codemode.substring(3, 4).equals("1") && !StringUtils.isEmpty(itemscope.getOrg_code())) {
				criteria.and("org_code").is(itemscope.getOrg_code());
			}
			if(codemode.substring(4, 5).equals("1") && !StringUtils.isEmpty(itemscope.getTag_code1())) {
				criteria.and("tag_code1").is(itemscope.getTag_code1());
			}
			if(codemode.substring(5, 6).equals("1") && !StringUtils.isEmpty(itemscope.getCate_code())) {
				criteria.and("cate_code").is(itemscope.getCate_code());
			}
			if(codemode.substring(6, 7).equals("1") && !StringUtils.isEmpty(itemscope.getBrand_code())) {
				criteria.and("brand_code").is(itemscope.getBrand_code());
			}
			if(codemode.substring(7, 8).equals("1") && !StringUtils.isEmpty(itemscope.getGz_code())) {
				criteria.and("gz_code").is(itemscope.getGz_code());
			}
			if(codemode.substring(8, 9).equals("1") && !StringUtils.isEmpty(itemscope.getCounter_code())) {
				criteria.and("counter_code").is(itemscope.getCounter_code());
			}
			if(codemode.substring(9, 10).equals("1") && !StringUtils.isEmpty(itemscope.getGoods_code())) {
				criteria.and("goods_code").is(itemscope.getGoods_code());
			}
		}
		// The criteria passed in is changed in place and returned so the call can be chained.
		return criteria;
	}

}
