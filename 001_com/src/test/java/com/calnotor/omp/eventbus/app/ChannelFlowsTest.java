package com.calnotor.omp.eventbus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.time.format.DateTimeFormatter.BASIC_ISO_DATE;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.rules.SpringClassRule;
import org.springframework.test.context.junit4.rules.SpringMethodRule;

/**
 * One row per publish flow: a model event of the bill type the flow's factory matches is published by the
 * root createEventPublish, the flow's steps all end well, and the channel stand-in got prices, items and
 * dates computed from the event. Goods codes (#0, #1 …, prcmode "1" at 7.5, 8.5 … unless written #0:prcmode:poplsj)
 * and the gift (#G) are new per row; {S}/{E} (yyyy-MM-dd),
 * {s}/{e} (yyyyMMdd), {ms}/{ems} (epoch ms) and {t}/{et} (epoch s) are the event's start and end as each channel
 * writes them. Flows the existing tests run (wdkEventDiscount, jdBargain) have no row.
 */
@RunWith(Parameterized.class)
public class ChannelFlowsTest extends EventbusTestBase {

	/**
	 * The runner is Parameterized rather than Spring's, so this class rule and the method rule
	 * below are what bring the Spring test context into each row's run.
	 */
	@ClassRule
	public static final SpringClassRule SPRING = new SpringClassRule();
	@Rule
	public final SpringMethodRule spring = new SpringMethodRule();
	/**
	 * Captures console output during each run; only the jdFullQuotaCut check at the end reads it.
	 */
	@Rule
	public final OutputCapture log = new OutputCapture();

