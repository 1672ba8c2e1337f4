package com.calnotor.omp.work.componet.popmodel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.GroupCodeDetailBean;
import com.calnotor.omp.work.entity.common.GroupCodeHeadBean;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyLimitBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * Turns a promotion event head into item-scope rows and policy-limit rows. Each row is collected
 * as JSON in modelJson, and it is written to storage when requested.
 */
public class PopEventConvertModel extends BasicComponent {

    JSONObject modelJson = new JSONObject();

    protected Map<String, Map<String, Object>> mappopdefine = null;

    protected Map<String, Map<String, Object>> mappopextend = null;

    protected List<Map<String, Object>> lstdictdata = null;

    private static Map<String, String> dictdetailPro1 = new HashMap<>();

    /**
     * Builds one EvtScopeItemBean for each dimension, rule, time slot, accepted detail and
     * combination row. Rows are inserted only when insrt is true, but their JSON is always
     * collected. evtids must hold an entry with both "evt_id" and "policy_id" for every ruleno_dim
     * key, or unboxing throws a NullPointerException.
     */
    protected void convertItemScope(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens,
            Map<String, Map<String, Long>> evtids, boolean insrt) throws Exception {
        JSONArray itemArr = new JSONArray();
        JSONArray limitArr = new JSONArray();

        // SimpleDateFormat is not thread-safe, so a fresh instance is made on every call instead
        // of being shared.
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

        // 组合码缓存
        Map<String, GroupCodeHeadBean> alreadygroupcode = new HashMap<>();

        List<PopEventRuleBean> rules = getEventRuleList(eventhead);
        List<PopEventDetailBean> details = eventhead.getPopeventdetail();

        // 是否重复
        Map<String, Long> alreadyinsert = new HashMap<>();

        // 超商预售单独处理
        String mdid = eventhead.getBillmoduleid();
        if (mdid.equals("6001221") || mdid.equals("6001222") || mdid.equals("6001223") || mdid.equals("6001224")
                || mdid.equals("6001225") || mdid.equals("6001226")) {
            // For these module ids the rule items are converted here as well; the general loop
            // below still runs for them.
            this.convertRuleItem(storage, eventhead, dimens, evtids);
        }

        for (String dim : dimens) {
            for (PopEventRuleBean eventrule : rules) {
                // A rule whose bill number is "NOPOP" is keyed by its rule module id instead of
                // its bill number.
                String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())
                        ? eventrule.getPoprulemoduleid()
                        : eventrule.getPoprulebillno();

                String ekey = ruleno + "_" + dim;

                // These keys must match those used when evtids was filled; a missing key fails
                // here.
                long eid = evtids.get(ekey).get("evt_id");
                long pid = evtids.get(ekey).get("policy_id");

                // Example: eid 12 and pid 34 give "12-34". Several rule and dimension combinations
                // can map to the same pair, and only the first one is processed.
                String skey = eid + "-" + pid;
                // 同一活动和策略只处理一次
                if (alreadyinsert.containsKey(skey)) {
                    continue;
                }
                alreadyinsert.put(skey, Long.valueOf(eid));

                Map<String, Object> popdefine = new HashMap<>();

                // For 6002214 the rule type picks the module id from dictdetailPro1. When there is
                // no entry, the head's own module id is used.
                if (eventhead.getBillmoduleid().equals("6002214")) {
                    String billmoduleid_tmp = dictdetailPro1.get(eventhead.getRuletype());
                    if (billmoduleid_tmp == null) {
                        billmoduleid_tmp = eventhead.getBillmoduleid();
                    }
                    popdefine = findPopDefine(mappopdefine, billmoduleid_tmp, eventrule.getPoprulemoduleid());
                } else {
                    popdefine = findPopDefine(mappopdefine, eventhead.getBillmoduleid(), eventrule.getPoprulemoduleid());
                }
                PopEventPayBean eventpay = null;

                // The dimension string has the form dimitem_paycode[_zkqno[_groupno[_condsl]]].
                // For example, "A_%_Q1_2_3" gives dimitem A, paycode %, coupon Q1, groupno 2 and
                // condsl 3. It needs at least two parts, or ss[1] throws.
                String[] ss = dim.split("_");
                String dimitem = ss[0];
                String paycode = ss[1];
                String zkqno = (ss.length > 2) ? ss[2] : "";
                // 组合号配适
                String groupno = (ss.length > 3) ? ss[3] : "0";
                // 单品条件数量优惠
                String condsl = (ss.length > 4) ? ss[4] : "0";

                // An empty or "%" pay code means the dimension is not tied to a payment. eventpay
                // then stays null, so the payment cancel and cstr3 steps below are skipped.
                if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode)) {
                    eventpay = findEventPay(eventhead.getPopeventpaydet(), paycode);
                }

