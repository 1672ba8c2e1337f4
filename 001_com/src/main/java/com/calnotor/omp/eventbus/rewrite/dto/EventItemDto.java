/*
 * Carries one item-level view of an event: the main bean, a single item scope bean, the ladder and
 * gift bean lists tied to it, and a flag for whether to create a gift. Unlike EventDto it is
 * neither Serializable nor Cloneable, and every reference field starts null.
 */
package com.calnotor.omp.eventbus.rewrite.dto;

import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;

import java.util.List;

public class EventItemDto {
    private EvtMainBean evtMainBean;
    /**
     * Holds one item scope bean, not a list, so each instance covers a single item.
     */
    private EvtScopeItemBean evtScopeItemBean;
    private List<EvtPolicyLadderBean> evtPolicyLadderBeanList;
    private List<EvtResultGiftBean> evtResultGiftBeanList;
    /**
     * Defaults to false, so an instance built without setCreateGift reports no gift creation; the
     * field is private, so only the setter turns it on.
     */
    private  boolean createGift=false;

    public EvtMainBean getEvtMainBean() {
        return evtMainBean;
    }

    public void setEvtMainBean(EvtMainBean evtMainBean) {
        this.evtMainBean = evtMainBean;
    }

    public EvtScopeItemBean getEvtScopeItemBean() {
        return evtScopeItemBean;
    }

    public void setEvtScopeItemBean(EvtScopeItemBean evtScopeItemBean) {
        this.evtScopeItemBean = evtScopeItemBean;
    }

    public List<EvtPolicyLadderBean> getEvtPolicyLadderBeanList() {
        return evtPolicyLadderBeanList;
    }

    public void setEvtPolicyLadderBeanList(List<EvtPolicyLadderBean> evtPolicyLadderBeanList) {
        this.evtPolicyLadderBeanList = evtPolicyLadderBeanList;
    }

    public List<EvtResultGiftBean> getEvtResultGiftBeanList() {
        return evtResultGiftBeanList;
    }

    public void setEvtResultGiftBeanList(List<EvtResultGiftBean> evtResultGiftBeanList) {
        this.evtResultGiftBeanList = evtResultGiftBeanList;
    }

    public boolean isCreateGift() {
        return createGift;
    }

    public void setCreateGift(boolean createGift) {
        this.createGift = createGift;
    }
}