	/** flow, billtype, store channel, ptype, condmode, goods, ladders condsl:condje:popje, gifts giftsl:poplsj, step types, expected at the channel. */
	@Parameters(name = "{0}")
	public static List<Object[]> rows() {
		// The expected amounts show each channel's unit. Ladder 0:100:20 is expected as lowMoney
		// 10000 and discountMoney 2000 for JD, but as full_price 100 and reduce_price 20 for
		// Meituan's coupon. Goods #0:2:0.85 gives prcmode 2 and poplsj 0.85, expected as
		// discountAmount 8500.
		return Arrays.asList(new Object[][] {
			{ "wdkEventFullGift", "6001244", "O2O", "99145", "1", "#0", "2:0:0", "1:0.01", "WDK_FULLGIFT_CREATE_ITEM,WDK_FULLGIFT_SEND_ITEM", "\"buy_num\":2,\"gift_sku_code\":\"#G\"|\"sku_code\":\"#0\"|\"start_time\":{ms}|\"end_time\":{ems}" },
			{ "wdkEventItempool", "6001242", "O2O", "99103", "2", "#0,#1", "0:100:20", "", "WDK_ITEMPOOL_SPLIT,WDK_ITEMPOOL_CREATE,WDK_ITEMPOOL_ADDITEM", "\"amount\":10000,\"cover_all_discount_rule\":{\"cover_all_decrease_money\":2000|\"sku_code\":\"#0\"|\"sku_code\":\"#1\"|\"start_time\":{ms}|\"end_time\":{ems}" },
			{ "wdkEventCoupon", "6006005", "O2O", "1", "2", "#0", "0:100:20", "", "WDK_COUPON_SPLIT,WDK_COUPON_CREATE,WDK_COUPON_ADDITEM", "\"amount\":2000|\"start_fee\":10000|\"valid_days\":30|\"sku_code\":\"#0\"|\"start_time\":{ms}|\"end_time\":{ems}" },
			{ "wdkEventFullRange", "6001240", "O2O", "99101", "2", "%", "0:100:0", "1:5.5", "WDK_FULLRANGE_SPLIT,WDK_FULLRANGE_CREATE,WDK_FULLRANGE_ADDGIFT", "\"exchange_price\":550,\"exchange_total_limit\":1,\"sku_code\":\"#G\"|\"can_extra_item_num\":1|\"start_time\":{ms}|\"end_time\":{ems}" },
			{ "jdFullGIft", "6001244", "JDDJ", "99145", "1", "#0", "2:0:0", "1:0.01", "JD_FULLGIFT_SPLIT,JD_FULLGIFT_CREATE_MASTER,JD_FULLGIFT_SEND_ITEM", "\"outSkuId\":\"#G\"|\"giftRuleCount\":2|\"promotionPrice\":750|\"beginDate\":\"{S} 00:00:00\"|\"endDate\":\"{E} 23:59:59\"|\"outSkuId\":\"#0\"" },
			{ "jdFullQuotaCut", "6001242", "JDDJ", "99103", "2", "#0", "0:100:20;0:200:50", "", "JD_FULLQUOTASTAIRSCUT_SPLIT,JD_FULLQUOTASTAIRSCUT_CREATE,JD_FULLQUOTASTAIRSCUT_SEND_ITEM", "\"discountMoney\":2000,\"lowMoney\":10000|\"discountMoney\":5000,\"lowMoney\":20000|\"type\":2210|\"beginDate\":\"{S} 00:00:00\"|\"endDate\":\"{E} 23:59:59\"|\"outSkuId\":\"#0\"" },
			{ "jdFullPieceFixPrice", "6001233", "JDDJ", "97179", "1", "#0", "3:0:10", "", "JD_FULLPIECEFIXPRICE_SPLIT,JD_FULLPIECEFIXPRICE_CREATE,JD_FULLPIECEFIXPRICE_SEND_ITEM", "\"lowMoney\":1000,\"lowerLimitCount\":3|\"type\":1208|\"beginDate\":\"{S} 00:00:00\"|\"endDate\":\"{E} 23:59:59\"|\"outSkuId\":\"#0\"" },
			{ "jdFullPieceOrQuotaRebate", "6001234", "JDDJ", "97182", "1", "#0", "2:0:8", "", "JD_FULLPIECEORQUOTAREBATE_SPLIT,JD_FULLPIECEORQUOTAREBATE_CREATE,JD_FULLPIECEORQUOTAREBATE_SEND_ITEM", "\"discountRate\":8.0,\"lowMoney\":0,\"lowerLimitCount\":2|\"type\":1207|\"beginDate\":\"{S} 00:00:00\"|\"endDate\":\"{E} 23:59:59\"|\"outSkuId\":\"#0\"" },
			{ "jdNthPieceRebate", "6001231", "JDDJ", "97177", "1", "#0", "2:0:5", "", "JD_NTHPIECEREBATE_CREATE,JD_NTHPIECEREBATE_SEND_ITEM", "\"discount\":5000|\"beginDate\":\"{S} 00:00:00\"|\"endDate\":\"{E} 23:59:59\"|\"outSkuId\":\"#0\"" },
			{ "mtCoupon", "6006005", "MTWM", "97116", "2", "#0", "0:100:20", "", "MT_COUPON_SPLIT,MT_COUPON_CREATE", "\"app_food_codes\":\"#0\"|\"full_price\":100,\"reduce_price\":20|\"take_coupon_start_time\":{t}|\"take_coupon_end_time\":{et}" },
			{ "mtFullGift", "6001244", "MTWM", "99145", "1", "#0", "2:0:0", "1:0.01", "MT_FULLGIFT_SPLIT,MT_FULLGIFT_CREATE_MASTER", "\"buy_num\":2|\"gifts_app_food_code\":\"#G\"|\"start_time\":{t}|\"end_time\":{et}" },
			{ "mtFullPieceFixPrice", "6001233", "MTWM", "97179", "1", "#0", "3:0:10", "", "MT_FULLPIECEFIXPRICE_SPLIT,MT_FULLPIECEFIXPRICE_CREATE", "\"act_num\":3,\"act_price\":10.0|\"app_food_code\":\"#0\"|\"start_time\":{t}|\"end_time\":{et}" },
			{ "mtFullQuotaCut", "6001242", "MTWM", "99103", "2", "#0", "0:100:20", "", "MT_FULLQUOTASTAIRSCUT_SPLIT,MT_FULLQUOTASTAIRSCUT_CREATE", "\"act_price\":20.0,\"origin_price\":100.0|\"app_food_code\":\"#0\"|\"start_time\":{t}|\"end_time\":{et}" },
			{ "mtFullRange", "6001240", "MTWM", "99101", "2", "%", "0:100:0", "1:5.5", "MT_FULLRANGE_SPLIT,MT_FULLRANGE_CREATE", "\"act_price\":100.0|\"act_price\":5.5,\"app_food_code\":\"#G\"|\"start_time\":{t}|\"end_time\":{et}" },
			{ "mtNthPieceSpecialPrice", "6001232", "MTWM", "97178", "1", "#0", "2:0:5", "", "MT_NTHPIECESPECIALPRICE_SPLIT,MT_NTHPIECESPECIALPRICE_CREATE", "\"index\":2,\"price\":\"5.0\"|\"app_food_code\":\"#0\"|\"start_time\":{t}|\"end_time\":{et}" },
			{ "sdgFullQuotaCut", "6001242", "SDG", "99103", "2", "#0", "0:100:20", "", "SDG_FULLQUOTASTAIRSCUT_SPLIT,SDG_FULLQUOTASTAIRSCUT_CREATE,SDG_FULLQUOTASTAIRSCUT_SEND_ITEM", "100.0\\\":\\\"20.0|\"beginDate\":\"{S}\"|\"endDate\":\"{E}\"|\"period\":\"00:00-23:59\"|\"items\":\"#0\"" },
			{ "sdgBargain", "6002233", "SDG", "97161", "1", "#0", "", "", "SDG_BARGAIN_SPLIT,SDG_BARGAIN_CREATE", "\"barcode\":\"#0\"|\"beginDate\":\"{S}\"|\"discountPrice\":750|\"discountType\":\"absolute\"|\"platform\":\"personalApp\"" },
			{ "mtBargain", "6002233", "MTWM", "97161", "1", "#0", "", "", "MT_BARGAIN_SPLIT,MT_BARGAIN_CREATE", "\"act_price\":7.5,\"app_food_code\":\"#0\"|\"start_time\":{t}|\"end_time\":{et}" },
			{ "duodianBargain", "6002233", "O2O", "97161", "1", "#0,#1", "", "", "DUODIAN_BARGAIN_CREATE", "\"joinMaterialCode\":\"#0\"|\"joinMaterialCode\":\"#1\"|\"specialPrice\":750|\"specialPrice\":850" },
			{ "duodianDiscount", "6002203", "O2O", "97161", "1", "#0:2:0.85,#1:2:0.75", "", "", "DUODIAN_DISCOUNT_CREATE_MASTER", "\"discountAmount\":8500,\"joinMaterialCodes\":[\"#0\"]|\"discountAmount\":7500,\"joinMaterialCodes\":[\"#1\"]" },
			{ "duodianFullGift", "6001244", "O2O", "99145", "1", "#0,#1", "2:0:0", "1:0.01", "DUODIAN_FULLGIFT_CREATE_MASTER", "\"materialCode\":\"#G\"|\"triggerValue\":2|\"joinMaterialCode\":\"#0\"|\"joinMaterialCode\":\"#1\"|\"proStartTime\":\"{s}000000\"|\"proEndTime\":\"{e}235959\"" },
			{ "duodianFullQuotaCut", "6001242", "O2O", "99103", "2", "#0", "0:100:20", "", "DUODIAN_FULLQUOTACUT_CREATE_MASTER", "\"discountAmount\":2000|\"triggerValue\":10000|\"joinMaterialCodes\":[\"#0\"]|\"proStartTime\":\"{s}000000\"|\"proEndTime\":\"{e}235959\"" },
			{ "duodianFullQuotaGift", "6001244", "O2O", "99145", "2", "#0", "0:100:0", "1:0.01", "DUODIAN_FULLQUOTAGIFT_CREATE_MASTER", "\"list\":[{\"materialCode\":\"#G\",\"quantity\":1}]|\"triggerValue\":10000|\"joinMaterialCodes\":[\"#0\"]|\"proStartTime\":\"{s}000000\"|\"proEndTime\":\"{e}235959\"" },
			{ "duodianFullQuotaStairsCut", "6001242", "O2O", "99103", "2", "#0", "0:100:20;0:200:50", "", "DUODIAN_FULLQUOTASTAIRSCUT_CREATE", "[{\"discountAmount\":2000,\"triggerValue\":10000},{\"discountAmount\":5000,\"triggerValue\":20000}]|\"joinMaterialCodes\":[\"#0\"]|\"proStartTime\":\"{s}000000\"|\"proEndTime\":\"{e}235959\"" },
			{ "duodianFullQuotaRebate", "6001241", "O2O", "99102", "2", "#0", "0:100:8", "", "DUODIAN_FULLQUOTAREBATE_CREATE_MASTER", "\"rebateValue\":80000|\"triggerValue\":10000|\"joinMaterialCodes\":[\"#0\"]|\"proStartTime\":\"{s}000000\"|\"proEndTime\":\"{e}235959\"" },
			{ "duodianFullPieceRebate", "6001235", "O2O", "97182", "2", "#0", "3:0:8", "", "DUODIAN_FULLPIECEREBATE_CREATE", "\"rebateValue\":80000|\"triggerValue\":3|\"joinMaterialCodes\":[\"#0\"]|\"proStartTime\":\"{s}000000\"|\"proEndTime\":\"{e}235959\"" },
			{ "duodianFullPieceFixPrice", "6001233", "O2O", "97179", "1", "#0", "3:0:10", "", "DUODIAN_FULLPIECEFIXPRICE_CREATE", "\"fixedPrice\":1000|\"triggerValue\":3|\"joinMaterialCodes\":[\"#0\"]|\"proStartTime\":\"{s}000000\"|\"proEndTime\":\"{e}235959\"" },
			{ "duodianNthPieceCut", "6001230", "O2O", "97176", "1", "#0", "2:0:3", "", "DUODIAN_NTHPIECECUT_CREATE", "\"discountAmount\":300|\"triggerValue\":2|\"joinMaterialCodes\":[\"#0\"]|\"proStartTime\":\"{s}000000\"|\"proEndTime\":\"{e}235959\"" },
			{ "duodianNthPieceRebate", "6001231", "O2O", "97177", "1", "#0", "2:0:8", "", "DUODIAN_NTHPIECEREBATE_CREATE", "\"rebateValue\":80000|\"triggerValue\":2|\"joinMaterialCodes\":[\"#0\"]|\"proStartTime\":\"{s}000000\"|\"proEndTime\":\"{e}235959\"" },
			{ "duodianNthPieceSpecialPrice", "6001232", "O2O", "97178", "1", "#0", "2:0:5", "", "DUODIAN_NTHPIECESPECIALPRICE_CREATE", "\"specialPrice\":500|\"triggerValue\":2|\"joinMaterialCodes\":[\"#0\"]|\"proStartTime\":\"{s}000000\"|\"proEndTime\":\"{e}235959\"" },
			{ "duodianSuitFixPrice", "6002202", "O2O", "1", "1", "#0,#1", "", "", "DUODIAN_SUITFIXPRICE_CREATE_MASTER", "\"newPrice\":1600|\"materialCode\":\"#1\",\"quantity\":1|\"proStartTime\":\"{s}000000\"|\"proEndTime\":\"{e}235959\"" },
		});
	}

