/*
 * Unit tests for OrderSellDetailBean's discount bookkeeping: summing promotion rows, clearing rows
 * of other rules either whole or per unit, the precision modes, and matching coupon uses to
 * payments. Three helpers build the fixtures: a promotion row, a sale line of 4 units at 10 whose
 * rows are summed at once, and a calc rule whose event name is E plus its id. Each test traces
 * exact numbers through the bean and checks the resulting maps, totals and descriptions.
 */
package com.calnotor.omp.event.entity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtMainBean;
import com.calnotor.omp.event.entity.event.EvtPolicyBean;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class OrderSellDetailBeanTest {

	private static OrderSellPopBean pop(String type, String select, double amount, double qty) {
		OrderSellPopBean pop = new OrderSellPopBean();
		pop.setPop_event_type(type);
		pop.setPop_select(select);
		pop.setDiscount_amount(amount);
		pop.setPop_qty(qty);
		// Every row defaults to event 9, so it belongs to none of the rules used below unless a
		// test resets it, as the own row does with 7.
		pop.setPop_event_id(9);
		return pop;
	}

	private static OrderSellDetailBean line(OrderSellPopBean... pops) {
		OrderSellDetailBean sell = new OrderSellDetailBean();
		sell.setPrice(10);
		sell.setQty(4);
		sell.setList_amount(40);
		// Copied into an ArrayList so the bean gets a resizable list rather than the fixed-size
		// view Arrays.asList returns; countDiscount then fills the totals the tests start from.
		sell.setPop_details(new ArrayList<OrderSellPopBean>(Arrays.asList(pops)));
		sell.countDiscount();
		return sell;
	}

	private static EventCalcRule rule(long eid) {
		EventCalcRule rule = new EventCalcRule();
		EvtMainBean event = new EvtMainBean();
		event.setEid(eid);
		event.setEname("E" + eid);
		rule.setEvent(event);
		rule.setPolicy(new EvtPolicyBean());
		rule.setItem(new EvtScopeItemBean());
		return rule;
	}

	@Test
	public void countDiscountSumsPromotionRowsAndKeepsGivenTotalWithoutRows() {
		// 3 + 2.5 gives 5.5 off, so 40 − 5.5 = 34.5; after the rows are set to null the 5.5 is
		// kept, and a list amount of 50 yields 44.5.
		OrderSellDetailBean sell = line(pop("A_1", "s1", 3, 0), pop("B_1", "s2", 2.5, 0));
		assertEquals(5.5, sell.getTotal_discount(), 0.001);
		assertEquals(34.5, sell.getSale_amount(), 0.001);

		sell.setPop_details(null);
		sell.setList_amount(50);
		sell.countDiscount();
		assertEquals(44.5, sell.getSale_amount(), 0.001);
	}

	@Test
	public void clearDiscountClearsOnlyReplaceableRowsOfOtherRules() {
		OrderSellPopBean own = pop("A_1", "own", 1, 0);
		own.setPop_event_id(7);
		// Before clearing, the rows total 4 + 2 + 1 + 1 = 8; only the A row of another rule is
		// cleared, because B is not in the type list, the untyped row is skipped and the own row
		// belongs to rule 7, which leaves 8 − 4 = 4.
		OrderSellDetailBean sell = line(pop("A_1", "s1", 4, 0), pop("B_1", "s2", 2, 0), pop(null, "p", 1, 0), own);

		Map<String, Double> cleared = sell.clearDiscount(rule(7), new String[] { "A" });
		assertEquals(1, cleared.size());
		assertEquals(4, cleared.get("s1"), 0.001);
		assertTrue(sell.getPop_details().get(0).getPop_describe().startsWith("IGNORE=[E7]"));
		assertEquals(4, sell.getTotal_discount(), 0.001);
	}

	@Test
	public void clearDiscountByQtyTakesTheUnitsShare() {
		// s1 has pop_qty 0, so its 8 spreads over the line's 4 units and one unit clears 2; s2
		// counts 2 units, so one unit clears 6 / 2 = 3 and its pop_qty drops to 1, leaving 14 − 5
		// = 9.
		OrderSellDetailBean sell = line(pop("A_1", "s1", 8, 0), pop("A_2", "s2", 6, 2));
		Map<String, Double> cleared = sell.clearDiscount(1, rule(1), null);
		assertEquals(2, cleared.get("s1"), 0.001);
		assertEquals(3, cleared.get("s2"), 0.001);
		assertEquals(1, sell.getPop_details().get(1).getPop_qty(), 0.001);
		assertEquals(9, sell.getTotal_discount(), 0.001);
		assertNull(OrderSellDetailBean.buildIgnorePopDescribe(sell.getPop_details().get(0), "1", 0, rule(1)));
	}

	@Test
	public void precisionModesRoundCutAndRaise() {
		// Expected results per mode: empty rounds to two places, 1 and 2 give one place, 4 cuts to
		// whole units, 5 raises to one place, 6 raises to whole units; the instance form with a
		// null mode matches the empty mode.
		assertEquals(12.35, OrderSellDetailBean.calcPrecisionDiscount(12.345, "", "0"), 0.0001);
		assertEquals(12.3, OrderSellDetailBean.calcPrecisionDiscount(12.34, "1", "0"), 0.0001);
		assertEquals(12.3, OrderSellDetailBean.calcPrecisionDiscount(12.39, "2", "0"), 0.0001);
		assertEquals(12, OrderSellDetailBean.calcPrecisionDiscount(12.9, "4", "0"), 0.0001);
		assertEquals(12.4, OrderSellDetailBean.calcPrecisionDiscount(12.31, "5", "0"), 0.0001);
		assertEquals(13, OrderSellDetailBean.calcPrecisionDiscount(12.1, "6", "0"), 0.0001);
		assertEquals(12.35, new OrderSellDetailBean().calcPrecisionDiscount(12.345, null), 0.0001);
	}

	@Test
	public void allotPayMatchesPaymentByRownoidElseRowAndCode() {
		OrderSellDetailBean sell = line();
		OrderCopUsesAllotBean byId = new OrderCopUsesAllotBean();
		byId.setRownoid("r1");
		byId.setAmount(5);
		OrderCopUsesAllotBean byRow = new OrderCopUsesAllotBean();
		byRow.setPay_rowno(2);
		byRow.setPay_code("CASH");
		byRow.setAmount(3);
		sell.setCoupon_uses(Arrays.asList(byId, byRow));

		OrderSellPayBean pay = new OrderSellPayBean();
		pay.setRowno(2);
		pay.setPaycode("cash");
		// Without a payment every coupon use counts, 5 + 3; the payment with row 2 and code cash
		// matches the CASH use regardless of case, and once it carries rownoid r1 the first use
		// matches by id even though row 5 fits neither use.
		assertEquals(8, sell.calcAllotPay(), 0.001);
		assertEquals(3, sell.calcAllotPay(pay), 0.001);
		pay.setRownoid("r1");
		pay.setRowno(5);
		assertEquals(5, sell.calcAllotPay(pay), 0.001);
	}
}
