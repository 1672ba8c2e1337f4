package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/** Payment-mode exceptions; ERP promotion share calculation. */
public class ShareJobTest extends RestTestBase {

	/** A renamed exception puts its three no-pay policies in force; a removed one cancels them (2022). */
	@Test
	public void paymodeExceptions() throws Exception {
		clear(14, "payexcept", "meventpolicynopay");
		jdbc.update("insert into payexcept (ph_key, ent_id, corpid, mktid, chid, paycode, ispop, isjf, isczz) "
				+ "values (1401, 14, 'C1', 'M1', 'CH1', 'P14', 'Y', 'Y', 'Y')");
		// nopay counts the 'card' policies with the given nsta, and whether exception 1401 still
		// exists.
		String list = "{'paylist':[{'ph_key':1401,'payname':'card'}]}", nopay = "select concat(count(*), ' ', "
				+ "(select count(*) from payexcept where ph_key = 1401)) from meventpolicynopay where ent_id = 14 and pay_name = 'card' and nsta = ?";
		ok("omp.work.payexcept.uptPaymodename", 14, list);
		// "3 1": the rename puts three policies in force (2021) and keeps the exception.
		assertEquals("3 1", one(nopay, 2021));
		ok("omp.work.payexcept.uptPaymode", 14, list);
		// "3 0": uptPaymode removes the exception and moves its three policies to 2022.
		assertEquals("3 0", one(nopay, 2022));
	}

	/**
	 * The audit of a goods-fq bill puts its lines' shares in force; the share of a goods item (of an audited bill),
	 * with the bill's type and its line's rate and amount.
	 */
	@Test
	public void calcShare() throws Exception {
		clear(14, "erppromotionshare", "tktbgoodsfqhead", "tktbgoodsfqdetail");
		String fq = ok("mss.base.tktbgoodsfqhead.save", 14, "{'billmoduleid':'6003101','corpid':'C1','channel_id':'CH1','tbfhmkt':'M1',"
				+ "'tbfhtype':'T1','tbfhrate':0.3,'tktbgoodsfqdetail':[{'tbfdbarcode':'690','tbfdppcode':'B1','tbfdrate':0.25,'ftje':5}]}")
				.getJSONArray("data").getJSONObject(0).getString("billno");
		ok("mss.base.tktbgoodsfqhead.billaudit", 14, "{'billno':'" + fq + "'}");
		// FQ15 is unaudited (N) but has a share row with the same keys. The answer still holds
		// only fq, so unaudited bills are left out.
		jdbc.update("insert into tktbgoodsfqhead (ph_key, ent_id, billno, billstatus, tbfhtype, tbfhrate) values (1403, 14, 'FQ15', 'N', 'T2', 0.4)");
		jdbc.update("insert into erppromotionshare (tgffseqno, ent_id, tgffbillno, corpid, tgffchannel, tgffmkt, tgffbarcode, tgffppcode) "
				+ "values (1406, 14, 'FQ15', 'C1', 'CH1', 'M1', '690', 'B1')");
		JSONArray s = ok("calnotor.omp.work.sharte.calcshare", 14, "{'manaunit':'CH1','jygs':'C1','marketid':'M1','goodsid':'690',"
				+ "'barandid':'B1'}").getJSONObject("data").getJSONArray("share_info");
		assertEquals("1 " + fq + " T1 0.25 5", s.size() + " " + s.getJSONObject(0).getString("share_no") + " " + s.getJSONObject(0).getString("share_type")
				+ " " + s.getJSONObject(0).getDoubleValue("share_rate") + " " + s.getJSONObject(0).getIntValue("share_amount"));
		// A request with only manaunit is refused with returncode 10000.
		assertEquals("10000", rest("calnotor.omp.work.sharte.calcshare", 14, JSON.parse("{'manaunit':'CH1'}")).getString("returncode"));
	}
}
