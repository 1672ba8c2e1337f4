package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.user.UserDataRangeSrv;
import com.calnotor.ocp.common.util.HashMapCase;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.componet.popmodel.PopEventConvertModel;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import com.calnotor.omp.work.service.PopEventService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * This is the audit service for promotion event bills. It converts each bill to a promotion model,
 * checks for conflicts with other active promotions unless forced, and then makes the model
 * effective or rolls it back. It is also a Runnable so that a copy can rebuild model-type bills on
 * a separate thread.
 */
@Component("omp.work.event")
public class PopEventServiceImpl extends
		BillCommonServiceImpl<PopEventHeadBean> implements PopEventService,Runnable {

	/**
	 * The calnotor.sendmessage property controls whether a post-audit message is sent once the
	 * model takes effect. It defaults to false.
	 */
	private @Value("${calnotor.sendmessage:false}")
	boolean sendMessage = false;

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	@Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {

        // 记录用户数据范围标志位
        boolean isRange = UserDataRangeSrv.getlocalisrange();
        
        // 审核期间关闭数据范围控制
        if (isRange) {
            // Data range control is turned off for this thread while the audit runs. It is
            // restored only on the final normal return, not on the early returns.
            UserDataRangeSrv.setlocalisrange(false);
        }

        // 父类的审核处理
		PopEventConvertModel model;
        boolean isModel = false;
        String modelMethod = "";
        JSONArray modelEvents = null;
        Object auditdata = super.doBillAudit(bill, session, force);
        
        // A non-null result from the parent audit, such as warnings, is passed back without
        // conversion.
        if(auditdata!=null)
        {
        	return auditdata;
        }
		
		// 该模块单据不转模型,直接返回
        if (bill.getBillmoduleid().equals("6002216")) {
            return auditdata;
        }
	
        JSONObject json = new JSONObject();
        String bmid = bill.getBillmoduleid();
        json.put("fields", "*");
        json.put("ent_id", bill.getEnt_id());
        json.put("billno", bill.getBillno());
        
        PopEventHeadBean oribill = (PopEventHeadBean)doSearchOne(json,this.getBeanClass());
        if (oribill == null) {
			throw new ServiceException("10003", "{0} {1} [{2}] does not exist", new Object[] {
					"popeventhead", "billno", bill.getBillno() });
		}
		// When zkqissame is N and there is no zkqno, the bill is returned without conversion and
		// without conflict checks.
		if("N".equalsIgnoreCase(oribill.getZkqissame()) && oribill.getZkqno()==null){
			return auditdata;
        }

		model = null;
		try {
			model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid());
			model.preConvertModel(bill.getEnt_id(), bill.getBillno());
			
			// 按单据模块生成转换用的单据并转换成model
	        if (bill.getBillmoduleid().equals("6002214")) {
	        	PopEventHeadBean new_bill=genBillByRuletype(bill,session);
	        	model.doConvertModel(new_bill, force);//转换成model
	        } else if (bill.getBillmoduleid().equals("6001222") || bill.getBillmoduleid().equals("6001223") 
	        		|| bill.getBillmoduleid().equals("6001221") || bill.getBillmoduleid().equals("6001225") 
	        		|| bill.getBillmoduleid().equals("6001226") || bill.getBillmoduleid().equals("6001224") ) {
	            PopEventHeadBean new_bill=genBillByBuyAforB(bill,session);
	        	model.doConvertModel(new_bill, force);//转换成model
	        } else if (bill.getBillmoduleid().equals("6001230") || bill.getBillmoduleid().equals("6001231") || 
	        		bill.getBillmoduleid().equals("6001232") || bill.getBillmoduleid().equals("6001233") ||
	        		bill.getBillmoduleid().equals("6001234") || bill.getBillmoduleid().equals("6001235") ||
	        		bill.getBillmoduleid().equals("6001236") || bill.getBillmoduleid().equals("6001237") ||
	        		bill.getBillmoduleid().equals("6001238") || bill.getBillmoduleid().equals("6001249") ||
                    bmid.equals("6001243")||bmid.equals("6001239")||bmid.equals("6001242")||bmid.equals("6001241") ) {
	        	PopEventHeadBean new_bill=genBillBuyNth(bill,session);
	        	model.doConvertModel(new_bill, force);//转换成model
	        	
            } else if (bill.getBillmoduleid().equals("6001229") || 
            		bill.getBillmoduleid().equals("6001227") ||
            		bill.getBillmoduleid().equals("6001228")) {
            	
            	PopEventHeadBean new_bill=doUpdateDetailPaydet(bill,session);
            	model.doConvertModel(new_bill, force);//转modle
            } else if (bill.getBillmoduleid().equals("6002235")) {
            	PopEventHeadBean new_bill=genBillRandCut(bill,session);
            	model.doConvertModel(new_bill, force);//转换成model

            } else if("6001244".equals(bmid)){
            	isModel = true;
            	PopEventHeadBean new_bill=genBillBuyNth(bill,session);
            	JSONObject emodel = model.doConvertModel(new_bill, force,true);
            	modelEvents = formatModel(emodel);
            	modelMethod = "model.combpopgift.gifts";
            	
            } else if("6001240".equals(bmid)){
            	
            	isModel = true;
            	PopEventHeadBean new_bill=genBillBuyNth(bill,session);
            	JSONObject emodel = model.doConvertModel(new_bill, force,true);
            	modelEvents = formatModel(emodel);
            	modelMethod = "model.combpopgift.redem";
            	
            }else if("6001250".equals(bmid) || "6001251".equals(bmid)){
            	isModel = true;
		PopEventHeadBean new_bill=geteventhead(bill,session);
            	JSONObject emodel = model.doConvertModel(new_bill, force,true);
            	modelEvents = formatModel(emodel);
            	modelMethod = "model.disc.goods";
            	
            }else if(bill.getBillmoduleid().equals("6001252")){
                isModel = true;
		PopEventHeadBean new_bill=geteventhead(bill,session);
		JSONObject emodel = formatGbsl(model.doConvertModel(new_bill, force,true),new_bill);
    		modelEvents = formatModel(emodel,new_bill);
    		modelMethod = "model.popmodel.combprice";
            }else if(bill.getBillmoduleid().equals("6002288")){
            	PopEventHeadBean new_bill=genBillReplenish(bill,session);
                // After genBillReplenish, the generated bill's module id picks the model path. The
                // 6001250 and 6001251 test here checks bmid, the module id of the original bill.
                if("6001244".equals(new_bill.getBillmoduleid())){
                	isModel = true;
                	JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.combpopgift.gifts";
                	
                }else if("6001240".equals(new_bill.getBillmoduleid())){
                	
                	isModel = true;
                	JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.combpopgift.redem";
                	
                }else if("6001250".equals(bmid) || "6001251".equals(bmid)){
                	isModel = true;
                	JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.disc.goods";
                	
                }else if("6001252".equals(new_bill.getBillmoduleid())){
                    isModel = true;
                	JSONObject emodel = formatGbsl(model.doConvertModel(new_bill, force,true),new_bill);
                	modelEvents = formatModel(emodel,new_bill);
                	modelMethod = "model.popmodel.combprice";
                }else {
                    model.doConvertModel(new_bill, force);//转换成model

                }
                
            }else if(bill.getBillmoduleid().equals("6002289")
                        || bill.getBillmoduleid().equals("6002290")){
                // genBillitem likewise returns a bill whose module id picks the model path.
                PopEventHeadBean new_bill=genBillitem(bill,session);
                if("6001244".equals(new_bill.getBillmoduleid())){
                	isModel = true;
                		JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.combpopgift.gifts";
                	
                }else if("6001240".equals(new_bill.getBillmoduleid())){
                	isModel = true;
                		JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.combpopgift.redem";
                			
                }else if("6001250".equals(new_bill.getBillmoduleid()) || "6001251".equals(new_bill.getBillmoduleid())){
                	isModel = true;
                		JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.disc.goods";
                	
                }else if("6001252".equals(new_bill.getBillmoduleid())){
                	isModel = true;
                		JSONObject emodel = formatGbsl(model.doConvertModel(new_bill, force,true),new_bill);
                	modelEvents = formatModel(emodel,new_bill);
                	modelMethod = "model.popmodel.combprice";
                }else {
                    model.doConvertModel(new_bill, force);//转换成model
                }
                
            }
			else {
				model.doConvertModel(bill.getEnt_id(), bill.getBillno(), force);// 转换成model
			}
			
			// A bill that passes IsHyj also gets a second bill, whose model is converted with its
			// own converter. The converter of the first bill is replaced, so the later effect,
			// delete or regenerate calls act on this second converter.
			if (IsHyj(bill.getEnt_id(), bill.getBillno(), bill.getBillmoduleid(),bill)) {
				PopEventHeadBean new_bill=genHYJbill(bill,session);
				if(new_bill!=null){
					model = null;
					model = PopEventConvertModel.createConvertModel(new_bill.getBillmoduleid());
					model.doConvertModel(new_bill, force);// 转换成model
				}
			}
			
		} catch (ServiceException ex) {
			// Error code 99999 from conversion means a store-wide promotion was found, and the
			// message asks for a forced audit by an administrator. Every other failure is
			// rewrapped with the bill number as code 10000.
			if (ex.getErrorCode().equals("99999")) {
				throw new ServiceException("10000","[{0}] 单据存在全场活动，需要系统管理员进行强制审核！",
						new Object[] { ex.getMessage() });
			} else {
				throw new ServiceException("10000","[{0}]单据转换模型数据异常:{1}", new Object[] {
						bill.getBillno(), Utils.getLastExceptionMessage(ex) });
			}
		} catch (Exception ex) {
			throw new ServiceException("10000","[{0}]单据转换模型数据异常:{1}", new Object[] {
					bill.getBillno(), Utils.getLastExceptionMessage(ex) });
		}
	
		boolean isRepeat = false;
		//是否弹出警告
		if(!force){
			FMybatisTemplate storage = null;
			try {
				storage = (FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
				SqlSessionTemplate db = storage.getSqlSessionTemplate();
				
				JSONObject selhead = new JSONObject();
				selhead.put("ent_id", bill.getEnt_id());
				selhead.put("billno", bill.getBillno());
				PopEventHeadBean head = (PopEventHeadBean) doSearchOne(selhead,PopEventHeadBean.class);
				
				Map<String,Object> map = new HashMapCase();
				map.put("ent_id", bill.getEnt_id());
				map.put("billno", bill.getBillno());
				// The conflict query is keyed by this bill's sales area. The head is read again
				// here, so a missing head would fail on getSalesarea.
				map.put("saleregion", head.getSalesarea());
				List<Map<String,Object>> list =db.selectList("bill.work.select_getconflictpop",map);
				if (list != null && list.size() > 0) {//重复处理
					for(int i=0;i<list.size();i++){
						String group=(String)list.get(i).get("policy_group");
						// VIP, POINTGAINBASE and COUPONUSE* policy groups never count as
						// conflicts. The index is stepped back after each removal so the next row,
						// which has shifted down, is still checked. A null policy_group would fail
						// on toUpperCase.
						if("VIP".equalsIgnoreCase(group)||"POINTGAINBASE".equalsIgnoreCase(group)||group.toUpperCase().startsWith("COUPONUSE")){
							list.remove(i);
							i--;
						}else{
						    String unitcode = list.get(i).get("unit_code")==null?"": (String)list.get(i).get("unit_code");
						    // Rows whose unit_code is "YHM" are also dropped. A null unit_code is
						    // treated as empty, so such a row is kept.
						    if ("YHM".equals(unitcode)) {
                                list.remove(i);
                                i--;
                            }
						}
					}
					
					if(list.size()>0) {
						Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
						Query query = new Query(criteria);
						List<BillMktBean> mktlist = storage.select(query,BillMktBean.class);
						List<BillChannelBean> chllist = storage.select(query,BillChannelBean.class);
						List<PopEventCustBean> custlist = storage.select(query, PopEventCustBean.class);
						
						List<Long> evtlist = new ArrayList<Long>();
						List<String> billlist = new ArrayList<String>();
						for(Map<String,Object> mp : list){
							long evtid =Long.parseLong(mp.get("evt_id").toString());
							String billno=mp.get("billid").toString();
							if(!evtlist.contains(evtid))
								evtlist.add(evtid);
							if(!billlist.contains(billno))
								billlist.add(billno);
						}
						
						criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").in(billlist);
						query = new Query(criteria);
						query.with(new Sort(new String[]{"billno"}));
						List<BillMktBean> orglist =  storage.select(query,BillMktBean.class);
						List<BillChannelBean> chalist = storage.select(query,BillChannelBean.class);
						List<PopEventCustBean> conslist=storage.select(query, PopEventCustBean.class);
						
						if( orglist != null ){
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							for(int i=0;i<list.size();i++){
								String billno = list.get(i).get("billid").toString();
								// A conflicting bill with no market rows matches at once.
								// Otherwise it matches if any of this bill's specific markets
								// equals one of that bill's markets, or that bill lists "%".
								// Markets given as "%", "ALL" or empty on this bill are skipped,
								// so a bill with only such markets never matches and its conflicts
								// are removed.
								boolean match = orglist == null || orglist.size() <= 0;
								for(BillMktBean billmkt : mktlist){
									if (match) break;
									String mktid = billmkt.getMktid();
									if("%".equals(mktid) || "ALL".equalsIgnoreCase(mktid) || StringUtils.isEmpty(mktid)) continue;
									for (int j=0; orglist != null && j<orglist.size(); j++){
										BillMktBean scopeorg = orglist.get(j);
										if(billno.equals(scopeorg.getBillno()) && (mktid.equalsIgnoreCase(scopeorg.getMktid())||"%".equalsIgnoreCase(scopeorg.getMktid()))) {
											match = true;
											break;
										}
									}
								}
								if (!match)
									removeList.add(list.get(i));
							}
							
							// The rows are removed after the scan by object identity through
							// equals, so the loop indexes above stay valid while it runs.
							if(!StringUtils.isEmpty(removeList) && removeList.size() > 0){
								for(int i=0;i<removeList.size();i++){
									list.remove(removeList.get(i));
								}
							}
						}
						
						if( chllist != null ){
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							for(int i=0;i<list.size();i++){
								String billno = list.get(i).get("billid").toString();
								// This is the same scope test as for markets, applied to channels.
								// The "%", "ALL" or empty channel ids on this bill are skipped.
								boolean match = chalist == null || chalist.size() <= 0;
								for(BillChannelBean billchl : chllist){
									if (match) break;
									String chlid = billchl.getChid();
									if("%".equals(chlid) || "ALL".equalsIgnoreCase(chlid) || StringUtils.isEmpty(chlid)) continue;
									for (int j=0; chalist != null && j<chalist.size(); j++){
										BillChannelBean scopecha = chalist.get(j);
										if(billno.equals(scopecha.getBillno()) && (chlid.equalsIgnoreCase(scopecha.getChid())||"%".equalsIgnoreCase(scopecha.getChid()))) {
											match = true;
											break;
										}
									}
								}
								if (!match) 
									removeList.add(list.get(i));
							}
							
							if(!StringUtils.isEmpty(removeList) && removeList.size() > 0 ){
								for(int i=0;i<removeList.size();i++){
									list.remove(removeList.get(i));
								}	
							}
						}
						
						if(custlist!=null){
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							for(int i=0;i<list.size();i++){
								String billno=list.get(i).get("billid").toString();
								boolean match=conslist==null || conslist.size()<=0;
								for(PopEventCustBean billcust : custlist){
									if(match) break;
									String custype=billcust.getCusttype();
									for(int j=0;conslist!=null && j<conslist.size();j++){
										PopEventCustBean scopecust=conslist.get(j);
										// Customer types overlap when either side is ALL, or when
										// one side is HALL and the other is not NALL, or when both
										// types are equal. For example, HALL against VIP matches,
										// and NALL against HALL does not. A null custtype on
										// either side would throw here.
										if(billno.equals(scopecust.getBillno()) && (custype.equals("ALL") ||
										    scopecust.getCusttype().equals("ALL") ||
										    (!custype.equals("NALL") && (scopecust.getCusttype().equals("HALL"))) ||
										    (custype.equals("HALL") && !(scopecust.getCusttype().equals("NALL"))) ||
										    custype.equals(scopecust.getCusttype()))){
                                            match = true;
                                            break;										    
										}
									}
								}
								if(!match) removeList.add(list.get(i));
							}
							
							if(!StringUtils.isEmpty(removeList) && removeList.size() > 0 ){
								for(int i=0;i<removeList.size();i++){
									list.remove(removeList.get(i));
								}	
							}
						}
						
					}
					
					if(list.size()>0){//生成警告信息
						
						List<Long> evtlist = new ArrayList<Long>();
						for(Map<String,Object> mp : list){
							long evtid =Long.parseLong(mp.get("evt_id").toString());
							if(!evtlist.contains(evtid))
								evtlist.add(evtid);
						}
						
						Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("eid").in(evtlist);
						Query query = new Query(criteria);
						List<EvtMainBean> namelist = storage.select(query,EvtMainBean.class);
						
						JSONArray array = new JSONArray();
						JSONArray repeatarray = new JSONArray();
						int i=0;
						for(Map<String,Object> mp : list){
							StringBuffer sb = new StringBuffer();
							// The first part of the message describes the conflicting bill's item,
							// and its fields depend on bill_codemode. Store values of "ALL" and
							// empty barcodes are left out.
							if("0000000001".equals(mp.get("bill_codemode"))){
								sb.append("商品[" + mp.get("bill_goods_code") + "]");
								if(mp.get("bill_goods_barcode")!=null && !mp.get("bill_goods_barcode").equals(""))
									sb.append("条码[" + mp.get("bill_goods_barcode") + "]");
								sb.append("在其他活动单有");
							}else if("1000000000".equals(mp.get("bill_codemode"))){
								sb.append("商品[" + mp.get("bill_goods_code") + "]");
								if(mp.get("bill_goods_barcode")!=null && !mp.get("bill_goods_barcode").equals(""))
									sb.append("条码[" + mp.get("bill_goods_barcode") + "]");
								sb.append("在其他活动单有");
							}else if("0010000000".equals(mp.get("bill_codemode"))){
								sb.append("商品[" + mp.get("bill_tag_code3") + "]");
								if(mp.get("bill_goods_barcode")!=null && !mp.get("bill_goods_barcode").equals(""))
									sb.append("条码[" + mp.get("bill_goods_barcode") + "]");
								sb.append("在其他活动单有");
							}else if("0000000101".equals(mp.get("bill_codemode"))){
								if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL") )
									sb.append("门店[" + mp.get("bill_gz_code") + "]");
								sb.append("商品[" + mp.get("bill_goods_code") + "]");
								if(mp.get("bill_goods_barcode")!=null && !mp.get("bill_goods_barcode").equals(""))
									sb.append("条码[" + mp.get("bill_goods_barcode") + "]");
								sb.append("在其他活动单有");
							}else if("0010000100".equals(mp.get("bill_codemode"))){
								if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL") )
									sb.append("门店[" + mp.get("bill_gz_code") + "]");
								sb.append("商品[" + mp.get("bill_tag_code3") + "]");
								if(mp.get("bill_goods_barcode")!=null && !mp.get("bill_goods_barcode").equals(""))
									sb.append("条码[" + mp.get("bill_goods_barcode") + "]");
								sb.append("在其他活动单有");
							}else if("0001000001".equals(mp.get("bill_codemode"))){
								if( !StringUtils.isEmpty(mp.get("bill_tag_code2")) && !mp.get("bill_tag_code2").equals("ALL") )
									sb.append("门店[" + mp.get("bill_tag_code2") + "]");
								sb.append("商品[" + mp.get("bill_goods_code") + "]");
								sb.append("在其他活动单有");
							}else if("0001100001".equals(mp.get("bill_codemode"))){
								if(!StringUtils.isEmpty(mp.get("bill_tag_code2"))  && !mp.get("bill_tag_code2").equals("ALL")  )
									sb.append("门店[" + mp.get("bill_tag_code2") + "]");
								if(!StringUtils.isEmpty(mp.get("bill_tag_code1")) && !mp.get("bill_tag_code1").equals("ALL") )
									sb.append("供应商[" + mp.get("bill_tag_code1") + "]");
								sb.append("商品[" + mp.get("bill_goods_code") + "]");
								sb.append("在其他活动单有");
							}else{
								if(!StringUtils.isEmpty(mp.get("bill_brand_code")))
									sb.append("品牌[" + mp.get("bill_brand_code") + "]");
								if(!StringUtils.isEmpty(mp.get("bill_cate_code")))
									sb.append("品类[" + mp.get("bill_cate_code") + "]");
								if(!StringUtils.isEmpty(mp.get("bill_counter_code")))
									sb.append("专柜[" + mp.get("bill_counter_code") + "]");
								if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL") )
									sb.append("门店[" + mp.get("bill_gz_code") + "]");
								if(!StringUtils.isEmpty(mp.get("bill_tag_code1")))
									sb.append("供应商[" + mp.get("bill_tag_code1") + "]");
								sb.append("在其他活动单有");
							}
							// The second part describes the item of this bill that it conflicts
							// with, chosen by codemode in the same way.
							if("0000000001".equals(mp.get("codemode"))){
								sb.append("商品["+mp.get("goods_code")+"]");
								if(mp.get("tag_code5")!=null && !mp.get("tag_code5").equals(""))
									sb.append("条码["+mp.get("tag_code5")+"]");
								sb.append("的促销");
							}else if("1000000000".equals(mp.get("codemode"))){
								sb.append("商品["+mp.get("goods_code")+"]");
								if(mp.get("tag_code5")!=null && !mp.get("tag_code5").equals(""))
									sb.append("条码["+mp.get("tag_code5")+"]");
								sb.append("的促销");
							}else if("0010000000".equals(mp.get("codemode"))){
								sb.append("商品["+mp.get("tag_code3")+"]");
								if(mp.get("tag_code5")!=null && !mp.get("tag_code5").equals(""))
									sb.append("条码["+mp.get("tag_code5")+"]");
								sb.append("的促销");
							}else if("0000000101".equals(mp.get("codemode"))){
								if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL"))
									sb.append("门店["+mp.get("gz_code")+"]");
								sb.append("商品["+mp.get("goods_code")+"]");
								if(mp.get("tag_code5")!=null && !mp.get("tag_code5").equals(""))
									sb.append("条码["+mp.get("tag_code5")+"]");
								sb.append("的促销");
							}else if("0010000100".equals(mp.get("codemode"))){
								if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL"))
									sb.append("门店["+mp.get("gz_code")+"]");
								sb.append("商品["+mp.get("tag_code3")+"]");
								if(mp.get("tag_code5")!=null && !mp.get("tag_code5").equals(""))
									sb.append("条码["+mp.get("tag_code5")+"]");
								sb.append("的促销");
							}else if("0001000001".equals(mp.get("codemode"))){
								if(!StringUtils.isEmpty(mp.get("tag_code2")) && !mp.get("tag_code2").equals("ALL"))
									sb.append("门店["+mp.get("tag_code2")+"]");
								sb.append("商品["+mp.get("goods_code")+"]");
								sb.append("的促销");
							}else if("0001100001".equals(mp.get("codemode"))){
								if(!StringUtils.isEmpty(mp.get("tag_code2")) && !mp.get("tag_code2").equals("ALL"))
									sb.append("门店["+mp.get("tag_code2")+"]");
								if(!StringUtils.isEmpty(mp.get("tag_code1")) && !mp.get("tag_code1").equals("ALL"))
									sb.append("供应商["+mp.get("tag_code1")+"]");
								sb.append("商品["+mp.get("goods_code")+"]");
								sb.append("的促销");
							}else{
								if(!StringUtils.isEmpty(mp.get("brand_code")))
									sb.append("品牌["+mp.get("brand_code")+"]");
								if(!StringUtils.isEmpty(mp.get("cate_code")))
									sb.append("品类["+mp.get("cate_code")+"]");
								if(!StringUtils.isEmpty(mp.get("counter_code")))
									sb.append("专柜["+mp.get("counter_code")+"]");
								if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL"))
									sb.append("门店["+mp.get("gz_code")+"]");
								if(!StringUtils.isEmpty(mp.get("tag_code1")))
									sb.append("供应商["+mp.get("tag_code1")+"]");
								sb.append("的促销");
							}
							
							JSONObject jsons = new JSONObject();
							jsons.put("describe", sb.toString());
							jsons.put("billno", mp.get("billid"));
							jsons.put("evt_id", mp.get("evt_id"));
							array.add(jsons);
							
							JSONObject repeatjson = new JSONObject();
							
							// For policy types 90137 and 90138, the memo comes from the
							// baccnttypehead record of the conflicting bill: description for 90137
							// and memo for 90138. If that record is missing, no policy_memo is
							// set.
							if(mp.get("policy_type").equals("90138")||mp.get("policy_type").equals("90137")){
								Criteria cri = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(mp.get("billid"));
								Query que = new Query(cri);
								Map<String, Object> baccnttypehead = storage.selectOne(que, "baccnttypehead");
								if(baccnttypehead!=null && !baccnttypehead.equals("")){
								    if(mp.get("policy_type").equals("90137")){
		                                repeatjson.put("policy_memo", baccnttypehead.get("description"));
		                            }else{
		                                repeatjson.put("policy_memo", baccnttypehead.get("memo"));
		                            }
								    
								}
							}else{
								repeatjson.put("policy_memo", mp.get("policy_memo"));
							}
							
							// The rowno values are 1-based and follow the order of the filtered
							// conflict list.
							i++;
							repeatjson.put("rowno", i);
							repeatjson.put("ent_id", head.getEnt_id());
							repeatjson.put("sourcebillno", head.getBillno());
							repeatjson.put("billmoduleid", mp.get("moduleid"));
							repeatjson.put("popsetmode", mp.get("bill_codemode"));
							repeatjson.put("mfid", mp.get("bill_gz_code"));
							repeatjson.put("gbid", mp.get("bill_goods_code"));
							repeatjson.put("supid", mp.get("bill_tag_code1"));
							repeatjson.put("ppcode", mp.get("bill_brand_code"));
							repeatjson.put("catcode", mp.get("bill_cate_code"));
							repeatjson.put("tag_code3", mp.get("bill_tag_code3"));
							repeatjson.put("tag_code5", mp.get("bill_goods_barcode"));
							repeatjson.put("checkflag", "0");
							repeatjson.put("popdescribe", sb.toString());
							repeatjson.put("billno", mp.get("billid"));
							repeatjson.put("evt_name", mp.get("evt_name"));
							repeatjson.put("poplevel", mp.get("poplevelname"));
							// sta_date and end_date must be in yyyy-MM-dd format. Any other text
							// throws ParseException, which aborts the audit. The shared
							// SimpleDateFormat is not thread-safe.
							repeatjson.put("sta_date", sdf.parse(mp.get("sta_date").toString()));
							repeatjson.put("end_date", sdf.parse(mp.get("end_date").toString()));
							repeatjson.put("auditor", mp.get("auditor"));
							repeatjson.put("auditor_name", mp.get("auditor_name"));
							repeatjson.put("poplsj", mp.get("poplsj"));
							repeatjson.put("tpid", mp.get("evt_scd"));
							long evtid=Long.parseLong(mp.get("evt_id").toString());
							for(EvtMainBean evt : namelist){
								if(evt.getEid()==evtid) {
									// The event id is replaced with the first 5 characters of the
									// matching event's etype. If no event matches, the numeric
									// evt_id is kept, and an etype shorter than 5 characters would
									// throw.
									repeatjson.put("evt_id",evt.getEtype().substring(0, 5));
									break;
								}
							}
							repeatarray.add(repeatjson);
									
						}
						
						if(array.size()>0){
							auditdata=array;
						}
						
						if(repeatarray!=null){
							genPopDetailRepeat(repeatarray);//保存重复明细
						}
					}
					
				}
				
				//有警告则恢复单据为未审核状态
				if(auditdata!=null){
					isRepeat = true;
			        Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
			        Query query = new Query(criteria);
			        Update upt = new Update();
			        upt.set("billstatus", "N");
			        upt.set("auditor_name", null);
			        upt.set("auditor", null);
			        upt.set("auditdate", null);
					storage.update(query, upt, PopEventHeadBean.class);
				}else{
					//没有重复，更新明细的新结束日期
					Criteria criteria = Criteria.where("ent_id").is(oribill.getEnt_id()).and("billno").is(oribill.getBillno());
			        Query query = new Query(criteria);
			        Update upt = new Update();
			        upt.set("newend_date", oribill.getEdate());
			        upt.set("ph_timestamp", new Date());
					storage.update(query, upt, PopEventDetailBean.class);
				}
				
				
			} finally {
				if (storage != null)
					storage.destroy();
			}
			
			// When warnings exist, the model built above is deleted, so nothing from this audit
			// becomes effective.
			if(auditdata!=null){
				isRepeat = true;
				model.doDeleteModel(bill.getEnt_id(), bill.getBillno());
			}
			else {
				// Model-type bills are not made effective here. Their model is regenerated later
				// in the background thread.
				if (!isModel){
					model.doEffectModel(bill.getEnt_id(), bill.getBillno(), true);
					if (sendMessage) {
						sendPostAuditMsg(bill.getEnt_id(), bill.getBillno());
					}
				}
			}
		}
		else {
			if (!isModel){
				model.doEffectModel(bill.getEnt_id(), bill.getBillno(), true);
				if (sendMessage) {
					sendPostAuditMsg(bill.getEnt_id(), bill.getBillno());
				}
				
				FMybatisTemplate storage = null;
				try {
					storage = (FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
					
					Criteria criteria = Criteria.where("ent_id").is(oribill.getEnt_id()).and("billno").is(oribill.getBillno());
					Query query = new Query(criteria);
					Update upt = new Update();
					upt.set("newend_date", oribill.getEdate());
					upt.set("ph_timestamp", new Date());
					storage.update(query, upt, PopEventDetailBean.class);
					
				}
				finally{
					if (storage != null) 
						storage.destroy();
				}
			}
	    }

		// 保存或取消价签及ERP价格促销数据
        if (!isRepeat && !StringUtils.isEmpty(oribill.getSdflag()) && oribill.getSdflag().equals("1")) {
            if (oribill.getBillmoduleid().equals("6001250") || oribill.getBillmoduleid().equals("6002233") || oribill.getBillmoduleid().equals("6002203")) {
                savePriceTagAndErppricepopdata(oribill);
            }
        }
        if (!isRepeat && !StringUtils.isEmpty(oribill.getSdflag()) && oribill.getSdflag().equals("1")) {
            if (oribill.getBillmoduleid().equals("6002289")||oribill.getBillmoduleid().equals("6002290")) {
            	JSONObject json_sourcebill = new JSONObject();
            	json_sourcebill.put("ent_id", oribill.getEnt_id());
            	json_sourcebill.put("billno", oribill.getBillsgno());
            	// For modules 6002289 and 6002290, the source bill is found through billsgno. Its
            	// price data is cancelled when the source bill is one of the price modules. A
            	// missing source bill would throw.
            	PopEventHeadBean eventhead_old = (PopEventHeadBean)((PopEventServiceImpl)SpringBeanFactory.getBean("omp.work.event",PopEventServiceImpl.class)).doSearchOne(json_sourcebill,PopEventHeadBean.class);
            	if(eventhead_old.getBillmoduleid().equals("6001250") || eventhead_old.getBillmoduleid().equals("6002233") || eventhead_old.getBillmoduleid().equals("6002203")) {
            		cancelPriceTagAndErppricepopdata(oribill,eventhead_old);
            	}
            }
        }
        ///记录日志
        if (oribill.getBillmoduleid().equals("6002289")){
            PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "CA", "B", String.valueOf(oribill.getPh_key()), null);
        }
        else if (oribill.getBillmoduleid().equals("6002290")){
            PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "PA", "B", String.valueOf(oribill.getPh_key()), null);
        }
        // 模型类单据在后台线程中以 "-2" 单号重新生成模型
        if(isModel&&!isRepeat){
           // Model-type bills come here only when no conflict was found. The model rows for this
           // bill under "2020" are dropped before the background thread regenerates them.
           model.doDeleteModel(bill.getEnt_id(),bill.getBillno(),"2020");
           // This is a plain instance, not the Spring bean. It carries only the session, method
           // name and event text set below into its own run on a new thread, and that thread is
           // not joined.
           PopEventServiceImpl service = new PopEventServiceImpl();
           service.setTsession(session);
           service.setTmethod(modelMethod);
           logger.info("arr:"+modelEvents.toJSONString()+".........");

            logger.info("arr:"+modelEvents.toJSONString().replace("\"billid\":\""+bill.getBillno()+"\"","\"billid\":\""+bill.getBillno()+"-2\"")+".........");
           // The follow-up thread rebuilds the model under the bill number with "-2" appended.
           // Only exact "billid":"<billno>" pairs in the serialized events are rewritten, so for
           // bill 123 the text "billid":"123" becomes "billid":"123-2".
           service.setTmodelEvents_str(modelEvents.toJSONString().replace("\"billid\":\""+bill.getBillno()+"\"","\"billid\":\""+bill.getBillno()+"-2\""));
           Thread thread = new Thread(service);
           thread.start();
           // This path returns null, so the caller sees no warnings for model-type bills. It also
           // returns before the data range flag is restored.
           return null;
        }
        // 恢复数据范围标志位
        if (isRange) {
            UserDataRangeSrv.setlocalisrange(true);
        }
	    
        return auditdata;
    }

}
