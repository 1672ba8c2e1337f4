package com.calnotor.omp.work.componet;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.ErppricepopdataBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.event.PriceTagBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeConsBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeOrgBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopePayBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable{

	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public void doPartCancel(PopEventHeadBean bill, ServiceSession session) throws Exception {
		
		//原单
		BillAbstractHeadBean oribill = this.checkBillStatus(bill);
		
		//判断是否已取消
		if("C".equalsIgnoreCase(oribill.getBillstatus())) {
			
			throw new ServiceException("10000", "[{0}]单据已取消,不能重复取消!", new Object[] { oribill.getBillno() });
		}
		
		//必须已审核过的单据
		if(!"Y".equalsIgnoreCase(oribill.getBillstatus())) {
			
			throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能取消!", new Object[] { oribill.getBillno() });
		}

		FStorageOperations storage = null;
		try {
		
			storage = getStorageOperations();
			//锁单修改时间戳
			boolean updatestatus = false;
			// The head update writes the caller's ph_timestamp and the canceller fields before any
			// line is touched; billstatus itself is not changed here, so the bill stays "Y" after
			// a partial cancel.
			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
			Query query = new Query(criteria);
			Update upt = new Update();
			upt.set("ph_timestamp", bill.getPh_timestamp());
			upt.set("canceler",bill.getLastmodby());
			upt.set("canceler_name",bill.getLastmodby_name());
			upt.set("canceldate",new Date());
			upt.set("lastmodby",bill.getLastmodby());
			upt.set("lastmodby_name",bill.getLastmodby_name());
			storage.update(query, upt, PopEventHeadBean.class);
			
			//当前utc时间
			Map<String,Object> maptime = (Map<String,Object>)((FMybatisTemplate)storage)
											.getSqlSessionTemplate()
											.selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			long utctime = Long.parseLong(maptime.get("utctime").toString());

			//开始取消细单
			if(bill.getPopeventdetail() != null && bill.getPopeventdetail().size() >  0) {
				
				for(PopEventDetailBean det : bill.getPopeventdetail()) {
					
					//回写更改是否取消flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", "Y");
					storage.update(query, upt, PopEventDetailBean.class);
					
					//设置取消标志
					det.setCancelflag("Y");

					//取消促销时,将对应的券在正式表和归档表之间转移
					if (("6002201".equals(oribill.getBillmoduleid()) || "6002206".equals(oribill.getBillmoduleid())
									|| "6002208".equals(oribill.getBillmoduleid())) && !StringUtils.isEmpty(det.getZkqno())) {
						PopEventHeadBean head = (PopEventHeadBean) oribill;
						
						if (!StringUtils.isEmpty(head.getZkqtype())) {
							
							//已取消 -> 归档; 否则从归档表恢复
							String srctable = "accnt_coupon";
							String arctable = "accnt_coupon_arc";
							// The detail's cancelflag was set to "Y" just above, so this branch is
							// never taken here; the coupons always move from accnt_coupon to
							// accnt_coupon_arc.
							if (!"Y".equalsIgnoreCase(det.getCancelflag())) {
								srctable = "accnt_coupon_arc";
								arctable = "accnt_coupon";
							} 
							criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno").is(head.getBillno())
									.and("type_id").is(head.getZkqtype()).and("accnt_no").is(det.getZkqno());
							query = new Query(criteria);
							// Rows are read before deletion so they can be reinserted into the
							// target table; if none match, nothing is deleted or inserted.
							List<Map<String, Object>> list = storage.select(query, srctable);
							if (list != null && list.size() > 0) {

								//从源表删除
								storage.delete(query, srctable);
								
								//插入到目标表
								Date dt = new Date();
								for (Map<String, Object> map : list) {
									
									// Rows going into the archive get an archive date; rows
									// restored to the live table lose both archive columns so they
									// match its shape.
									if (arctable.equalsIgnoreCase("accnt_coupon_arc")) {
										
										map.put("arc_date", dt);
									} else {
										
										map.remove("arc_date");
										map.remove("arc_cid");
									}
									storage.insert(map, arctable);
								}
							}
						}
					}
					
					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno());
					//正对不同的表或者 字段不同的子表获取查询条件
					criteria = this.getCriteriaByItem(criteria, det, bill.getBillmoduleid());
					query = new Query(criteria);
					upt = new Update();
					// Status 2022 marks a cancelled promotion element and 2021 an active one;
					// detail lines are always forced to "Y" above, so here the value is always
					// 2022.
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					upt.set("tmdd", utctime);
					storage.update(query, upt, EvtScopeItemBean.class);
					 
					// Unlike the status update just above, this check is case-sensitive; with the
					// flag forced to "Y" above, price tags and ERP price data for this event are
					// always set to 2022.
					if ("Y".equals(det.getCancelflag())) {
						criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno())
								.and("evt_id").is(String.valueOf(det.getPh_key()));
						query = new Query(criteria);
						upt = new Update();
						upt.set("nsta", 2022L);
						upt.set("tmdd", utctime);
						storage.update(query, upt, PriceTagBean.class);
						storage.update(query, upt, ErppricepopdataBean.class);
					}
					
					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "E", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改rule
			if(bill.getPopeventruledet() != null && bill.getPopeventruledet().size() > 0) {

				for(PopEventRuleBean det : bill.getPopeventruledet()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					// Rule, pay, customer, date, market and channel lines take cancelflag from the
					// incoming bill rather than forcing "Y", so a line sent with another flag is
					// written back as 2021 (active).
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, PopEventRuleBean.class);
					
					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("pid").is(det.getPoprulebillno());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtPolicyBean.class);
					
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("policy_id").is(det.getPoprulebillno());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeItemBean.class);

					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "R", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改pay
			if(bill.getPopeventpaydet() != null && bill.getPopeventpaydet().size() > 0) {
				
				for(PopEventPayBean det : bill.getPopeventpaydet()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, PopEventPayBean.class);
					
					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("pay_code").is(det.getPaycode());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopePayBean.class);
					
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("cstr3").is(det.getPaycode());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeItemBean.class);

					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "P", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改customer
			if(bill.getPopeventcustdet() != null && bill.getPopeventcustdet().size() > 0) {
				
				for(PopEventCustBean det : bill.getPopeventcustdet()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, PopEventCustBean.class);

					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("cons_rak").is(det.getCusttype());
					// Tag "G" means custtype holds a customer group; any other tag matches it
					// against cons_rak instead.
					if ("G".equals(det.getTags())) {
						criteria = Criteria.where("ent_id").is(bill.getEnt_id())
								.and("billid").is(bill.getBillno())
								.and("cons_grp").is(det.getCusttype());
					}
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeConsBean.class);

					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "M", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改date
			if(bill.getPopeventdatedet() != null && bill.getPopeventdatedet().size() > 0) {
				
				for(PopEventDateBean det : bill.getPopeventdatedet()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, PopEventDateBean.class);
					
					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("sta_time").is(det.getPopstime())
							.and("end_time").is(det.getPopetime());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeItemBean.class);

					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "D", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改mkt
			if(bill.getBillmktdetail() != null && bill.getBillmktdetail().size() > 0) {
				
				for(BillMktBean det : bill.getBillmktdetail()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, BillMktBean.class);
					
					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("org_code").is(det.getMktid());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeOrgBean.class);

					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("org_code").is(det.getMktid());
					query = new Query(criteria);
					upt = new Update();
					// Price tags and ERP price data for the market are set to 2022 whatever the
					// line's cancelflag is, unlike the scope-org update above, which follows the
					// flag.
					upt.set("nsta", 2022L);
					upt.set("tmdd", utctime);
					storage.update(query, upt, PriceTagBean.class);
					storage.update(query, upt, ErppricepopdataBean.class);
					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "S", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改chn
			if(bill.getBillchanneldetail() != null && bill.getBillchanneldetail().size() > 0) {
				
				for(BillChannelBean det : bill.getBillchanneldetail()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, BillChannelBean.class);

					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("chl_code").is(det.getChid());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeOrgBean.class);

					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("chl_code").is(det.getChid());
					query = new Query(criteria);
					upt = new Update();
					// As for markets, the channel's price tags and ERP price data are always set
					// to cancelled (2022), independent of the line's cancelflag.
					upt.set("nsta", 2022L);
					upt.set("tmdd", utctime);
					storage.update(query, upt, PriceTagBean.class);
					storage.update(query, upt, ErppricepopdataBean.class);
					
					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "C", String.valueOf(det.getPh_key()), null);
				}
			}
			
			// The main event's tmdd is bumped only when at least one line of any kind was
			// processed; an empty bill leaves it alone.
			if(updatestatus) {
				//更新主单时间戳
				criteria = Criteria.where("ent_id").is(bill.getEnt_id())
						.and("billid").is(bill.getBillno());
				query = new Query(criteria);
				upt = new Update();
				upt.set("tmdd", utctime);
				storage.update(query, upt, EvtMainBean.class);
			}
		} finally {
			
			if (storage != null) {
				
				storage.destroy();
			}
		}
	}
	
	
}
