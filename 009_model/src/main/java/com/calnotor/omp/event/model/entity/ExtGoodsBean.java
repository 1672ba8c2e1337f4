/*
 * Maps a record of the extgoods collection with three string fields, mktid, corpid and eid,
 * through plain getters and setters. It extends AbstractEntityBean rather than EvtBaseBean like
 * the other beans here.
 */
package com.calnotor.omp.event.model.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 扩展商品信息类
 */
@Document(collection = "extgoods")
public class ExtGoodsBean extends AbstractEntityBean {
    String          mktid;
    String          corpid;
    String          eid;

    public String getMktid() {

        return mktid;
    }

    public void setMktid(String mktid) {

        this.mktid = mktid;
    }

    public String getCorpid() {

        return corpid;
    }

    public void setCorpid(String corpid) {

        this.corpid = corpid;
    }

    public String getEid() {

        return eid;
    }

    public void setEid(String eid) {

        this.eid = eid;
    }

}
