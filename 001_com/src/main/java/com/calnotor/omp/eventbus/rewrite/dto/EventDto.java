/*
 * Holds one promotion event as a set of entity beans: a main bean, a policy bean, and lists of
 * store, item and cons scope beans. Callers fill it through the setters and read it back through
 * the getters. No field has a default or a check, so each stays null until set. clone gives a
 * shallow copy through Object.clone, so the copy shares the same beans and lists with the
 * original.
 */
package com.calnotor.omp.eventbus.rewrite.dto;

import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtPolicyBean;
import com.calnotor.omp.event.model.entity.EvtScopeConsBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 多点促销-活动
 */
public class EventDto implements Serializable, Cloneable {
    /**
     * Fixed serialization id; changing it makes instances serialized under the old id fail to
     * deserialize into this class.
     */
    private static final long serialVersionUID = 9089958742806954571L;
    private EvtMainBean evtMainBean;//主体
    private List<EvtScopeOrgBean> evtScopeOrgBeans;//生效门店范围
    private List<EvtScopeItemBean> evtScopeItemBeans;//商品范围
    private EvtPolicyBean evtPolicyBean;
    private List<EvtScopeConsBean> evtScopeConsBeans;

    public EvtMainBean getEvtMainBean() {
        return evtMainBean;
    }

    public void setEvtMainBean(EvtMainBean evtMainBean) {
        this.evtMainBean = evtMainBean;
    }

    public List<EvtScopeOrgBean> getEvtScopeOrgBeans() {
        return evtScopeOrgBeans;
    }

    public void setEvtScopeOrgBeans(List<EvtScopeOrgBean> evtScopeOrgBeans) {
        this.evtScopeOrgBeans = evtScopeOrgBeans;
    }

    public EvtPolicyBean getEvtPolicyBean() {
        return evtPolicyBean;
    }

    public void setEvtPolicyBean(EvtPolicyBean evtPolicyBean) {
        this.evtPolicyBean = evtPolicyBean;
    }

    public List<EvtScopeItemBean> getEvtScopeItemBeans() {
        return evtScopeItemBeans;
    }

    public void setEvtScopeItemBeans(List<EvtScopeItemBean> evtScopeItemBeans) {
        this.evtScopeItemBeans = evtScopeItemBeans;
    }


    public List<EvtScopeConsBean> getEvtScopeConsBeans() {
        return evtScopeConsBeans;
    }

    public void setEvtScopeConsBeans(List<EvtScopeConsBean> evtScopeConsBeans) {
        this.evtScopeConsBeans = evtScopeConsBeans;
    }

    /**
     * Object.clone copies only references, so changing a bean or list reached through the clone
     * also changes the original; a deep copy needs each bean and list copied by hand. Because the
     * class implements Cloneable, Object.clone does not throw here, and the cast holds since it
     * returns an object of the runtime class.
     */
    @Override
    public EventDto clone() throws CloneNotSupportedException {
        return (EventDto)super.clone();
    }
}
