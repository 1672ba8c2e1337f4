package com.calnotor.omp.work.componet.popmodel;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyLadderBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.rule.PopRuleDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleGiftBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class PopEventConvertModel extends BasicComponent {

	protected Map<String, Map<String, Object>> mappopdefine = null;

	/**
	 * 赠品等规则事件参与商品转换
	 * 
	 * @param storage
	 * @param eventhead
	 * @param dimens
	 * @param evtids
	 * @throws Exception
	 */
	protected void convertRuleItem(FStorageOperations storage,
			PopEventHeadBean eventhead, List<String> dimens,
			Map<String, Map<String, Long>> evtids) throws Exception {
		//加载单据下的赠品定义数据
		Criteria cre = Criteria.where("billno").is(eventhead.getBillno());
		// SimpleDateFormat is not thread-safe, so it is created per call instead of being shared.
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

		Query query = new Query(cre);
		List<PopRuleGiftBean> rulezps = storage.select(query,PopRuleGiftBean.class);
		
		//循环分店参与维度
		for (String dim : dimens) {
			//一个维度下面不同的生效时间
			List<PopEventDateBean> times = eventhead.getPopeventdatedet();
			// Without per-period rows the whole event window becomes one period, so each gift
			// still gets one scope row per dimension.
			if (times == null || times.size() <= 0) {
				times =new ArrayList<>();
				PopEventDateBean tm = new PopEventDateBean();
				tm.setPopstime(eventhead.getStime());
				tm.setPopetime(eventhead.getEtime());
				times.add(tm);
			}

			int itemgroup = 0;
			
			// One scope row is inserted for every dimension, period and gift row: 2 dimensions × 3
			// periods × 4 gifts gives 24 inserts, each with its own seqno.
			for (PopEventDateBean tm : times) {
				for (PopRuleGiftBean zp : rulezps) {
					//判断是哪种销售事件
					String ruleno = "NOPOP".equalsIgnoreCase(zp.getBillno()) ? eventhead.getBillmoduleid() : eventhead.getBillno();
					String ekey = ruleno + "_" + dim;
					// evtids is keyed as ruleno_dim, for example "B001_S01", and each entry must
					// carry both evt_id and policy_id; a missing key or value fails with
					// NullPointerException.
					long eid = evtids.get(ekey).get("evt_id");
					long pid = evtids.get(ekey).get("policy_id");

					String skey = eid + "-" + pid;
					Map<String, Object> popdefine = new HashMap<String, Object>();

					popdefine = findPopDefine(mappopdefine, eventhead.getBillmoduleid(), eventhead.getBillmoduleid());

					// 写入商品事件范围关系表
					EvtScopeItemBean itemscope = new EvtScopeItemBean();
					itemscope.setEnt_id(eventhead.getEnt_id());
					itemscope.setSeqno(UniqueID.getUniqueID());
					itemscope.setEvt_id(eid);
					itemscope.setPolicy_id(pid);
					itemscope.setCorp_id(eventhead.getCorpid());
					// An empty tpid maps to 0; a non-numeric tpid throws NumberFormatException and
					// stops the conversion.
					itemscope.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid())?0:Long.parseLong(eventhead.getTpid()));					
					itemscope.setBillid(eventhead.getBillno());

					itemscope.setPolicy_type(getPopDefineData(popdefine, "typeid"));
					itemscope.setPolicy_group(getItemPolicyGroup(eventhead, popdefine));
					itemscope.setItemgroup(1);
					itemscope.setCondmode("0");
					itemscope.setPrcmode(zp.getPrcmode());
					itemscope.setPoplsj(zp.getPopprice());
					
					itemscope.setPopmax(zp.getZsnum());
					itemscope.setBrand_code(zp.getPpcode());
					itemscope.setCate_code(zp.getCatcode());
					itemscope.setRelation("0");
					itemscope.setGoods_code(zp.getZpcode());
					itemscope.setTag_code5(zp.getZpbarcode());
					itemscope.setJoinmode("G");
						 			 
					 //获取赠品编码模式
					String codemode = getRuleGiftCodeMode(zp, itemscope, eventhead.getBillmoduleid());
					itemscope.setCodemode(codemode);	
					//按分组模式记录编码模式与对应编码
					if (zp.getGroupsetmodel().equals("1")) itemscope.setCstr2(itemscope.getCodemode()+"-"+zp.getZpcode()); 
					else if(zp.getGroupsetmodel().equals("6"))  itemscope.setCstr2(itemscope.getCodemode()+"-"+zp.getZpbarcode()); 
					else if (zp.getGroupsetmodel().equals("2")) itemscope.setCstr2(itemscope.getCodemode()+"-"+zp.getPpcode());  
					else if (zp.getGroupsetmodel().equals("3")) itemscope.setCstr2(itemscope.getCodemode()+"-"+zp.getCatcode()); 
					//记录FDMODE,popzkfd等参数作为明细
					itemscope.setPopmemo("fdmode:"+zp.getFdmode()+",popzkfd:"+zp.getPopzkfd()+",fdresult:"+eventhead.getFdresult()+",modifytype:"+eventhead.getModifytype());

					itemscope.setSta_date(datefmt.format(eventhead.getSdate()));
					itemscope.setEnd_date(datefmt.format(eventhead.getEdate()));
					itemscope.setSta_time(tm.getPopstime());
					// Empty period times default to the whole day, 00:00 to 23:59.
					if (StringUtils.isEmpty(itemscope.getSta_time()))
						itemscope.setSta_time("00:00");
					itemscope.setEnd_time(tm.getPopetime());
					if (StringUtils.isEmpty(itemscope.getEnd_time()))
						itemscope.setEnd_time("23:59");
					
					if ("Y".equalsIgnoreCase(tm.getPopall()))
						itemscope.setWeeklist("%");
					else {
						StringBuffer sb = new StringBuffer();
						if ("Y".equalsIgnoreCase(tm.getPopsun()))
							sb.append("0,");
						if ("Y".equalsIgnoreCase(tm.getPopmon()))
							sb.append("1,");
						if ("Y".equalsIgnoreCase(tm.getPoptue()))
							sb.append("2,");
						if ("Y".equalsIgnoreCase(tm.getPopwed()))
							sb.append("3,");
						if ("Y".equalsIgnoreCase(tm.getPopthu()))
							sb.append("4,");
						if ("Y".equalsIgnoreCase(tm.getPopfri()))
							sb.append("5,");
						if ("Y".equalsIgnoreCase(tm.getPopsat()))
							sb.append("6,");

						// Drops the trailing comma; when no day is flagged the buffer stays empty
						// and the weeklist is stored as an empty string, not "%".
						if (sb.length() > 0)
							sb.setLength(sb.length() - 1);

						// Collapsing to "%" only works because the days were appended in a fixed
						// Sunday-to-Saturday order and the trailing comma was removed; all seven
						// days selected yields exactly "0,1,2,3,4,5,6", which is stored the same
						// as popall=Y.
						if ("0,1,2,3,4,5,6".equals(sb.toString())) 
							itemscope.setWeeklist("%");
						else 
							itemscope.setWeeklist(sb.toString());
					}

					itemscope.setTcrd(zp.getPh_key());
					storage.insert(itemscope);
				}
			}
		}

	}
	
	/**
	 * Extension point for subclasses; the base version leaves the ladder unchanged.
	 */
	public void custEvtPolicyLadder(String dim, PopEventRuleBean eventrule, PopRuleDetailBean det,
			EvtPolicyLadderBean ladder) {

	}

	/**
	 * Delegates to the five-argument overload with the flag fixed to true.
	 */
	protected void convertItemScope(FStorageOperations storage,
			PopEventHeadBean eventhead, List<String> dimens,
			Map<String, Map<String, Long>> evtids) throws Exception {
		convertItemScope(storage, eventhead, dimens, evtids, true);
	}
}
