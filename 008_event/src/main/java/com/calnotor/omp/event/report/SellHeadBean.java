/*
 * Holds the head of a sale bill in the Mongo collection sellhead: bill number, market, channel,
 * terminal, date, receipt and member data. billno is the index key, the only unique key and the
 * master-slave key. The goods lines in saledetail are kept in memory only and are not saved with
 * the head. Accessors read and write fields directly, with no checks.
 */
package com.calnotor.omp.event.report;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Spring Data MongoDB maps instances of this class to the sellhead collection.
 */
@Document(collection = "sellhead")
public class SellHeadBean extends BillAbstractHeadBean {

	private static final long serialVersionUID = 2952913136464167168L;

	// 索引键
	final static String ID_KEY = "billno";

	// 唯一键
	final static String[] UNIQUE_KEYS = { ID_KEY };

	// 联合键值对依赖关系Map
	final static Map<String, Object> DEPENDENCY = null;

	// 主从表关联键
	final static String MASTER_SLAVE_KEY = "billno";

	// 成交流水号
	String billno;

	// 部门编号
	String market;

	// 渠道
	String channel;

	// 收银机编号
	String syjid;

	// 销售日期
	Date saledate;

	// 小票编号
	String invno;

	// 操作员
	String oper;

	// 小票状态
	String invstatus;

	// 赠券号码
	String grantcardno;

	// 会员号码
	String cid;

	// 会员卡号
	String cardno;

	// 销售商品明细
	@Transient
	List<SellDetailBean> saledetail;

	/**
	 * billno is the only unique key, so two heads with the same bill number clash.
	 */
	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getSyjid() {
		return syjid;
	}

	public void setSyjid(String syjid) {
		this.syjid = syjid;
	}

	/**
	 * saledate is kept as a java.util.Date, with no string formatting on get or set.
	 */
	public Date getSaledate() {
		return saledate;
	}

	public void setSaledate(Date saledate) {
		this.saledate = saledate;
	}

	public String getInvno() {
		return invno;
	}

	public void setInvno(String invno) {
		this.invno = invno;
	}

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getInvstatus() {
		return invstatus;
	}

	public void setInvstatus(String invstatus) {
		this.invstatus = invstatus;
	}

	public String getGrantcardno() {
		return grantcardno;
	}

	public void setGrantcardno(String grantcardno) {
		this.grantcardno = grantcardno;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getCardno() {
		return cardno;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public List<SellDetailBean> getSaledetail() {
		return saledetail;
	}

	public void setSaledetail(List<SellDetailBean> saledetail) {
		this.saledetail = saledetail;
	}

}
