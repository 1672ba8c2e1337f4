/*
 * A MongoDB record in publish_billno that links a bill and its source bill to the bill number used
 * when publishing to a channel. ent_id comes from the parent class, since PublishDataStore reads
 * getEnt_id from it.
 */
package com.calnotor.omp.eventbus.publish;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "publish_billno")
public class PublishBillnoBean extends AbstractEntityBean {
    private static final long serialVersionUID = 4702451299657364092L;

    /**
     * Set when the object is constructed, not when it is saved.
     */
    Date ph_timestamp = new Date();// 处理时间

    String billno;
    String publish_billno;
    String src_billno;

    String ch_id;// 物理渠道编号

    /**
	 * @return the src_billno
	 */
	public String getSrc_billno() {
		return src_billno;
	}

	/**
	 * @param src_billno the src_billno to set
	 */
	public void setSrc_billno(String src_billno) {
		this.src_billno = src_billno;
	}



	/**
	 * The argument order is billno, src_billno, publish_billno, ch_id, which differs from the
	 * field order, so swapped strings compile silently.
	 */
	public PublishBillnoBean(String billno, String src_billno,String publish_billno, String ch_id) {
        this.billno = billno;
        this.src_billno = src_billno;
        this.publish_billno = publish_billno;
        this.ch_id = ch_id;
    }

    public Date getPh_timestamp() {
        return ph_timestamp;
    }

    public void setPh_timestamp(Date ph_timestamp) {
        this.ph_timestamp = ph_timestamp;
    }
    
    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getPublish_billno() {
        return publish_billno;
    }

    public void setPublish_billno(String publish_billno) {
        this.publish_billno = publish_billno;
    }


    public String getCh_id() {
        return ch_id;
    }

    public void setCh_id(String ch_id) {
        this.ch_id = ch_id;
    }

}
