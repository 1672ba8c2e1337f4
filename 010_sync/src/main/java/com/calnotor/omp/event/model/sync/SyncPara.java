/*
 * Holds one sync job's settings, stored in the syncpara MongoDB collection and filled from job
 * JSON through its setters. Fields absent from the JSON keep the defaults set here. The scheduler
 * handler reads ent_id, synckey and syncdb to load a stored copy, and clone gives callers an
 * independent copy to vary.
 */
package com.calnotor.omp.event.model.sync;

import com.calnotor.ocp.common.util.DataUtils;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="syncpara")
public class SyncPara implements Cloneable
{
	/**
	 * 同步管理
	 */
	private long     ent_id = 0;
	private String   synckey;
	/**
	 * Default database name, so a job JSON that names no syncdb still passes StorageOperation to
	 * loadSyncPara.
	 */
	private String   syncdb = "StorageOperation";
	private String   master_table;
	private String   tmdd_col;
	private String   sub_table;
	private String   metadata_col = "metadata";
	private String   corp;
	private String   store;
	private String   channel;
	private String   billid;
	private String   remote_url;
	private String   callback_url;
	private String   RestUtils = "RestUtils";	
	/**
	 * Page sizes default to 10 and 10000 unless set; nothing here rejects zero or negative values.
	 */
	private int      page_size = 10;
	private int      sub_pagesize = 10000;
	/**
	 * Seconds defaults to 60 and days to 0 when the JSON leaves them out.
	 */
	private int 	 seconds = 60;
	private int      days = 0;	
	/**
	 * The scheduler handler sets this to true before every run, so any value given in the job
	 * parameter is overwritten.
	 */
	private boolean  isXXL = false;
	
	/**
	 * Key for this sync, chosen by DataUtils.nvl from synckey with master_table offered as the
	 * alternative.
	 */
	public String getSyncTableKey() {
		return DataUtils.nvl(synckey, new String[] {this.master_table});
	}	
	
	public long getEnt_id() {
		return ent_id;
	}
	
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}	
	
	public String getSynckey() {
		return synckey;
	}
	public void setSynckey(String synckey) {
		this.synckey = synckey;
	}
	
	public String getSyncdb() {
		return syncdb;
	}

	public void setSyncdb(String syncdb) {
		this.syncdb = syncdb;
	}
	
	public String getMaster_table() {
		return master_table;
	}

	public void setMaster_table(String master_table) {
		this.master_table = master_table;
	}

	public String getTmdd_col() {
		return tmdd_col;
	}

	public void setTmdd_col(String tmdd_col) {
		this.tmdd_col = tmdd_col;
	}

	public String getSub_table() {
		return sub_table;
	}
	
	public void setSub_table(String sub_table) {
		this.sub_table = sub_table;
	}

	public String getMetadata_col() {
		return metadata_col;
	}

	public void setMetadata_col(String metadata_col) {
		this.metadata_col = metadata_col;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public String getBillid() {
		return billid;
	}

	public void setBillid(String billid) {
		this.billid = billid;
	}

	public String getRemote_url() {
		return remote_url;
	}

	public void setRemote_url(String remote_url) {
		this.remote_url = remote_url;
	}

	public String getRestUtils() {
		return RestUtils;
	}

	public void setRestUtils(String restUtils) {
		RestUtils = restUtils;
	}
	
	public int getPage_size() {
		return page_size;
	}
	
	public void setPage_size(int page_size) {
		this.page_size = page_size;
	}
	
	public int getSub_pagesize() {
		return sub_pagesize;
	}

	public void setSub_pagesize(int sub_pagesize) {
		this.sub_pagesize = sub_pagesize;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public boolean isXXL() {
		return isXXL;
	}

	/**
	 * Named setXXL, so JSON binding through setters sees the property as XXL rather than isXXL.
	 */
	public void setXXL(boolean xxl) {
		this.isXXL = xxl;
	}

	public String getCallback_url() {
		return callback_url;
	}

	public void setCallback_url(String callback_url) {
		this.callback_url = callback_url;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}
	
	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}	
	
	public String getCorp() {
		return corp;
	}

	public void setCorp(String corp) {
		this.corp = corp;
	}	
	
	/**
	 * Object.clone copies field by field, and every field is a primitive or an immutable String,
	 * so changing the copy never affects this object. The catch does not fire in practice because
	 * the class implements Cloneable, so null is not returned.
	 */
	@Override
	public SyncPara clone() 
	{
		try {
			return (SyncPara) super.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
}
