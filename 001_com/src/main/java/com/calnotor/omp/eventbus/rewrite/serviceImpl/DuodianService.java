/*
 * Fills Duodian promotion DTOs from an event and persists a publish bill number for a task.
 * createDuodianBaseInfoDto instantiates the requested subclass and sets the remark, times and a
 * name chosen by policy type. setChannel then adds the unique code and store scope for one scope
 * item. insPublishBillno saves through the storage operations inherited from BaseController. Both
 * builders return the same object cast to the caller's T.
 */
package com.calnotor.omp.eventbus.rewrite.serviceImpl;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianBaseInfoDto;
import com.calnotor.omp.eventbus.rewrite.service.IDuodianService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaDuoDian;
import com.calnotor.taskflow.entity.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class DuodianService extends BaseController implements IDuodianService {

    @Override
    public <T> T createDuodianBaseInfoDto(EventDto data,Class<? extends DuodianBaseInfoDto> cls) throws Exception {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // newInstance needs an accessible no-arg constructor on cls; reflection failures propagate
        // as the declared Exception.
        DuodianBaseInfoDto t = cls.newInstance();
        String memo = data.getEvtMainBean().getEname();
        t.setProRemark(memo);
        // tcrd is read as epoch seconds, and a zero or negative value falls back to now. The 1000L
        // keeps the multiplication in long arithmetic, so 1700000000 becomes 1700000000000 ms.
        if (data.getEvtMainBean().getTcrd() <= 0) {
            t.setProCreateTime(simpleDateFormat.format(new Date()));
        } else {
            t.setProCreateTime(simpleDateFormat.format(new Date(data.getEvtMainBean().getTcrd() * 1000L)));
        }
        t.setProCreater("system");
        // The yyyy-MM-dd dates lose their dashes and gain a time of day to match yyyyMMddHHmmss.
        // The start gets 000000 and the end gets 235959, so the whole last day is included.
        t.setProStartTime(data.getEvtMainBean().getSta_date().replaceAll("-", "") + "000000");
        t.setProEndTime(data.getEvtMainBean().getEnd_date().replaceAll("-", "") + "235959");
        t.setProEffectiveTime(data.getEvtMainBean().getSta_date().replaceAll("-", "") + "000000");
        String ptype = data.getEvtPolicyBean().getPtype();
        String proName = "促销";
        if (ptype.equals("97177")) {
            proName = "第N件打折";
        } else if (ptype.equals("97176")) {
            proName = "第N件立减";
        } else if (ptype.equals("97178")) {
            proName = "第N件一口价";
        } else if (ptype.equals("99102")) {
            proName = "满额打折";
        } else if (ptype.equals("99103")) {
            proName = "满额立减";
        }else if (ptype.equals("99101")) {
            proName = "加价换购";
        }else if (ptype.equals("97161")) {
            proName = "单品短期变价";
        }
        t.setProName(proName);
        // This is an unchecked cast: if the caller's T is not a supertype of cls, a
        // ClassCastException arises at the call site.
        return (T) t;
    }

    @Override
    public <T> T setChannel(EvtScopeItemBean item, EventDto data, DuodianBaseInfoDto t) throws Exception {
        //唯一编码
        t.setProUniqueCode(data.getEvtMainBean().getBillid() + "_" + data.getEvtMainBean().getEid() + "_" + item.getSeqno());
        // A new list replaces any earlier one, so calling this again on the same DTO does not
        // accumulate stores.
        t.setJoinStoreCodes(new ArrayList<>());
        // A concrete item org code limits the promotion to that one store with set type 2. A null
        // code, "%", "0", or "ALL" in any case falls back to the event's org scope.
        if (item.getOrg_code() != null && !item.getOrg_code().equals("%") && !item.getOrg_code().equals("0") && !item.getOrg_code().toUpperCase().equals("ALL")) {
            t.getJoinStoreCodes().add(item.getOrg_code());
            t.setProStoreSetType(2);
        } else {
            // This list must be non-null or the loop throws; null or empty org codes are skipped.
            List<EvtScopeOrgBean> list = data.getEvtScopeOrgBeans();

            for (EvtScopeOrgBean org : list) {
                if (org.getOrg_code() != null && !org.getOrg_code().equals("")) {
                    t.getJoinStoreCodes().add(org.getOrg_code());
                }
            }
            // no store codes means all stores
            if (t.getJoinStoreCodes().size() == 0) {
                t.setProStoreSetType(1);
            } else {
                t.setProStoreSetType(2);
            }
        }
        return (T) t;
    }

    @Override
    public void insPublishBillno(Task task, String publishBillno) {
        // A null or empty bill number throws with code 70011, so nothing is stored.
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("70011", "调用多点创建活动接口失败，没有返回多点业务单号", new Object[]{});
        }
        // Links the task's bill number and source bill number to the publish bill number, tagged
        // with the Duodian channel value for the task's enterprise.
        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(),
                publishBillno, SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal(task.getEnt_id()));
        pbillno.setEnt_id(task.getEnt_id());
        PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
    }
}
