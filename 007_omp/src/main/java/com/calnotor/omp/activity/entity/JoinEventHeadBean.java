/*
 * Holds a join activity head row as a mutable bean in the joineventhead collection, built on
 * BillAbstractHeadBean. Besides its own columns it carries three lists of detail beans,
 * BillCustBean, JoinEventFixedBean and JoinEventSessionBean. These lists are marked @Transient, so
 * Spring Data mapping leaves them out of the stored head and they live only on the in-memory
 * object. BillCustBean and JoinEventFixedBean both name billno as their MASTER_SLAVE_KEY, the same
 * name this head uses.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Join activity bill (报名活动): sessions fixed by date range (type 0) or listed (type 1), the customer
 * types it is open to, what joining costs and how many one may join.
 */
@Document(collection = "joineventhead")
public class JoinEventHeadBean extends BillAbstractHeadBean {

	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	/**
	 * Lists billno as the only unique column, although this class declares no billno field of its
	 * own.
	 */
	static final String[] UNIQUE_KEYS = { "billno" };
	/**
	 * DEPENDENCY is null rather than an empty map, so any code that reads it has to allow for
	 * null.
	 */
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	private long ph_key;
	private String name;
	/**
	 * type is a String, so the session styles are held as text, and nothing here restricts it to
	 * particular values.
	 */
	private String type;
	private String mktid;
	private String location;
	/**
	 * fixed_strdate, fixed_enddate and enddate are Strings, not Date objects, so no format or
	 * ordering is checked here; publishdate below is the only field held as a real Date.
	 */
	private String fixed_strdate;
	private String fixed_enddate;
	private String enddate;
	/**
	 * join_max_num is an int, and join_point and join_amount are doubles, all reading 0 when never
	 * set, so an unset cost cannot be told apart from a free one.
	 */
	private int join_max_num;
	private double join_point;
	private double join_amount;
	private String details;
	private String banner_pic;
	/**
	 * is_list and is_top are String flags; the bean accepts any text, including null.
	 */
	private String is_list;
	private String is_top;
	private String note;
	private String service_note;
	private String release_status;
	private String publish;
	private String publish_name;
	private Date publishdate;
	@Transient
	private List<BillCustBean> billcustdetail;
	@Transient
	private List<JoinEventFixedBean> joineventfixed;
	@Transient
	private List<JoinEventSessionBean> joineventsession;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getFixed_strdate() {
		return fixed_strdate;
	}

	public void setFixed_strdate(String fixed_strdate) {
		this.fixed_strdate = fixed_strdate;
	}

	public String getFixed_enddate() {
		return fixed_enddate;
	}

	public void setFixed_enddate(String fixed_enddate) {
		this.fixed_enddate = fixed_enddate;
	}

	public String getEnddate() {
		return enddate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public int getJoin_max_num() {
		return join_max_num;
	}

	public void setJoin_max_num(int join_max_num) {
		this.join_max_num = join_max_num;
	}

	public double getJoin_point() {
		return join_point;
	}

	public void setJoin_point(double join_point) {
		this.join_point = join_point;
	}

	public double getJoin_amount() {
		return join_amount;
	}

	public void setJoin_amount(double join_amount) {
		this.join_amount = join_amount;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getBanner_pic() {
		return banner_pic;
	}

	public void setBanner_pic(String banner_pic) {
		this.banner_pic = banner_pic;
	}

	public String getIs_list() {
		return is_list;
	}

	public void setIs_list(String is_list) {
		this.is_list = is_list;
	}

	public String getIs_top() {
		return is_top;
	}

	public void setIs_top(String is_top) {
		this.is_top = is_top;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getService_note() {
		return service_note;
	}

	public void setService_note(String service_note) {
		this.service_note = service_note;
	}

	public String getRelease_status() {
		return release_status;
	}

	public void setRelease_status(String release_status) {
		this.release_status = release_status;
	}

	public String getPublish() {
		return publish;
	}

	public void setPublish(String publish) {
		this.publish = publish;
	}

	public String getPublish_name() {
		return publish_name;
	}

	public void setPublish_name(String publish_name) {
		this.publish_name = publish_name;
	}

	public Date getPublishdate() {
		return publishdate;
	}

	public void setPublishdate(Date publishdate) {
		this.publishdate = publishdate;
	}

	public List<BillCustBean> getBillcustdetail() {
		return billcustdetail;
	}

	/**
	 * The setter keeps the caller's list itself rather than a copy, so later changes to that list
	 * show through the head.
	 */
	public void setBillcustdetail(List<BillCustBean> billcustdetail) {
		this.billcustdetail = billcustdetail;
	}

	public List<JoinEventFixedBean> getJoineventfixed() {
		return joineventfixed;
	}

	public void setJoineventfixed(List<JoinEventFixedBean> joineventfixed) {
		this.joineventfixed = joineventfixed;
	}

	public List<JoinEventSessionBean> getJoineventsession() {
		return joineventsession;
	}

	/**
	 * Like the other list setters, it stores the reference as given and accepts null.
	 */
	public void setJoineventsession(List<JoinEventSessionBean> joineventsession) {
		this.joineventsession = joineventsession;
	}
}
