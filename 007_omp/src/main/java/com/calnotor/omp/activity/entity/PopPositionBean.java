/*
 * Maps one document of the MongoDB collection "popposition" to a bean through Spring Data's
 * @Document mapping, with plain getters and setters and Bean Validation rules on the key fields.
 * The static constants refer to fields by their string names, so renaming ph_key or ppid means
 * updating these strings as well.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "popposition")
public class PopPositionBean extends AbstractEntityBean {

	/**
	 * Fixed stream version for Java serialization; changing it makes instances serialized under
	 * the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -4949255168740449397L;
	
    final static String ID_KEY = "ph_key";

    /**
     * Lists ppid as the only unique field of this bean.
     */
    final static String[] UNIQUE_KEYS = { "ppid" };

    /**
     * Holds null rather than an empty map, so any reader of this constant has to check for null
     * before using it.
     */
    final static Map<String, Object> DEPENDENCY = null;

    final static String MASTER_SLAVE_KEY = "ppid";
    
    private @Min(1)
    long ph_key;
    
    private @NotEmpty
    String ppid;
	
    private String ppid_name;

    private String chid;
    
    private String chid_name;
    
    private String orderid;
    
    private String status;
    
    private Date ph_timestamp;

	
	public String getPpid() {
		return ppid;
	}
	public void setPpid(String ppid) {
		this.ppid = ppid;
	}
	public String getPpid_name() {
		return ppid_name;
	}
	public void setPpid_name(String ppid_name) {
		this.ppid_name = ppid_name;
	}
	public String getChid() {
		return chid;
	}
	public void setChid(String chid) {
		this.chid = chid;
	}
	public String getChid_name() {
		return chid_name;
	}
	public void setChid_name(String chid_name) {
		this.chid_name = chid_name;
	}
	public long getPh_key() {
		return ph_key;
	}
	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

    public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	public String getStatus() {
		return status;
	}
	/**
	 * Overrides the base class setter, so setting status through an AbstractEntityBean reference
	 * writes this class's own field.
	 */
	@Override
	public void setStatus(String status) {
		this.status = status;
	}
	public Date getPh_timestamp() {
		return ph_timestamp;
	}
	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}
	
}