                List<PopEventDateBean> times = eventhead.getPopeventdatedet();
                // With no date rows, a single slot is built from the head's start and end times.
                // Its weekday flags are unset, so the weeklist built later for it is empty.
                if (times == null || times.size() <= 0) {
                    times = new ArrayList<>();
                    PopEventDateBean tm = new PopEventDateBean();
                    tm.setPopstime(eventhead.getStime());
                    tm.setPopetime(eventhead.getEtime());
                    times.add(tm);
                }
                // itemgroup keeps counting across all time slots and details for one rule and
                // dimension pair. It goes up once per accepted detail, and again when a
                // combination's groupno changes.
                int itemgroup = 0;
                for (PopEventDateBean tm : times) {
                    for (PopEventDetailBean eventdet : details) {
                        String codemode = this.getDetailCodeMode(eventdet, null, eventhead.getBillmoduleid());
                        if (StringUtils.isEmpty(codemode)) {
                            continue;
                        }
                        // Only details with join model Y or E are filtered by dimension and
                        // coupon. All other details pass into every dimension.
                        if ("Y".equalsIgnoreCase(eventdet.getPopjoinmodel())
                                || "E".equalsIgnoreCase(eventdet.getPopjoinmodel())) {
                            // 维度略过
                            if (!dimitem
                                    .equalsIgnoreCase(getEventDimenMode(codemode, eventhead.getBillmoduleid()))) {
                                continue;
                            }
                            // 券号维度
                            if (!StringUtils.isEmpty(zkqno)) {
                                // The coupon part of the dimension matches if it equals either the
                                // head's coupon or the detail's combination code.
                                boolean match = false;
                                if (zkqno.equalsIgnoreCase(eventhead.getZkqno())) {
                                    match = true;
                                }
                                if (zkqno.equalsIgnoreCase(eventdet.getCombcode())) {
                                    match = true;
                                }

                                if (!match) {
                                    continue;
                                }
                            }
                        }
                        // 单品条件数量优惠维度处理
                        if ("6001251".equals(eventhead.getBillmoduleid()) && !condsl.equals("")
                                && !condsl.equals("0")) {
                            boolean match = false;

                            if ((eventdet.getPopsetmodel().equals("1") || eventdet.getPopsetmodel().equals("7"))
                                    && condsl.equals(Utils.nvl(eventdet.getPopdivdnum(), "0"))) {
                                match = true;
                            }

                            if (!match) {
                                continue;
                            }
                        }

                        // 组合明细行
                        List<Integer> combitems = new ArrayList<>();
                        itemgroup++;
                        int combogroup = -1;
                        int grouprow = 0;

                        if (StringUtils.isEmpty(eventdet.getCombcode())) {
                            // 普通行
                            combitems.add(Integer.valueOf(0));
                        } else {
                            GroupCodeHeadBean grouphead = null;
                            // A cache hit avoids querying storage again for the same combination
                            // in later time slots, rules and dimensions.
                            if (alreadygroupcode.containsKey(eventdet.getCombcode() + "_" + groupno)) {
                                grouphead = alreadygroupcode.get(eventdet.getCombcode() + "_" + groupno);
                            } else {
                                // 获取组合头
                                Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("corpid")
                                        .is(eventhead.getCorpid()).and("billno").is(eventdet.getCombcode());
                                Query query = new Query(criteria);

                                grouphead = (GroupCodeHeadBean) storage.selectOne(query, GroupCodeHeadBean.class);
                                if (grouphead == null) {
                                    // An unknown combination code aborts the whole conversion.
                                    throw new ServiceException("50000", "[{0}]组合码无效!",
                                            new Object[] { eventdet.getCombcode() });
                                }
                                // 获取组合行
                                if (!StringUtils.isEmpty(groupno) && !groupno.equals("0")) {
                                    criteria = Criteria.where("ent_id").is(grouphead.getEnt_id()).and("billno")
                                            .is(grouphead.getBillno()).and("groupno").is(groupno);
                                } else {
                                    criteria = Criteria.where("ent_id").is(grouphead.getEnt_id()).and("billno")
                                            .is(grouphead.getBillno());
                                }
                                query = new Query(criteria);
                                // Sorting by groupno keeps each group contiguous, so the
                                // group-change check in the combination branch starts a new
                                // itemgroup exactly once per group.
                                query.with(new Sort(new String[] { "groupno" }));

                                grouphead.setGroupcodedetail(storage.select(query, GroupCodeDetailBean.class));

                                alreadygroupcode.put(eventdet.getCombcode() + "_" + groupno, grouphead);
                            }
                            List<GroupCodeDetailBean> grouplist = grouphead.getGroupcodedetail();
                            for (int i = 0; grouplist != null && i < grouplist.size(); i++) {
                                combitems.add(Integer.valueOf(i));
                            }

                            // 组合排斥
                            combogroup = -1;
                        }

                        // Reset for each detail. Consecutive rows of the same detail that share a
                        // limit key produce only one limit record.
                        String lastlimitkey = null;

                        for (Integer index : combitems) {
                            EvtScopeItemBean itemscope = new EvtScopeItemBean();
                            itemscope.setEnt_id(eventhead.getEnt_id());
                            itemscope.setSeqno(UniqueID.getUniqueID());
                            itemscope.setEvt_id(eid);
                            itemscope.setPolicy_id(pid);
                            itemscope.setCorp_id(eventhead.getCorpid());
                            // A non-empty tpid must be numeric, or Long.parseLong throws.
                            itemscope.setEvt_scd(
                                    StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
                            itemscope.setBillid(eventhead.getBillno());
                            itemscope.setPolicy_type(this.getPopDefineData(popdefine, "typeid"));
                            itemscope.setPolicy_group(this.getItemPolicyGroup(eventhead, popdefine));

                            PopEventDetailBean det = null;
                            if (index < 0) {
                                // 券号换购商品
                                det = eventdet.clone();
                                // 普通商品
                                det.setPopsetmodel("1");
                                // 利用品号位置存放券号并置品类编码等为空
                                det.setGbid(eventhead.getZkqno());
                                det.setGbbarcode(null);
                                det.setGbname(null);
                                det.setCatcode(null);
                                det.setCatcode_name(null);
                                det.setPpcode(null);
                                det.setPpcode_name(null);
                                det.setPtcode(null);
                                det.setPtcode_name(null);
                                det.setMfid(null);
                                det.setMfid_name(null);
                                det.setShopid(null);
                                det.setShopid_name(null);
                                det.setSupid(null);
                                det.setSupid_name(null);
                                // 消除单据上的组合码
                                det.setCombcode(null);
                                det.setCombcode_name(null);

                                if (StringUtils.isEmpty(eventdet.getCombcode())) {
                                    itemscope.setRelation("0");
                                    itemscope.setItemgroup(itemgroup);
                                    grouprow++;
                                    itemscope.setGrouprow(grouprow);
                                } else {
                                    GroupCodeHeadBean grouphead = alreadygroupcode.get(eventdet.getCombcode());
                                    if ("OR".equalsIgnoreCase(grouphead.getGrouprelation())) {
                                        itemscope.setRelation("0");
                                        itemscope.setItemgroup(itemgroup);
                                        grouprow++;
                                        itemscope.setGrouprow(grouprow);
                                    } else {
                                        itemscope.setRelation(eventdet.getCombcode());
                                        itemscope.setItemgroup(itemgroup++);
                                        itemscope.setGrouprow(1);
                                    }
                                }
                                itemscope.setUnit_code("YHM");
                                itemscope.setCondmode("0");
                                itemscope.setCondsl(0.0D);
                                itemscope.setCondje(0.0D);
                            } else if (StringUtils.isEmpty(eventdet.getCombcode())) {
                                // 普通行
                                det = eventdet;

                                // 单行
                                itemscope.setRelation("0");
                                itemscope.setItemgroup(itemgroup);
                                // combitems holds a single entry for a plain row, so the grouprow
                                // here stays 0.
                                if (combitems.size() > 1) {
                                    grouprow++;
                                    itemscope.setGrouprow(grouprow);
                                } else {
                                    itemscope.setGrouprow(0);
                                }

                                // 有券号设置券号条件
                                if (!StringUtils.isEmpty(eventhead.getZkqno())) {
                                    itemscope.setCondmode("1");
                                    itemscope.setCondsl(1.0D);
                                    itemscope.setCondje(0.0D);
                                } else {
                                    itemscope.setCondmode("0");
                                    itemscope.setCondsl(0.0D);
                                    itemscope.setCondje(0.0D);
                                }
                                // 超市单品数量优惠默认设置条件模式
                                if (eventhead.getBillmoduleid().equals("6001251")) {
                                    itemscope.setCondmode("1");
                                    itemscope.setCondsl(det.getPopdivdnum());
                                    itemscope.setCondje(0.0D);
                                    itemscope.setGrouprow(1);
                                }

                            } else {
                                // Uses the same combcode_groupno key the head was cached under.
                                GroupCodeHeadBean grouphead = alreadygroupcode.get(eventdet.getCombcode() + "_"
                                        + groupno);
                                GroupCodeDetailBean groupdet = grouphead.getGroupcodedetail().get(index.intValue());

                                // 组合行
                                det = eventdet.clone();

                                // Group set model 6 becomes detail set model 7. Model 1 stays 1
                                // and takes the group row's unit when one is given. Any other
                                // model is copied unchanged.
                                if (groupdet.getGroupsetmodel().equals("6")) {
                                    // 设置方式转换
                                    det.setPopsetmodel("7");
                                } else if (groupdet.getGroupsetmodel().equals("1")) {
                                    // 设置方式转换
                                    det.setPopsetmodel("1");

                                    if (!StringUtils.isEmpty(groupdet.getUnitcode())) {
                                        // 更新单位
                                        det.setUnitcode(groupdet.getUnitcode());
                                    }
                                } else {
                                    // 其他设置方式
                                    det.setPopsetmodel(groupdet.getGroupsetmodel());
                                }
                                det.setGbid(groupdet.getGbid());
                                det.setGbbarcode(groupdet.getGbbarcode());
                                det.setGbname(groupdet.getGbname());
                                det.setCatcode(groupdet.getCatcode());
                                det.setCatcode_name(groupdet.getCatcode_name());
                                det.setPpcode(groupdet.getPpcode());
                                det.setPpcode_name(groupdet.getPpcode_name());
                                det.setMfid(groupdet.getMfid());
                                det.setMfid_name(groupdet.getMfid_name());
                                det.setShopid(groupdet.getShopid());
                                det.setShopid_name(groupdet.getShopid_name());
                                det.setPopzkfd(groupdet.getSupzkfd());
                                det.setPopmktfd(groupdet.getSpecpopzkfd());

                                // 消除单据上的组合码
                                det.setSupid(null);
                                det.setSupid_name(null);
                                det.setCombcode(null);
                                det.setCombcode_name(null);
                                det.setGoodstype(groupdet.getGoodstype());
                                // 处理组合码的打折分担
                                // 特殊商品不处理分担
                                if (!itemscope.getPolicy_type().equals("97131") && !eventhead.getBillmoduleid().equals("6002204")) {
                                    itemscope.setPopmemo("fdmode:" + groupdet.getFdmode() + ",popzkfd:"
                                            + groupdet.getSupzkfd() + ",fdresult:" + grouphead.getFdresult()
                                            + (!StringUtils.isEmpty(det.getSupzkfd()) ? ",supzkfd:" + det.getSupzkfd()
                                                    : ""));
                                }

                                // A change of groupno starts a new itemgroup and restarts
                                // grouprow. For example, groups 1,1,2 give itemgroups g,g,g+1 with
                                // grouprows 1,2,1.
                                if (combogroup >= 0 && groupdet.getGroupno() != combogroup) {
                                    itemgroup++;
                                    grouprow = 0;
                                }

                                combogroup = groupdet.getGroupno();

                                // 或关系
                                if ("OR".equalsIgnoreCase(grouphead.getGrouprelation())) {
                                    itemscope.setRelation("0");
                                    itemscope.setItemgroup(itemgroup);

                                    grouprow++;
                                    itemscope.setGrouprow(grouprow);

                                    itemscope.setCondmode("0");
                                    // The condition mode comes from the rulecondtype dictionary.
                                    // It is applied only when the row's amount or quantity is
                                    // positive; otherwise the mode stays "0".
                                    String condmode = findDictDataValue(lstdictdata, "rulecondtype",
                                            groupdet.getRowmode());
                                    if ("J".equalsIgnoreCase(groupdet.getRowmode())) {
                                        itemscope.setCondje(groupdet.getRowamt());
                                        if (itemscope.getCondje() > 0.0D) {
                                            itemscope.setCondmode(condmode);
                                        }
                                    } else if ("S".equalsIgnoreCase(groupdet.getRowmode())) {
                                        itemscope.setCondsl(groupdet.getRownums());
                                        if (itemscope.getCondsl() > 0.0D) {
                                            itemscope.setCondmode(condmode);
                                        }
                                    } else {
                                        itemscope.setCondmode("0");
                                        itemscope.setCondsl(0.0D);
                                    }

                                    // 购物满赠的行金额条件改为条件模式3
                                    if ("6002202".equals(eventhead.getBillmoduleid())
                                            && "J".equals(groupdet.getRowmode())) {
                                        itemscope.setCondmode("3");
                                        itemscope.setCondsl(1.0D);
                                        itemscope.setCondje(groupdet.getRowamt());
                                    }

                                } else {
                                    itemscope.setRelation(eventdet.getCombcode());
                                    itemscope.setItemgroup(itemgroup);

                                    grouprow++;
                                    itemscope.setGrouprow(grouprow);

                                    itemscope.setCondmode("0");
                                    String condmode = findDictDataValue(lstdictdata, "rulecondtype",
                                            groupdet.getGroupmode());
                                    if ("J".equalsIgnoreCase(groupdet.getGroupmode())) {
                                        itemscope.setCondje(groupdet.getGroupamt());
                                        if (itemscope.getCondje() > 0.0D) {
                                            itemscope.setCondmode(condmode);
                                        }
                                    } else if ("S".equalsIgnoreCase(groupdet.getGroupmode())) {
                                        itemscope.setCondsl(groupdet.getGroupnum());
                                        if (itemscope.getCondsl() > 0.0D) {
                                            itemscope.setCondmode(condmode);
                                        }
                                    } else {
                                        itemscope.setCondmode("0");
                                        itemscope.setCondsl(0.0D);
                                    }

                                    // 购物满赠的组合金额条件改为条件模式3
                                    if ("6002202".equals(eventhead.getBillmoduleid())
                                            && "J".equals(groupdet.getGroupmode())) {
                                        itemscope.setCondmode("3");
                                        itemscope.setCondsl(1.0D);
                                        itemscope.setCondje(groupdet.getGroupamt());
                                    }
                                }
                            }
                            // 锁券要设置券号 -- extfield1
                            if (("6002206".equals(eventhead.getBillmoduleid())
                                    || "6002208".equals(eventhead.getBillmoduleid())
                                    || "6002202".equals(eventhead.getBillmoduleid())
                                    || "6002203".equals(eventhead.getBillmoduleid()))
                                    && !StringUtils.isEmpty(eventhead.getZkqno())) {
                                itemscope.setCstr1(eventhead.getZkqno());
                            }

                            // 利用更新的事件重新判别码模式
                            codemode = this.getDetailCodeMode(det, itemscope, eventhead.getBillmoduleid());
                            if (StringUtils.isEmpty(codemode)) {
                                continue;
                            }
                            itemscope.setCodemode(codemode);
                            // For 6002236 the dimension key is rebuilt from the detail's original
                            // barcode (set model 7) or item id (set model 1).
                            itemscope.setCstr2(this.createDimenKey(codemode, itemscope));
                            if ("6002236".equalsIgnoreCase(eventhead.getBillmoduleid())) {
                                if ("7".equals(eventdet.getPopsetmodel())) {
                                    itemscope.setCstr2(codemode + "-" + eventdet.getGbbarcode() + "-G");
                                } else if ("1".equals(eventdet.getPopsetmodel())) {
                                    itemscope.setCstr2(codemode + "-G-" + eventdet.getGbid());
                                }
                            }

                            itemscope.setJoinmode(
                                    !StringUtils.isEmpty(det.getPopjoinmodel()) ? det.getPopjoinmodel() : "N");

                            // 绝对排斥的merge处理
                            if ("N".equalsIgnoreCase(itemscope.getJoinmode()) && this.mappopextend != null) {
                                Map<String, Object> def = findPopExtend(this.mappopextend, eventhead.getBillmoduleid(),
                                        null, eventhead.getCorpid());
                                if (def != null) {
                                    String joinmode = getPopDefineData(def, "nojoin");
                                    if (!StringUtils.isEmpty(joinmode)) {
                                        itemscope.setJoinmode(joinmode);
                                    }
                                }
                            }

                            // 日期和时间
                            itemscope.setSta_date(datefmt.format(eventhead.getSdate()));
                            itemscope.setEnd_date(datefmt.format(eventhead.getEdate()));
                            itemscope.setSta_time(tm.getPopstime());
                            // Missing times default to the whole day, 00:00 to 23:59.
                            if (StringUtils.isEmpty(itemscope.getSta_time())) {
                                itemscope.setSta_time("00:00");
                            }
                            itemscope.setEnd_time(tm.getPopetime());
                            if (StringUtils.isEmpty(itemscope.getEnd_time())) {
                                itemscope.setEnd_time("23:59");
                            }
                            if ("Y".equalsIgnoreCase(tm.getPopall())) {
                                itemscope.setWeeklist("%");
                            } else {
                                // Weekdays run from 0 (Sunday) to 6 (Saturday). For example,
                                // Monday and Wednesday give "1,3", and all seven collapse to "%".
                                // No flags give an empty list.
                                StringBuffer sb = new StringBuffer();
                                if ("Y".equalsIgnoreCase(tm.getPopsun())) {
                                    sb.append("0,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPopmon())) {
                                    sb.append("1,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPoptue())) {
                                    sb.append("2,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPopwed())) {
                                    sb.append("3,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPopthu())) {
                                    sb.append("4,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPopfri())) {
                                    sb.append("5,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPopsat())) {
                                    sb.append("6,");
                                }
                                if (sb.length() > 0) {
                                    sb.setLength(sb.length() - 1);
                                }
                                // 全选变成 %
                                if ("0,1,2,3,4,5,6".equals(sb.toString())) {
                                    itemscope.setWeeklist("%");
                                } else {
                                    itemscope.setWeeklist(sb.toString());
                                }
                            }

                            // 最多可购买的数量
                            itemscope.setPopmax(det.getOrderlimit());
                            // 联购单据是按总量计算限量的
                            if (eventhead.getBillmoduleid().startsWith("600123")
                                    && !"6001249".equals(eventhead.getBillmoduleid())) {
                                itemscope.setPopmax(eventhead.getUpperlimit());
                            }
                            // VIP打折单据处理
                            if (!StringUtils.isEmpty(eventhead.getIsvipzk())
                                    && !"Y".equalsIgnoreCase(eventhead.getIsvipzk())) {
                                itemscope.setPoszsz(eventhead.getIsvipzk());
                            } else if (this.getCfg().getIsCompareVipDiscount().equalsIgnoreCase("Y")
                                    && "6002203".equalsIgnoreCase(eventhead.getBillmoduleid())
                                    && eventhead.getPoplevel().equals("0")) {
                                // 对比vip折扣率
                                itemscope.setPoszsz("N");
                            } else {
                                itemscope.setPoszsz("Y");
                            }

                            itemscope.setLevelzkl(eventhead.getPopmaxzk());

                            // An explicit prcmode is kept as is, except that plain rows of
                            // 6002201, 6002206 and 6002208 add 3, so "1" becomes "4". In that case
                            // it must be an integer. Without an explicit mode, the first positive
                            // value among price (4), rate (5) and amount (6) decides. A positive
                            // jfrate or jfmultiple is copied into disrate as mode 5. For plain
                            // rows det is eventdet itself, so that copy changes the source detail.
                            String prcmode = null;
                            if (!StringUtils.isEmpty(det.getPrcmode())) {
                                if ("6002201".equalsIgnoreCase(eventhead.getBillmoduleid())
                                        || "6002206".equalsIgnoreCase(eventhead.getBillmoduleid())
                                        || "6002208".equalsIgnoreCase(eventhead.getBillmoduleid())) {
                                    if (StringUtils.isEmpty(eventdet.getCombcode())) {
                                        // 单品行的模式要+3
                                        prcmode = String.valueOf(Integer.parseInt(det.getPrcmode()) + 3);
                                    } else {
                                        prcmode = det.getPrcmode();
                                    }
                                } else {
                                    prcmode = det.getPrcmode();
                                }

                            } else if (det.getDisprice() > 0.0D) {
                                prcmode = "4";
                            } else if (det.getDisrate() > 0.0D) {
                                prcmode = "5";
                            } else if (det.getDisamt() > 0.0D) {
                                prcmode = "6";
                            } else if (det.getJfrate() > 0.0D) {
                                det.setDisrate(det.getJfrate());
                                prcmode = "5";
                            } else if (det.getJfmultiple() > 0.0D) {
                                det.setDisrate(det.getJfmultiple());
                                prcmode = "5";
                            }

                            // 变价类型不需要折扣体系
                            if ("6002201".equalsIgnoreCase(eventhead.getBillmoduleid())) {
                                prcmode = null;
                            }

                            // 可重复策略使用独立key
                            if ("Y".equals(eventdet.getPopjoinmodel())
                                    && (StringUtils.isEmpty(itemscope.getCstr3())
                                            || "6001228".equals(eventhead.getBillmoduleid())
                                            || "6001227".equals(eventhead.getBillmoduleid()))) {
                                // Y-join rows get a separate duplicate key when cstr3 is empty,
                                // and always for 6001227 and 6001228. A payment code set below
                                // replaces it.
                                itemscope.setCstr3(this.getItemDupKey(itemscope));
                            }
                            // 根据价格模式设置优惠值
                            if (!StringUtils.isEmpty(prcmode)) {
                                itemscope.setPrcmode(prcmode);
                                if ("1".equals(prcmode) || "4".equals(prcmode)) {
                                    itemscope.setPoplsj(det.getDisprice());
                                } else if ("2".equals(prcmode) || "5".equals(prcmode)) {
                                    itemscope.setPoplsj(det.getDisrate());
                                } else if ("3".equals(prcmode) || "6".equals(prcmode)) {
                                    itemscope.setPoplsj(det.getDisamt());
                                }
                            }
                            // 零售价打折分担
                            itemscope.setPoplsjzkfd(det.getPopzkfd());
                            // 会员价打折分担
                            if ("6002208".equalsIgnoreCase(eventhead.getBillmoduleid())) {
                                itemscope.setPophyjzkfd(-1.0D);
                            } else {
                                itemscope.setPophyjzkfd(det.getPophqfd());
                            }

                            // 零售价分担方式
                            itemscope.setPoplsjfdff(det.getPoprestoretype());

                            // This branch is left empty on purpose, so that these rows keep
                            // whatever memo they already have.
                            if (!StringUtils.isEmpty(eventdet.getCombcode())
                                    || itemscope.getPolicy_type().equals("97131")
                                    || eventhead.getBillmoduleid().equals("6002204")
                                    || eventhead.getBillmoduleid().equals("6002202")) {
                                // 组合行及上述类型不写扩展字段
                            } else {
                                // For 6002203, sharing mode 1 under adjustment mode 2 is written
                                // as sharing mode 3 with popzkfd 1.
                                if (eventhead.getBillmoduleid().equals("6002203")
                                        && "1".equals(det.getFdmode())
                                        && eventhead.getAdjmode() != null
                                        && "2".equals(eventhead.getAdjmode())) {
                                    // 分担模式转换为3
                                    itemscope.setPopmemo("fdmode:3,popzkfd:1,fdresult:" + eventhead.getFdresult()
                                            + ",modifytype:" + eventhead.getModifytype()
                                            + (!StringUtils.isEmpty(det.getSupzkfd())
                                                    ? ",supzkfd:" + det.getSupzkfd()
                                                    : ""));
                                } else {
                                    itemscope.setPopmemo("fdmode:" + det.getFdmode() + ",popzkfd:" + det.getPopzkfd()
                                            + ",fdresult:" + eventhead.getFdresult()
                                            + ",modifytype:" + eventhead.getModifytype()
                                            + (!StringUtils.isEmpty(det.getSupzkfd())
                                                    ? ",supzkfd:" + det.getSupzkfd()
                                                    : ""));
                                }
                            }
                            // 指定策略类型有券号时在popmemo中附加yhcode
                            if ((itemscope.getPolicy_type().equals("99103")
                                    || itemscope.getPolicy_type().equals("97124")
                                    || itemscope.getPolicy_type().equals("97146"))
                                    && !StringUtils.isEmpty(eventhead.getZkqno())) {
                                // yhcode is appended after a comma when a memo already exists, or
                                // starts the memo otherwise.
                                itemscope.setPopmemo((StringUtils.isEmpty(itemscope.getPopmemo()) ? ""
                                        : (itemscope.getPopmemo().concat(","))).concat("yhcode:")
                                        .concat(eventhead.getZkqno()));
                            }
                            if (!StringUtils.isEmpty(det.getPophqfd())) {
                                itemscope.setPoppfjzkfd(det.getPopmktfd());
                            }
                            // 明细取消
                            if ("Y".equalsIgnoreCase(eventdet.getCancelflag())) {
                                itemscope.setNsta(Long.valueOf(2022L));
                            }
                            // 日期取消
                            if ("Y".equalsIgnoreCase(tm.getCancelflag())) {
                                itemscope.setNsta(Long.valueOf(2022L));
                            }
                            // 规则条件取消
                            if ("Y".equalsIgnoreCase(eventrule.getCancelflag())) {
                                itemscope.setNsta(Long.valueOf(2022L));
                            }
                            // 支付方式取消
                            if (eventpay != null && "Y".equalsIgnoreCase(eventpay.getCancelflag())) {
                                itemscope.setNsta(Long.valueOf(2022L));
                            }
                            // 可重复策略增加支付方式
                            if (eventpay != null) {
                                itemscope.setCstr3(eventpay.getPaycode());
                            }
                            // 记录tcrd
                            itemscope.setTcrd(eventdet.getPh_key());
                            // 商品池单独处理
                            if (StringUtils.isEmpty(itemscope.getTag_code3())) {
                                itemscope.setNsta(Long.valueOf(2020L));
                                if (insrt) {
                                    storage.insert(itemscope);
                                }
                                itemArr.add(this.beanToJson(itemscope));
                            } else {
                                String[] Popjx = itemscope.getTag_code3().split(",");
                                if (Popjx.length < 1) {
                                    itemscope.setNsta(Long.valueOf(2020L));
                                    if (insrt) {
                                        storage.insert(itemscope);
                                    }
                                    itemArr.add(this.beanToJson(itemscope));
                                } else {
                                    for (int j = 0; j < Popjx.length; j++) {
                                        itemscope.setTag_code3(Popjx[j]);
                                        itemscope.setCstr2(this.createDimenKey(codemode, itemscope));
                                        if (j > 0) {
                                            itemscope.setSeqno(UniqueID.getUniqueID());
                                        }
                                        itemscope.setNsta(Long.valueOf(2020L));
                                        if (insrt) {
                                            storage.insert(itemscope);
                                        }
                                        itemArr.add(this.beanToJson(itemscope));
                                    }
                                }
                            }
                            // 单品处理限量
                            if (det.getCustdaylimit() > 0.0D || det.getCusttotlimit() > 0.0D
                                    || det.getTopicdaylimit() > 0.0D || det.getTopictotlimit() > 0.0D) {
                                String limitmode = "POLY";
                                String limitkey = null;

                                if (!StringUtils.isEmpty(eventhead.getZkqno())) {
                                    limitkey = "%";
                                } else if (!StringUtils.isEmpty(eventdet.getCombcode())) {
                                    limitkey = "%";
                                } else {
                                    limitmode = "ITEM";
                                    limitkey = String.valueOf(itemscope.getSeqno());
                                }

                                if (lastlimitkey != null
                                        && (lastlimitkey == null || lastlimitkey.equalsIgnoreCase(limitkey))) {
                                    // Skips only the limit for this row and moves on to the next
                                    // combination index.
                                    continue;
                                }
                                lastlimitkey = limitkey;

                                EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
                                policylimit.setEnt_id(eventhead.getEnt_id());
                                // Stored as seconds since the epoch.
                                policylimit.setTcrd(new java.util.Date().getTime() / 1000L);
                                policylimit.setSeqno(UniqueID.getUniqueID());
                                policylimit.setEvt_id(eid);
                                policylimit.setPolicy_id(pid);
                                policylimit.setLadder_id(0L);
                                policylimit.setCorp_id(eventhead.getCorpid());
                                policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L
                                        : Long.parseLong(eventhead.getTpid()));
                                policylimit.setBillid(eventhead.getBillno());
                                policylimit.setLimit_mode(limitmode);
                                policylimit.setCop_type(limitkey);
                                if (det.getCustdaylimit() > 0.0D) {
                                    policylimit.setCons_day_popcs(0);
                                    policylimit.setCons_day_popsl(det.getCustdaylimit());
                                    policylimit.setCons_day_popje(0.0D);
                                }
                                if (det.getCusttotlimit() > 0.0D) {
                                    policylimit.setCons_popcs(0);
                                    policylimit.setCons_popsl(det.getCusttotlimit());
                                    policylimit.setCons_popje(0.0D);
                                }
                                if (det.getTopicdaylimit() > 0.0D) {
                                    policylimit.setDay_popcs(0);
                                    policylimit.setDay_popsl(det.getTopicdaylimit());
                                    policylimit.setDay_popje(0.0D);
                                }
                                if (det.getTopictotlimit() > 0.0D) {
                                    policylimit.setTot_popcs(0);
                                    policylimit.setTot_popsl(det.getTopictotlimit());
                                    policylimit.setTot_popje(0.0D);
                                }
                                policylimit.setNsta(Long.valueOf(2020L));
                                if (insrt) {
                                    storage.insert(policylimit);
                                }
                                limitArr.add(this.beanToJson(policylimit));
                            }
                        }
                    }
                }
            }
        }
        // Items are replaced on each call. Limits are appended only when a "limits" entry already
        // exists in modelJson.
        if (itemArr.size() > 0) {
            modelJson.put("items", itemArr);
        }
        if (modelJson.containsKey("limits")) {
            JSONArray limits = modelJson.getJSONArray("limits");
            limits.addAll(limitArr);

            modelJson.remove("limits");
            modelJson.put("limits", limits);
        }
    }
}
