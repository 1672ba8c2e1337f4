package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.user.UserDataRangeSrv;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.work.componet.popmodel.PopEventConvertModel;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import com.calnotor.omp.work.service.PopGoldService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService{


	/**
	 * This formatter parses the start and end dates of the conflict rows.
	 */
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession ss,boolean force) throws Exception {

		// The per-thread data-range flag is switched off for the whole audit so that the base
		// audit, the model conversion and the conflict queries are not limited to the user's data
		// range. It is switched back on before each normal return.
		boolean isRange = UserDataRangeSrv.getlocalisrange();
		if(isRange) {
			UserDataRangeSrv.setlocalisrange(false);
		}
		// A non-null result from the base audit means the audit did not go through. That result is
		// returned unchanged, and no conversion or conflict check runs.
		Object auditdata = super.doBillAudit(bill, ss, force);
		if(auditdata != null) {
			if(isRange) {
				UserDataRangeSrv.setlocalisrange(true);
			}
			return auditdata;
		}
		PopEventConvertModel model=null;
		try {
			// The converter is chosen by the bill's module id. The pre-conversion step must run
			// before the conversion for the same enterprise and bill number.
			model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid());
			model.preConvertModel(bill.getEnt_id(), bill.getBillno());
			model.doConvertModel(bill.getEnt_id(), bill.getBillno(), force);
			
			// Some bills also produce a generated event bill that is converted by its own model.
			// From here on, model refers to that second model, so the later effect or delete calls
			// act on it, not on the first one.
			if(IsHyj(bill.getEnt_id(), bill.getBillno())) {
				PopEventHeadBean new_bill = genHYJbill(bill, ss);
				model = null;
				model = PopEventConvertModel.createConvertModel(new_bill.getBillmoduleid());
				model.doConvertModel(new_bill, force);
			}
		} catch (ServiceException ex) {
			// Error code 99999 from conversion is reported as needing a forced audit by an
			// administrator. Every other failure is rewrapped with code 10000, the bill number and
			// the innermost exception message.
			if(ex.getErrorCode().equals("99999")){
				throw new ServiceException("10000", "[{0}] 单据存在全场活动，需要系统管理员进行强制审核！", new Object[] { ex.getMessage() });
			}else{
				throw new ServiceException("10000", "[{0}]单据转换模型数据异常:{1}",
						new Object[] { bill.getBillno(), Utils.getLastExceptionMessage(ex) });
			}
		} catch(Exception ex){		
			throw new ServiceException("10000", "[{0}]单据转换模型数据异常:{1}",
					new Object[] { bill.getBillno(), Utils.getLastExceptionMessage(ex) });
		}
		
		// The conflict check runs only on a non-forced audit. A forced audit skips straight to
		// making the model effective.
		if(!force) {
			FMybatisTemplate storage = null;
			try {
				storage = (FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
				SqlSessionTemplate db = storage.getSqlSessionTemplate();
				JSONObject selhead = new JSONObject();
				selhead.put("ent_id", bill.getEnt_id());
				selhead.put("billno", bill.getBillno());
				PopEventHeadBean head = (PopEventHeadBean) this.doSearchOne(selhead, PopEventHeadBean.class);//查询活动单据头实体
				Map<String,Object> map = new HashMapCase();
				map.put("ent_id", bill.getEnt_id());
				map.put("billno", bill.getBillno());
				map.put("saleregion", head.getSalesarea());
				// Each returned row is one overlap between this bill and another promotion. The
				// billid, evt_id, policy_group, codemode and goods fields on the row drive the
				// filtering and the messages below.
				List<Map<String,Object>> list = db.selectList("bill.work.select_getconflictpop",map);//查询所有促销单据的冲突活动
				if(list != null && list.size()>0) {
					// Rows are removed while indexing, so i is stepped back to recheck the element
					// that shifted into the same slot.
					for(int i=0;i<list.size();i++) {
						String group = (String) list.get(i).get("policy_group");
						// VIP, POINTGAINBASE and any COUPONUSE-prefixed group are not treated as
						// conflicts.
						if("VIP".equalsIgnoreCase(group) || "POINTGAINBASE".equalsIgnoreCase(group) || group.toUpperCase().startsWith("COUPONUSE")) {
							list.remove(i);
							i--;
							continue;
						}
						String unitcode = list.get(i).get("unit_code")==null?"":(String) list.get(i).get("unit_code");
						// Rows whose unit code is YHM are not treated as conflicts either. A
						// missing unit code is read as an empty string.
						if("YHM".equals(unitcode)) {
							list.remove(i);
							i--;
							continue;
						}
					}
					
					//校验适用范围1.适用机构，2.渠道，3.客群
					if(list.size() > 0) {
						// These three lookups load the current bill's own organisations, channels
						// and customer groups, to compare against each conflicting bill.
						Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
						Query query = new Query(criteria);
						List<BillMktBean> mktlist = storage.select(query, BillMktBean.class);//当前单据适用机构
						List<BillChannelBean> chllist = storage.select(query, BillChannelBean.class);//当前单据适用渠道
						List<PopEventCustBean> custlist= storage.select(query, PopEventCustBean.class);//当前单据适用客群
						List<Long> evtlist = new ArrayList<Long>();
						List<String> billlist = new ArrayList<String>();
						// The conflicting bill numbers are de-duplicated here so they can be used
						// in one "in" query.
						for(Map<String,Object> mp : list) {
							long evtid = Long.parseLong(mp.get("evt_id").toString());
							String billno = (String) mp.get("billid").toString();
							if(!evtlist.contains(evtid))evtlist.add(evtid);
							if(!billlist.contains(billno))billlist.add(billno);
						}
						criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").in(billlist);
						query = new Query(criteria);
						query.with(new Sort(new String[] { "billno" }));
						List<BillMktBean> orglist = storage.select(query, BillMktBean.class);//冲突单据适用机构
						List<BillChannelBean> chalist = storage.select(query, BillChannelBean.class);//冲突单据适用渠道
						List<PopEventCustBean> conslist  = storage.select(query, PopEventCustBean.class);//冲突单据适用客群
						
						if(orglist != null) {
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							// A row stays only if the conflicting bill has no organisation rows,
							// or if some specific organisation of this bill (not %, ALL or empty)
							// equals one of the conflicting bill's organisations or meets its %
							// wildcard. Removals are collected first so the list is not changed
							// during the scan.
							for(int i=0;i < list.size();i++) {
								String billno = (String) list.get(i).get("billid").toString();
								boolean match = ( orglist == null || orglist.size() <= 0 ) ? true : false;
								for(BillMktBean billmkt : mktlist) {
									if(match) {
										break;
									}
									String mktid = billmkt.getMktid();
									if("%".equals(mktid) || "ALL".equalsIgnoreCase(mktid) || StringUtils.isEmpty(mktid)) {
										continue;
									}
									for(int j=0;orglist != null && j<orglist.size();j++) {
										BillMktBean scopeorg = orglist.get(j);
										if(billno.equals(scopeorg.getBillno())) {
											if(mktid.equalsIgnoreCase(scopeorg.getMktid()) || "%".equalsIgnoreCase(scopeorg.getMktid())) {
												match = true;
												break;
											}
										}
									}
								}
								if(!match) {
									removeList.add(list.get(i));
								}
							}
							if(!StringUtils.isEmpty(removeList) && removeList.size() >0 ) {
								for(int i=0;i< removeList.size();i++) {
									// remove(Object) drops the first list entry equal to the
									// collected map.
									list.remove(removeList.get(i));
								}
							}
						}
						if(chllist != null) {
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							// The channel check keeps a row under the same rule as organisations,
							// comparing channel ids instead.
							for(int i=0;i < list.size();i++) {
								String billno = (String) list.get(i).get("billid").toString();
								boolean match = ( chalist == null || chalist.size() <= 0 ) ? true : false;
								for(BillChannelBean billchl : chllist) {
									if(match) {
										break;
									}
									String chlid = billchl.getChid();
									if("%".equals(chlid) || "ALL".equalsIgnoreCase(chlid) || StringUtils.isEmpty(chlid)) {
										continue;
									}
									
									for(int j=0;chalist != null && j<chalist.size();j++) {
										BillChannelBean scopecha = chalist.get(j);
										if(billno.equals(scopecha.getBillno())) {
											if(chlid.equalsIgnoreCase(scopecha.getChid()) || "%".equalsIgnoreCase(scopecha.getChid())) {
												match = true;
												break;
											}
										}
									}
								}
								if(!match) {
									removeList.add(list.get(i));
								}
							}
							if(!StringUtils.isEmpty(removeList) && removeList.size() >0 ) {
								for(int i=0;i< removeList.size();i++) {
									list.remove(removeList.get(i));
								}
							}
						}
						if(custlist != null) {
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							//客群类型相同或可相互覆盖（ALL/HALL/NALL）时视为冲突
							for(int i=0;i < list.size();i++) {
								String billno = (String) list.get(i).get("billid").toString();
								boolean match = ( conslist == null || conslist.size() <= 0 ) ? true : false;
								for(PopEventCustBean billcust : custlist) {
									if(match) {
										break;
									}
									String custype = billcust.getCusttype();
									for(int j=0;conslist != null && j<conslist.size();j++) {
										PopEventCustBean scopecust = conslist.get(j);
										if(billno.equals(scopecust.getBillno())) {
											if(custype.equals("ALL") || scopecust.getCusttype().equals("ALL")){
												match = true;
												break;
											}else if(!custype.equals("NALL") && scopecust.getCusttype().equals("HALL")){
												match = true;
												break;
											}else if(custype.equals("HALL") && !scopecust.getCusttype().equals("NALL")){
												match = true;
												break;
											}else if(custype.equals(scopecust.getCusttype())) {
												match = true;
												break;
											}
										}
									}
								}
								if(!match) {
									removeList.add(list.get(i));
								}
							}
							if(!StringUtils.isEmpty(removeList) && removeList.size() >0 ) {
								for(int i=0;i< removeList.size();i++) {
									list.remove(removeList.get(i));
								}
							}
						}
					}
					// Only rows that survived every scope check become conflict detail records.
					if(list.size() > 0) {
						List<Long> evtlist = new ArrayList<Long>();
						for(Map<String,Object> mp : list) {
							long evtid = Long.parseLong(mp.get("evt_id").toString());
							if(!evtlist.contains(evtid))evtlist.add(evtid);
						}
						Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("eid").in(evtlist);
						Query query = new Query(criteria);
						List<EvtMainBean> namelist  = storage.select(query, EvtMainBean.class);//查询冲突活动的主档
						JSONArray array = new JSONArray();
						JSONArray repeatarray = new JSONArray();
						int i = 0;
						for(Map<String,Object> mp : list) {
							StringBuffer sb = new StringBuffer();
                            // The first branch describes this bill's side using the bill_ fields,
                            // and the second describes the other promotion using the unprefixed
                            // fields. The codemode value picks which fields are shown: a goods
                            // code, a tag_code3 code, either of those with the store, or otherwise
                            // brand, category, counter, store and supplier. A store value of ALL
                            // is never printed.
                            if("0000000001".equals(mp.get("bill_codemode"))){
                            	sb.append("商品[" + mp.get("bill_goods_code") + "]");
                            	//添加条码
                            	if(mp.get("bill_goods_barcode")!=null&&!mp.get("bill_goods_barcode").equals("")){
                            		sb.append("条码["+mp.get("bill_goods_barcode")+"]");
                            	}
                            	sb.append("在其他活动单有");
                            }else if("0010000000".equals(mp.get("bill_codemode"))){
                            	sb.append("商品[" + mp.get("bill_tag_code3") + "]");
                            	//添加条码
                            	if(mp.get("bill_goods_barcode")!=null&&!mp.get("bill_goods_barcode").equals("")){
                            		sb.append("条码["+mp.get("bill_goods_barcode")+"]");
                            	}
                            	sb.append("在其他活动单有");
                            }else if("0000000101".equals(mp.get("bill_codemode"))){
                            	if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("bill_gz_code") + "]");
                    			}
                            	sb.append("商品[" + mp.get("bill_goods_code") + "]");
                            	//添加条码
                            	if(mp.get("bill_goods_barcode")!=null&&!mp.get("bill_goods_barcode").equals("")){
                            		sb.append("条码["+mp.get("bill_goods_barcode")+"]");
                            	}
                            	sb.append("在其他活动单有");
                            }else if("0010000100".equals(mp.get("bill_codemode"))){
                            	if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("bill_gz_code") + "]");
                    			}
                            	sb.append("商品[" + mp.get("bill_tag_code3") + "]");
                            	//添加条码
                            	if(mp.get("bill_goods_barcode")!=null&&!mp.get("bill_goods_barcode").equals("")){
                            		sb.append("条码["+mp.get("bill_goods_barcode")+"]");
                            	}
                            	sb.append("在其他活动单有");
                            }else{
                            	if(!StringUtils.isEmpty(mp.get("bill_brand_code"))){
                    				sb.append("品牌[" + mp.get("bill_brand_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("bill_cate_code"))){
									sb.append("品类[" + mp.get("bill_cate_code") + "]");
								}
                            	if(!StringUtils.isEmpty(mp.get("bill_counter_code"))){
                    				sb.append("专柜[" + mp.get("bill_counter_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("bill_gz_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("bill_tag_code1"))){
                    				sb.append("供应商[" + mp.get("bill_tag_code1") + "]");
                    			}
                            	sb.append("在其他活动单有");
                            }
                            //创建掣肘描述
                            if("0000000001".equals(mp.get("codemode"))){
                            	sb.append("商品[" + mp.get("goods_code") + "]");
                            	//添加条码
                            	if(mp.get("tag_code5") != null && !mp.get("tag_code5").equals("")){
                            		sb.append("条码["+mp.get("tag_code5")+"]");
                            	}
                            	sb.append("的促销");
                            }else if("0010000000".equals(mp.get("codemode"))){
                            	sb.append("商品[" + mp.get("tag_code3") + "]");
                            	//添加条码
                            	if(mp.get("tag_code5") != null && !mp.get("tag_code5").equals("")){
                            		sb.append("条码["+mp.get("tag_code5")+"]");
                            	}
                            	sb.append("的促销");
                            }else if("0000000101".equals(mp.get("codemode"))){
                            	if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("gz_code") + "]");
                    			}
                    			sb.append("商品[" + mp.get("goods_code") + "]");
                    			//添加条码
                            	if(mp.get("tag_code5") != null && !mp.get("tag_code5").equals("")){
                            		sb.append("条码["+mp.get("tag_code5")+"]");
                            	}
                            	sb.append("的促销");
                            }else if("0010000100".equals(mp.get("codemode"))){
                            	if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("gz_code") + "]");
                    			}
                    			sb.append("商品[" + mp.get("tag_code3") + "]");
                    			//添加条码
                            	if(mp.get("tag_code5") != null && !mp.get("tag_code5").equals("")){
                            		sb.append("条码["+mp.get("tag_code5")+"]");
                            	}
                            	sb.append("的促销");
                            }else{
                            	if(!StringUtils.isEmpty(mp.get("brand_code"))){
                    				sb.append("品牌[" + mp.get("brand_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("cate_code"))){
									sb.append("品类[" + mp.get("cate_code") + "]");
								}
                            	if(!StringUtils.isEmpty(mp.get("counter_code"))){
                    				sb.append("专柜[" + mp.get("counter_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("gz_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("tag_code1"))){
                    				sb.append("供应商[" + mp.get("tag_code1") + "]");
                    			}
                            	sb.append("的促销");
                            }
                            JSONObject repeatjson = new JSONObject();
                            // For policy types 90137 and 90138 the memo comes from the other
                            // bill's baccnttypehead record instead of the row. 90137 uses its
                            // description and 90138 uses its memo. If no record is found, no memo
                            // is set.
                            if(mp.get("policy_type").equals("90138") || mp.get("policy_type").equals("90137")){
                            	Criteria cri = Criteria.where("ent_id").is(bill.getEnt_id())
                            			.and("billno").is(mp.get("billid"));
                            	Query que = new Query(cri);
                            	Map<String,Object> baccnttypehead = storage.selectOne(que, "baccnttypehead");
                            	if(baccnttypehead!=null && !baccnttypehead.equals("")){
                            		if(mp.get("policy_type").equals("90137")){
                                		//取描述
                                		repeatjson.put("policy_memo",baccnttypehead.get("description"));
                                	}else{
                                		//取备注
                                		repeatjson.put("policy_memo",baccnttypehead.get("memo"));
                                	}
                            	}
                            }else{
                            	repeatjson.put("policy_memo", mp.get("policy_memo"));
                            }
                            i++;
                            // Row numbers start at 1 and follow the order of the surviving rows.
                            repeatjson.put("rowno", i);//行号
							repeatjson.put("ent_id", head.getEnt_id());//企业号
							repeatjson.put("sourcebillno", head.getBillno());//来源单据
							repeatjson.put("billmoduleid", mp.get("moduleid"));//单据模块
							repeatjson.put("popsetmode", mp.get("bill_codemode"));//设置模式
							repeatjson.put("mfid", mp.get("bill_gz_code"));//门店code
							repeatjson.put("gbid", mp.get("bill_goods_code"));//商品code
							repeatjson.put("supid", mp.get("bill_tag_code1"));//供应商
							repeatjson.put("ppcode", mp.get("bill_brand_code"));//品牌code
							repeatjson.put("catcode", mp.get("bill_cate_code"));//品类
							repeatjson.put("tag_code3", mp.get("bill_tag_code3"));//商品编码
							repeatjson.put("tag_code5", mp.get("bill_goods_barcode"));//条码
							repeatjson.put("checkflag", "0");//是否处理
							//描述
							repeatjson.put("popdescribe", sb.toString());
							repeatjson.put("billno", mp.get("billid"));//其他单号
							repeatjson.put("evt_name", mp.get("evt_name"));//活动名称
							repeatjson.put("poplevel", mp.get("poplevelname"));//优先级
							// Dates must be text in yyyy-MM-dd form. A value that does not parse
							// throws a ParseException out of the audit.
							repeatjson.put("sta_date", sdf.parse(mp.get("sta_date").toString()));//开始时间
							repeatjson.put("end_date", sdf.parse(mp.get("end_date").toString()));//结束时间
							long evtid = Long.parseLong(mp.get("evt_id").toString());
							for(EvtMainBean evt : namelist) {
								if(evt.getEid() == evtid) {
									// The event type code is the first five characters of the
									// matching event's etype. If no event matches, evt_id is left
									// unset. An etype shorter than five characters throws.
									repeatjson.put("evt_id", evt.getEtype().substring(0, 5));//活动类型
									break;
								}
							}
							repeatarray.add(repeatjson);
						}
						if(array.size() > 0) {
							auditdata = array;
						}
						if(repeatarray!=null){
							// The detail records are saved every time at least one conflict row
							// remains.
							genPopDetailRepeat(repeatarray);
						}
					}
				}
				// A non-null result puts the bill back to status N with its auditor and audit date
				// cleared, so it is no longer shown as audited.
				if(auditdata != null) {
					Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
					Query query = new Query(criteria);
					Update upt = new Update();
					upt.set("billstatus", "N");
					upt.set("auditor_name", null);
					upt.set("auditdate", null);
					storage.update(query, upt, PopEventHeadBean.class);
				}
			}finally {
				// The storage handle is released even when the conflict check throws.
				if(storage != null) {
					storage.destroy();
				}
			}
			// With a result pending, the converted model data is deleted. Otherwise it is made
			// effective.
			if(auditdata != null) {
				model.doDeleteModel(bill.getEnt_id(), bill.getBillno());
			}else {
				model.doEffectModel(bill.getEnt_id(), bill.getBillno(),true);
			}
		}else {
			model.doEffectModel(bill.getEnt_id(), bill.getBillno(),true);
		}
		// The range flag is restored only if it was on when the audit started.
		if(isRange) {
			UserDataRangeSrv.setlocalisrange(true);
		}
		return auditdata;
	}
	
}
