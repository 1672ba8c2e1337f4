/*
 * Maps each enterprise's tag-sync settings to collection sysenterprise as three text fields with
 * getters and setters.
 */
package com.calnotor.omp.event.model.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 多企业标签同步配置：每个企业一行，三个字段均为逗号分隔、按位置对应的列表
 */
@Document(collection = "sysenterprise")
public class SysEnterpriseBean extends AbstractEntityBean {

	private static final long serialVersionUID = 1L;

	/**
	 * The three lists are stored unsplit; keeping their positions aligned is up to whoever writes
	 * them.
	 */
	String matchlevel;	// 要同步的维度
	String dicturi;		// 维度接口地址
	String dictkey;		// 返回数据的key值

	public String getMatchlevel() {
		return matchlevel;
	}
	public void setMatchlevel(String matchlevel) {
		this.matchlevel = matchlevel;
	}
	public String getDicturi() {
		return dicturi;
	}
	public void setDicturi(String dicturi) {
		this.dicturi = dicturi;
	}
	public String getDictkey() {
		return dictkey;
	}
	public void setDictkey(String dictkey) {
		this.dictkey = dictkey;
	}
}
