/*
 * Creates gift records for an exchange-purchase event. Each coupon row's quantity is copied onto
 * the gift detail with the same row number, and the details are sorted by that quantity from
 * highest to lowest. Then, for every dimension and rule, one gift record is inserted per detail
 * whose item code mode resolves. Event and policy ids are read from evtids, so policy conversion
 * must already have put "policy_id" under each key.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.event.PopEventZkqDetailBean;
import com.calnotor.omp.work.entity.popmodel.EvtResultGiftBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 优惠换购
 */
@Component("omp.work.popmodel.6002211")
public class PopEventYHHGConvertModel extends PopEventConvertModel {
    
    /**
     * 数组排序
     * 
     * @param ja
     * @param isAsc
     */
    private static void sortArray(List<PopEventDetailBean> ja, boolean isAsc) {
    	
    	// 按照优惠券面升序排列
        Collections.sort(ja, new Comparator<PopEventDetailBean>() {
            // Ascending by yhqsl; because Collections.sort is stable, reversing afterwards leaves
            // rows with equal yhqsl in the reverse of their input order.
            public int compare(PopEventDetailBean o1, PopEventDetailBean o2) {
            	
            	double f1 = o1.getYhqsl();
            	double f2 = o2.getYhqsl();                
                
                return PrecisionUtils.doubleCompare(f1, f2, 0);
            }
        });

        // 降序时反转
        if(!isAsc) Collections.reverse(ja);
    }

	@Override
	protected void convertResultGift(
			FStorageOperations storage, 
			PopEventHeadBean eventhead,
			List<String> dimens, 
			Map<String, Map<String, Long>> evtids) throws Exception {

		// 单据设置的方案
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		
		// 单据赠品集合
		List<PopEventDetailBean> eventdetails = eventhead.getPopeventdetail();
		
		// 单据优惠券种集合
		List<PopEventZkqDetailBean> zkqdetails = eventhead.getPopeventzkqdet();

		// 优惠券面同步给赠品,可能存在不同货币券
		for(int i=0;i<eventdetails.size();i++) {
			
			// The first coupon row with a matching rowno wins because of the break; details
			// without a match keep their previous yhqsl.
			PopEventDetailBean eventdetail=eventdetails.get(i);
			for(int j=0;j<zkqdetails.size();j++) {
				PopEventZkqDetailBean zkqdetail = zkqdetails.get(j);
				if(zkqdetail.getRowno()==eventdetail.getRowno()) {
					eventdetail.setYhqsl(zkqdetail.getZkqsl());
					break;
				}
			}
		}
				
		// 按照优惠券面由高往低排序
		sortArray(eventdetails,false);
		
		// 单据对应所有方案
		for(String dim : dimens) {
			// 循环当前单据所有规则
			for(int z=0;z<rules.size();z++) {
				PopEventRuleBean eventrule = rules.get(z);
				// 找到当前维度组合对应evt_id
				String ruleno="NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())?eventrule.getPoprulemoduleid():eventrule.getPoprulebillno();
				String ekey=ruleno+"_"+dim;
				// Both ids must exist for the key; a missing "policy_id" fails on unboxing with
				// NullPointerException.
				long eid=evtids.get(ekey).get("evt_id");
				long pid=evtids.get(ekey).get("policy_id");

				for(int i=0;i<eventdetails.size();i++) {
					PopEventDetailBean eventdetail=eventdetails.get(i);
					// 赠品组定义
					// 1：同方案礼品拆分
					int giftgroup=1;
					
					EvtResultGiftBean gift = new EvtResultGiftBean();
					gift.setEnt_id(eventhead.getEnt_id());
					gift.setSeqno(UniqueID.getUniqueID());
					gift.setLadder_id(0);
					gift.setPolicy_id(pid);
					gift.setEvt_id(eid);
					gift.setCorp_id(eventhead.getCorpid());
					gift.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid())?0:Long.parseLong(eventhead.getTpid()));
					gift.setBillid(eventhead.getBillno());
					
					// 原单据对应关系
					gift.setCstr1(eventhead.getIsjf());	// 是否实时写异动
					
					// 换购
					gift.setGifttype("6");
					
					JSONObject jsonparam=new JSONObject();
					jsonparam.put("ruleid",eventhead.getZkqno());
					gift.setRelation(eventhead.getZkqno());
					
					// 优惠券面设置参与价
					gift.setPoppfj(eventdetail.getYhqsl());
					
					// 赠品组,区另与买赠数量
					gift.setGiftgroup(10+eventdetail.getRowno());
					// The gift group is 10 plus the detail row number, e.g. row 3 gives group 13,
					// so each detail forms its own group.
					gift.setGrouprow(0);
					giftgroup++;

					// 换购数量分组为单价为1,否则为多件
					int gbsl=eventdetail.getGbsl();
					gift.setGiftsl(gbsl);
					gift.setGiftmaxsl(eventdetail.getOrderlimit());
					
					// A single-unit exchange stores pophyj 0.0; a multi-unit one stores the
					// quantity, e.g. gbsl 3 gives 3.0.
					if(gbsl==1) {
						gift.setPophyj(0.0);	// 限价Y参与价
					}else {
						gift.setPophyj(gbsl);	// 参与数量
					}
					
					// A temporary detail carrying only id, barcode, name and set model "1" is
					// passed to getDetailCodeMode, which fills itemscope; an empty code mode means
					// no gift is inserted for this detail.
					PopEventDetailBean goodsdet=new PopEventDetailBean();
					
					// 优惠换购返回都是直接兑换
					goodsdet.setPopsetmodel("1");
					goodsdet.setGbid(eventdetail.getGbid());
					goodsdet.setGbbarcode(eventdetail.getGbbarcode());
					goodsdet.setGbname(eventdetail.getGbname());
					
					EvtScopeItemBean itemscope=new EvtScopeItemBean();
					String codemode=getDetailCodeMode(goodsdet,itemscope,eventhead.getBillmoduleid());
					
					if(!StringUtils.isEmpty(codemode)) {	
						gift.setCodemode(codemode);
						gift.setGoods_code(itemscope.getGoods_code());	
						gift.setTag_code1(itemscope.getTag_code1());  
						gift.setTag_code2(itemscope.getTag_code2());  
						gift.setTag_code3(itemscope.getTag_code3());  
						gift.setTag_code4(itemscope.getTag_code4());  
						gift.setTag_code5(itemscope.getTag_code5());  
						gift.setOrg_code(itemscope.getOrg_code());
						gift.setUnit_code(itemscope.getUnit_code());
						gift.setGiftname(eventdetail.getGbname());
						gift.setJoinmode("Y");
						gift.setPrcmode("1");	// 直接兑换页签设置
						gift.setPoplsj(eventdetail.getDisprice());		// 零售价
						// 返回备注信息
						String popmemo="fdmode:"+eventdetail.getFdmode()+",popzkfd:"+eventdetail.getPopzkfd()
							+",fdresult:"+eventhead.getFdresult()+",modifytype:"+eventhead.getModifytype()
							+(!StringUtils.isEmpty(eventdetail.getSupzkfd())?",supzkfd:"+eventdetail.getSupzkfd():"");
						// The memo has the form
						// "fdmode:<x>,popzkfd:<y>,fdresult:<z>,modifytype:<w>", with
						// ",supzkfd:<v>" appended only when supzkfd is non-empty.
						gift.setPopmemo(popmemo);
						// 插入赠品方案
						storage.insert(gift);
					}
				}
			}
		}
	}
}
