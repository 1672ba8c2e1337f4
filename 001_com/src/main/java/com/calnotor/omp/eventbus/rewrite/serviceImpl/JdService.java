/*
 * Converts an EventDto (main bean, policy, scope items and scope orgs) into Jd request argument
 * objects and the helper values they need. Each create method instantiates the requested subclass
 * by reflection and fills in the event name and a begin and end time that cover whole days. It
 * then picks a promotion name and type from the policy type code, adds ladder data where the type
 * needs it, and sets a fresh unique ID. The Mn and full-rebate builders call the injected event
 * service to split the event into distinct goods and to load each item's ladders. The other
 * methods split events by item, build outer activity IDs and resolve station numbers from item or
 * event org codes.
 */
package com.calnotor.omp.eventbus.rewrite.serviceImpl;

import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.DiscountInfo;
import com.calnotor.omp.eventbus.rewrite.dto.jd.JdBaseArgsDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.JdBaseArgsFullRebateDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.JdBaseArgsMnDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.LspSku;
import com.calnotor.omp.eventbus.rewrite.dto.jd.OpenPlatActivityStation;
import com.calnotor.omp.eventbus.rewrite.dto.jd.OpenPlatDiscountInfoNew;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.IJdService;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JdService implements IJdService {

	/**
	 * Used only by the Mn and full-rebate builders, for splitItem and listGiftLadder.
	 */
	@Autowired
	IEventService eventService;

	@Override
	public <T> T createJdBaseInfoDto(EventDto e, Class<? extends JdBaseArgsDto> cls) throws Exception {
		// Created on each call because SimpleDateFormat is not thread-safe and this service is a
		// singleton bean.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The class needs an accessible no-arg constructor; reflection failures propagate to the
		// caller.
		JdBaseArgsDto argsDto = cls.newInstance();
		argsDto.setAdvertising(e.getEvtMainBean().getEname());
		// sta_date must be in yyyy-MM-dd form, or parse throws ParseException. The appended times
		// make the range run from the start of the first day to the last second of the end day.
		argsDto.setBeginDate(simpleDateFormat.parse(e.getEvtMainBean().getSta_date() + " 00:00:00"));
		argsDto.setEndDate(simpleDateFormat.parse(e.getEvtMainBean().getEnd_date() + " 23:59:59"));
		String ptype = e.getEvtPolicyBean().getPtype();

		// This default name is kept when no code matches. Only three codes set promotionType; the
		// others leave the DTO's default value.
		String proName = "促销";
		if (ptype.equals("97177")) {
			proName = "第N件打折";
			argsDto.setPromotionType(7);
		} else if (ptype.equals("97176")) {
			proName = "第N件立减";
		} else if (ptype.equals("97178")) {
			proName = "第N件一口价";
		} else if (ptype.equals("99102")) {
			proName = "满额打折";
		} else if (ptype.equals("99103")) {
			proName = "满额立减";
		} else if (ptype.equals("99101")) {
			proName = "加价换购";
		} else if (ptype.equals("97161")) {
			argsDto.setPromotionType(3);
			proName = "单品短期变价";
		} else if (ptype.equals("99145")) {
			argsDto.setPromotionType(5);
			proName = "单品买赠";
		}
		argsDto.setPromotionName(proName);
		argsDto.setOutInfoId(UniqueID.getUniqueID() + "");
		return (T) argsDto;
	}

	@Override
	public List<EventDto> splitByEveryItem(EventDto dto) {
		List<EventDto> list = new ArrayList<>();
		List<EvtScopeItemBean> evtScopeItemBeans = dto.getEvtScopeItemBeans();
		for (EvtScopeItemBean e : evtScopeItemBeans) {
			EventDto ed = null;
			try {
				ed = (EventDto) dto.clone();
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
			List<EvtScopeItemBean> l = new ArrayList<>();
			l.add(e);
			ed.setEvtScopeItemBeans(l);
			list.add(ed);
		}
		return list;
	}

	@Override
	public String setMainEventOutActId(EventDto data) {
		String outActId = "";
		// The ID is billid_eid_seqno, using the first scope item. For example, billid "B1", eid 5
		// and seqno 3 give "B1_5_3". With no items it is just "B1_5".
		if (data.getEvtScopeItemBeans() != null && data.getEvtScopeItemBeans().size() > 0)
			outActId = data.getEvtMainBean().getBillid() + "_" + data.getEvtMainBean().getEid() + "_"
					+ data.getEvtScopeItemBeans().get(0).getSeqno();
		else
			outActId = data.getEvtMainBean().getBillid() + "_" + data.getEvtMainBean().getEid();

		return outActId;
	}

	@Override
	public List<EventItemDto> splitItem(EventDto head) {
		List<EventItemDto> list = new ArrayList<>();
		if (head.getEvtScopeItemBeans() == null || head.getEvtScopeItemBeans().size() == 0)
			return list;
		// Keeps the first item for each goods code and preserves their order. For example, items
		// with codes A, B, A give two entries, A then B. Every entry shares the head's main bean.
		Set<String> goodsCodes = new HashSet<>();
		for (EvtScopeItemBean e : head.getEvtScopeItemBeans()) {
			if (goodsCodes.contains(e.getGoods_code()))
				continue;
			EventItemDto i = new EventItemDto();
			i.setEvtMainBean(head.getEvtMainBean());
			i.setEvtScopeItemBean(e);
			list.add(i);
			goodsCodes.add(e.getGoods_code());
		}
		return list;
	}

	@Override
	public LspSku setChannel(EvtScopeItemBean item, EventDto data, LspSku sku) throws Exception {
		List<String> joinStoreCodes = new ArrayList<>();
		// A null, "%", "0" or any-case "ALL" org code means the whole event org list applies. Only
		// the first non-empty org becomes the station. If there is none, the sku is returned
		// unchanged.
		if (item.getOrg_code() == null || item.getOrg_code().equals("%") || item.getOrg_code().equals("0")
				|| item.getOrg_code().toUpperCase().equals("ALL")) {
			List<EvtScopeOrgBean> list = data.getEvtScopeOrgBeans();
			for (EvtScopeOrgBean org : list) {
				if (org.getOrg_code() == null || org.getOrg_code().equals(""))
					continue;
				joinStoreCodes.add(org.getOrg_code());
			}
			if(joinStoreCodes.size() != 0) {
				sku.setOutStationNo(joinStoreCodes.get(0));
			}
		} else {
			sku.setOutStationNo(item.getOrg_code());
		}
		return sku;
	}

	@Override
	public List<OpenPlatActivityStation> listChannel(EvtScopeItemBean item, EventDto data) {
		List<OpenPlatActivityStation> listOpenPlatActivityStations = new ArrayList<OpenPlatActivityStation>();
		// Uses the same wildcard test as setChannel, but here it emits one station per non-empty
		// org code instead of only the first.
		if (item.getOrg_code() == null || item.getOrg_code().equals("%") || item.getOrg_code().equals("0")
				|| item.getOrg_code().toUpperCase().equals("ALL")) {
			List<EvtScopeOrgBean> list = data.getEvtScopeOrgBeans();
			for (EvtScopeOrgBean org : list) {
				if (org.getOrg_code() == null || org.getOrg_code().equals(""))
					continue;
				OpenPlatActivityStation openPlatActivityStation = new OpenPlatActivityStation();
				openPlatActivityStation.setOutStationNo(org.getOrg_code());
				listOpenPlatActivityStations.add(openPlatActivityStation);
			}
		} else {
			OpenPlatActivityStation openPlatActivityStation = new OpenPlatActivityStation();
			openPlatActivityStation.setOutStationNo(item.getOrg_code());
			listOpenPlatActivityStations.add(openPlatActivityStation);
		}
		return listOpenPlatActivityStations;
	}

	@Override
	public <T> T createJdBaseInfoMnDto(EventDto e, Class<? extends JdBaseArgsMnDto> cls) throws Exception {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JdBaseArgsMnDto argsDto = cls.newInstance();
		argsDto.setAwords(e.getEvtMainBean().getEname());
		argsDto.setBeginDate(simpleDateFormat.parse(e.getEvtMainBean().getSta_date() + " 00:00:00"));
		argsDto.setEndDate(simpleDateFormat.parse(e.getEvtMainBean().getEnd_date() + " 23:59:59"));
		String ptype = e.getEvtPolicyBean().getPtype();

		String proName = "促销";
		// Only this type code sets the type, participation mode and limit fields; any other code
		// leaves them at their DTO defaults.
		if (ptype.equals("97179")) {
			proName = "任选N件打包价";
			argsDto.setType(1208);
			List<EventItemDto> listHead = eventService.splitItem(e);
			for (EventItemDto thishead : listHead) {
				String codemode = thishead.getEvtScopeItemBean().getCodemode();
				// Set to 1 if any distinct item has codemode "0"; it is never reset for later
				// items.
				if (codemode != null && codemode.equals("0")) {
					argsDto.setParticipationMode(1);
				}
				thishead = eventService.listGiftLadder(thishead);//获取活动阶梯
				List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList();
				// Limits are read only while lowerLimitCount is still 0, so the first item that
				// yields a nonzero count fixes them. Inside that item, each ladder with condje <=
				// 0 overwrites the previous one, so the last one wins. For example, ladders
				// (condsl 2, popje 9.9) and (condsl 3, popje 12) give count 3 and lowMoney 12
				// converted to fen.
				if(argsDto.getLowerLimitCount() == 0) {
					for (EvtPolicyLadderBean l : ladderBeans) {
						if (l.getCondje() <= 0) {
							argsDto.setLowerLimitCount((long)l.getCondsl());
							argsDto.setLowMoney(WdkUtils.convertYunToFen(l.getPopje()));
						}
					}
				}
			}
		}
		argsDto.setPromotionName(proName);
		argsDto.setTraceId(UniqueID.getUniqueID() + "");
		return (T) argsDto;
	}

	@Override
	public <T> T createJdBaseInfoFullRebateDto(EventDto e, Class<? extends JdBaseArgsFullRebateDto> cls)
			throws Exception {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JdBaseArgsFullRebateDto argsDto = cls.newInstance();
		argsDto.setAwords(e.getEvtMainBean().getEname());
		argsDto.setBeginDate(simpleDateFormat.parse(e.getEvtMainBean().getSta_date() + " 00:00:00"));
		argsDto.setEndDate(simpleDateFormat.parse(e.getEvtMainBean().getEnd_date() + " 23:59:59"));
		String ptype = e.getEvtPolicyBean().getPtype();

		String proName = "促销";
		List<DiscountInfo> list = new ArrayList<>();
		List<OpenPlatDiscountInfoNew> discountInfoList = new ArrayList<>();
		List<EventItemDto> listHead = eventService.splitItem(e);
		// The participation mode is taken from the first distinct item only; an event with no
		// scope items keeps the default mode.
		String codemode = listHead.isEmpty() ? null : listHead.get(0).getEvtScopeItemBean().getCodemode();
		if (codemode != null && codemode.equals("0")) {
			argsDto.setParticipationMode(1);
		}
		// Each branch appends the ladders of every distinct item. When several items share
		// ladders, the entries repeat in the lists.
		if (ptype.equals("97181")) {
			proName = "任选N件立减";
			argsDto.setType(1206);
			argsDto.setOpenPlatLimitRuleType(1206);
			for(EventItemDto thishead  : listHead) {
				thishead = eventService.listGiftLadder(thishead);//获取活动阶梯
				List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList();
				for (EvtPolicyLadderBean evtPolicyLadderBean : ladderBeans) {
					OpenPlatDiscountInfoNew openPlatDiscountInfoNew = new OpenPlatDiscountInfoNew();
					openPlatDiscountInfoNew.setLowerLimitCount((long) evtPolicyLadderBean.getCondsl());
					openPlatDiscountInfoNew.setDiscountMoney(WdkUtils.convertYunToFen(evtPolicyLadderBean.getPopje()));
					discountInfoList.add(openPlatDiscountInfoNew);
				}
			}
		} else if (ptype.equals("97182")) {
			proName = "任选N件打折";
			argsDto.setType(1207);
			argsDto.setOpenPlatLimitRuleType(1207);
			for(EventItemDto thishead : listHead) {
				thishead = eventService.listGiftLadder(thishead);//获取活动阶梯
				List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList();
				for (EvtPolicyLadderBean evtPolicyLadderBean : ladderBeans) {
					OpenPlatDiscountInfoNew openPlatDiscountInfoNew = new OpenPlatDiscountInfoNew();
					openPlatDiscountInfoNew.setLowerLimitCount((long) evtPolicyLadderBean.getCondsl());
					// Unlike the money branches, the rate is passed through as popje with no
					// yuan-to-fen conversion.
					openPlatDiscountInfoNew.setDiscountRate(evtPolicyLadderBean.getPopje());
					discountInfoList.add(openPlatDiscountInfoNew);
				}
			}
		} else if (ptype.equals("99103")) {
			proName = "满额立减";
			argsDto.setType(2210);
			argsDto.setOpenPlatLimitRuleType(2210);
			for(EventItemDto thishead : listHead) {
				thishead = eventService.listGiftLadder(thishead);//获取活动阶梯
				List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList();
				for (EvtPolicyLadderBean evtPolicyLadderBean : ladderBeans) {
					DiscountInfo discountInfo = new DiscountInfo();
					// In this branch the threshold amount (condje) goes into lowMoney and the
					// reduction (popje) goes into discountMoney. Both are converted from yuan to fen.
					discountInfo.setDiscountMoney(WdkUtils.convertYunToFen(evtPolicyLadderBean.getPopje()));
					discountInfo.setLowMoney(WdkUtils.convertYunToFen(evtPolicyLadderBean.getCondje()));
					// The check reduces to maxfb == 0. Only then is the benefit count set to 9999;
					// otherwise it keeps the DTO default.
					if (evtPolicyLadderBean.getMaxfb() != 1 && evtPolicyLadderBean.getMaxfb() == 0) {
						discountInfo.setBenefitMaxCount(9999L);
					}
					list.add(discountInfo);
				}
			}
		}

		// Each branch fills only one of the two lists, so the other is sent empty. An unmatched
		// ptype sends both empty with the default name.
		argsDto.setList(list);
		argsDto.setDiscountInfoList(discountInfoList);
		argsDto.setPromotionName(proName);
		argsDto.setTraceId(UniqueID.getUniqueID() + "");
		return (T) argsDto;
	}
}
