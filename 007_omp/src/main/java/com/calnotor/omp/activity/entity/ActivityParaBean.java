/*
 * Spring Data maps each instance to one document in the MongoDB collection activitypara, a
 * parameter entry of id, type, name, value and flag, all strings, scoped by ent_id. The accessors
 * neither parse nor check anything, so a caller reading paravalue converts it itself. Unlike the
 * other activity beans shown, this record has no event_id.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "activitypara")
public class ActivityParaBean extends AbstractEntityBean {

	private static final long serialVersionUID = -7809837689751479162L;
	/**
	 * Package-private constant with no public getter here, so only code in the same package can
	 * read it; it equals the key field's name ph_key.
	 */
	static final String ID_KEY = "ph_key";
	 
	
	public long getPh_key() {
		return ph_key;
	}
	
	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}
	
	
	public Date getPh_timestamp() {
		return ph_timestamp;
	}
	
	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}
	
	
	public long getEnt_id() {
		return ent_id;
	}
	
	/**
	 * Overrides the AbstractEntityBean setter; the value is kept in this class's private ent_id.
	 */
	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}
	
	
	public String getParaid() {
		return paraid;
	}
	
	public void setParaid(String paraid) {
		this.paraid = paraid;
	}
	
	
	public String getParatype() {
		return paratype;
	}
	
	public void setParatype(String paratype) {
		this.paratype = paratype;
	}
	
	
	public String getParaname() {
		return paraname;
	}
	
	public void setParaname(String paraname) {
		this.paraname = paraname;
	}
	
	
	public String getParavalue() {
		return paravalue;
	}
	
	public void setParavalue(String paravalue) {
		this.paravalue = paravalue;
	}
	
	
	public String getParaflag() {
		return paraflag;
	}
	
	public void setParaflag(String paraflag) {
		this.paraflag = paraflag;
	}
	
	
	/**
	 * When validated, a key left at 0 fails and any key from 1 upward passes.
	 */
	@Min(1)
	private long ph_key;
	
	private Date ph_timestamp;
	
	/**
	 * Primitive, so an unset ent_id is 0, never null.
	 */
	@NotNull
	private long ent_id;
	
	private String paraid;
	
	private String paratype;
	
	private String paraname;
	
	private String paravalue;
	
	private String paraflag;
	
}