	/**
	 * The ten constructor arguments in column order; the test reads them as row[0] to row[9].
	 */
	final String[] row;

	public ChannelFlowsTest(String flow, String billtype, String chl, String ptype, String condmode, String goods, String ladders,
			String gifts, String steps, String expect) {
		row = new String[] { flow, billtype, chl, ptype, condmode, goods, ladders, gifts, steps, expect };
	}

	@Test
	public void flowPublishesWhatTheEventSays() throws Exception {
		// One fresh number keys the whole event: the event, policy, scope-org and gift rows use
		// eid itself, and the item and ladder rows use eid plus their index.
		long eid = uniq();
		// code keeps the last eight digits of eid. For example, eid 1234567890123 gives code
		// 67890123, so #0 becomes 678901230 and #G becomes 67890123G.
		String billid = "EV" + eid, code = String.valueOf(eid % 100000000);
		// Starts today and ends 30 days later; both dates go into m$events and into the date
		// tokens below.
		LocalDate sta = LocalDate.now(), end = sta.plusDays(30);
		// insert ignore lets every row reuse the same mapping without a duplicate-key failure. M01
		// is the org code all scope rows use, and the refresh call reloads the mapping before the
		// publish reads it.
		new JdbcTemplate(eventbus).update("insert ignore into wdk_mkt_list values (?, 'M01', 'W01')", ENT);
		assertOk(rest("omp.event.publish.refreshSyncMkt", new JSONObject()));
		insert(ompevent, "m$events", "ent_id", ENT, "eid", eid, "billid", billid, "billtype", row[1], "ename", "E" + code,
				"sta_date", sta.toString(), "end_date", end.toString(), "pri", 5);
		// The single scope-org row carries the row's store channel code: O2O, JDDJ, MTWM or SDG.
		insert(ompevent, "m$eventscopeorg", "ent_id", ENT, "seqno", eid, "evt_id", eid, "billid", billid, "org_code", "M01", "chl_code", row[2]);
		// The policy id equals eid, so the ladder and gift rows below can point at it through
		// policy_id.
		insert(ompevent, "m$eventpolicy", "ent_id", ENT, "pid", eid, "evt_id", eid, "billid", billid, "ptype", row[3], "condmode", row[4], "nsta", 2021);
		// '#' becomes the code before the split, so '#0,#1' yields two goods codes; an entry
		// without '#', such as '%', is inserted as written.
		String[] goods = row[5].replace("#", code).split(",");
		for (int i = 0; i < goods.length; i++) {
			// Appending ':1:' and a price gives defaults that written fields override by position.
			// 678901230 becomes 678901230:1:7.5, read as prcmode 1 and poplsj 7.5.
			// 678901230:2:0.85 becomes 678901230:2:0.85:1:7.5, so g[1] and g[2] read 2 and 0.85
			// and the tail is ignored. The second goods gets 8.5, which duodianBargain expects as
			// 850.
			String[] g = (goods[i] + ":1:" + (7.5 + i)).split(":");
			// Each scope item covers the whole day, 00:00 to 23:59, with condsl 1.
			insert(ompevent, "m$eventscopeitem", "ent_id", ENT, "seqno", eid + i, "evt_id", eid, "billid", billid, "goods_code", g[0],
					"org_code", "M01", "prcmode", g[1], "poplsj", g[2], "condsl", 1, "sta_time", "00:00", "end_time", "23:59", "nsta", 2021);
		}
		// An empty column gives no ladders, where split alone would return one empty string and so
		// one empty ladder.
		String[] ladders = row[6].isEmpty() ? new String[0] : row[6].split(";");
		for (int i = 0; i < ladders.length; i++) {
			String[] l = ladders[i].split(":");
			// pri i keeps the written ladder order, levelje repeats condje, and each ladder's lid
			// is eid plus its index.
			insert(ompevent, "m$eventpolicyladder", "ent_id", ENT, "lid", eid + i, "evt_id", eid, "policy_id", eid, "billid", billid, "pri", i,
					"condsl", l[0], "condje", l[1], "popje", l[2], "levelje", l[1], "prcmode", "3", "maxsl", 1, "nsta", 2021);
		}
		// The gift column is giftsl:poplsj; for example, 1:5.5 is one gift at 5.5, which
		// mtFullRange expects back as act_price 5.5.
		if (!row[7].isEmpty()) {
			String[] g = row[7].split(":");
			// ladder_id eid equals the lid of the first ladder, and the code plus 'G' is what the
			// #G token turns into.
			insert(ompevent, "m$eventresultgift", "ent_id", ENT, "seqno", eid, "evt_id", eid, "policy_id", eid, "ladder_id", eid, "billid", billid,
					"goods_code", code + "G", "giftsl", g[0], "poplsj", g[1], "nsta", 2021);
		}
		// Only coupon bills (6006005) get a baccnttypehead row keyed by bill number. Its 30 days
		// and face value 20 are what wdkEventCoupon expects as valid_days 30 and amount 2000.
		if (row[1].equals("6006005")) {
			insert(ompwork, "baccnttypehead", "ent_id", ENT, "ph_key", eid, "billno", billid, "validity_days", 30, "face_val", 20);
		}
		assertOk(rest("omp.event.publish.executeByBillno", new JSONObject().fluentPut("eventbillno", billid)));
		List<String> steps = Arrays.asList(row[8].split(","));
		// Waits for at least one task more than the listed steps, counting the root task as well.
		List<Map<String, Object>> tasks = tasks(billid, steps.size() + 1);
		// Keeps only the listed step types and maps each to 'status errmsg'. A type with several
		// tasks, such as one send per goods, is joined with '|' into a single entry.
		Map<String, Object> status = tasks.stream().filter(t -> steps.contains(t.get("task_type")))
				.collect(Collectors.toMap(t -> (String) t.get("task_type"), t -> t.get("status") + " " + t.get("errmsg"), (a, b) -> a + "|" + b));
		JSONArray got = received(code);
		// Because only listed types can be keys, equal sizes mean every listed step type produced
		// at least one task.
		assertEquals(row[0], steps.size(), status.size());
		status.forEach((k, v) -> assertTrue(k + " " + v, ((String) v).startsWith("Y ")));
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < got.size(); i++) {
			String body = got.getJSONObject(i).getString("body");
			// WDK bodies arrive URL-encoded, so they are decoded as UTF-8 before matching. Other
			// platforms' bodies are appended unchanged, one per line.
			all.append("wdk".equals(got.getJSONObject(i).getString("platform")) ? URLDecoder.decode(body, "UTF-8") : body).append('\n');
		}
		ZoneId z = ZoneId.systemDefault();
		// ms is local midnight at the start day. ems is 1001 ms before the midnight after the end
		// day, which is 23:59:58.999 of the end day in the system zone.
		long ms = sta.atStartOfDay(z).toEpochSecond() * 1000, ems = end.plusDays(1).atStartOfDay(z).toEpochSecond() * 1000 - 1001;
		// Token and value pairs. No token is a substring of another, so the replacement order does
		// not change the result. {t} is start midnight in seconds, while {et} is the midnight that
		// begins the end day, not its last second.
		String[] tok = { "#", code, "{S}", sta.toString(), "{E}", end.toString(), "{s}", sta.format(BASIC_ISO_DATE), "{e}",
				end.format(BASIC_ISO_DATE), "{ms}", "" + ms, "{ems}", "" + ems, "{t}", "" + ms / 1000, "{et}", "" + end.atStartOfDay(z).toEpochSecond() };
		// split takes a regex, so the bar is escaped; a bare '|' would match the empty string and
		// split between every character.
		for (String e : row[9].split("\\|")) {
			for (int i = 0; i < tok.length; i += 2) {
				e = e.replace(tok[i], tok[i + 1]);
			}
			// A fragment passes if it appears anywhere in the joined bodies, in any message and in
			// any order; the failure text shows everything received.
			assertTrue(row[0] + " " + e + " in " + all, all.indexOf(e) >= 0);
		}
		if (row[0].equals("jdFullQuotaCut")) { // the stand-in's answer to adding the goods, as A logs it: its activity holds 1 goods
			// (?s) lets .* cross lines, while [^\n]* keeps the call, the #0 goods code and the
			// answer after '=>' on a single log line.
			assertTrue(log.toString(), log.toString().matches("(?s).*addOpenPlatAcitivitySku [^\n]*\"outSkuId\":\"" + code + "0\"[^\n]* => [^\n]*\"data\":1}}.*"));
		}
	}
}
