package com.calnotor.omp.event.calc;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputExceptPayBean;
import com.calnotor.omp.event.entity.calc.EventCalcResult;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.springframework.util.StringUtils;

public class CommonCalc extends BaseService implements PromotionObjectIntf {

    protected EventCalcRule rule;

    protected OrderMainBean order;

    protected CalcOutputBean calc_out;

    CalcConfig calcConfig;

    // 多品条件的维度分组: 维度-分组值 -> 原始值
    Map<String, String> dimengroup;

    protected boolean isPopZsz(EventCalcRule rule) {
        // When vipzk_corpid_etype is configured, the poszsz codes "1" to "5" also count. An empty
        // poszsz, "Y" or "P" always count.
        if (calcConfig.getVipzk_corpid_etype() != null && calcConfig.getVipzk_corpid_etype().size() > 0) {
            if ("1".equals(rule.getItem().getPoszsz()) || "2".equals(rule.getItem().getPoszsz()) || "3".equals(rule.getItem().getPoszsz())
                    || "4".equals(rule.getItem().getPoszsz()) || "5".equals(rule.getItem().getPoszsz())) {
                return true;
            }
        }
        if (StringUtils.isEmpty(rule.getItem().getPoszsz()) || "Y".equalsIgnoreCase(rule.getItem().getPoszsz())
                || "P".equalsIgnoreCase(rule.getItem().getPoszsz())) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否换购的情况:
     * 条件模式为2, 梯度 prcmode=3, 且梯度 popje 大于 condje
     * 
     * @param ladrule
     * @return
     */
    protected boolean isBuyExchange(EvtPolicyLadderBean ladrule) {

        // Exchange purchase only applies in condition mode "2" with ladder prcmode "3", and only
        // when popje exceeds condje.
        if ("2".equals(rule.getPolicy().getCondmode()) && "3".equals(ladrule.getPrcmode())) {
            // 换购梯度: popje 大于 condje
            if (ladrule.getPopje() > ladrule.getCondje()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The base version returns -1 and leaves the condition unchanged. Subclasses override it.
     */
    protected double changeLadderCondition(double yfje) {

        return -1;
    }

    protected double deductionLadderCondition(double decje) {

        return -1;
    }

    /**
     * 检测满足的支付非当前支付的规则限定执行规则
     */
    
    protected List<CalcOutputExceptPayBean> doPayExcp(EventCalcRule specrule) {

        List<CalcOutputExceptPayBean> excpays = new ArrayList<CalcOutputExceptPayBean>();

        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

        HashMapCase<String, Object> map = new HashMapCase<String, Object>();
        // specrule == null scans every rule on every line. A non-null specrule replaces the first
        // rule found and returns after the first line that has rules, so it is checked once.
        for (OrderSellDetailBean sell : order.getSell_details()) {
            if (sell.getPop_rules() == null) {

                continue;
            }
            List<EventCalcRule> rules = sell.getPop_rules();
            for (EventCalcRule r : rules) {

                // 符合自动计算促销时,检测规则是否带有支付方式限定规则
                if ((specrule == null && // 自动检测，在完成促销计算以后检测
                        !StringUtils.isEmpty(r.getPolicy().getPayexcpispop()) &&
                        !"0".equals(r.getPolicy().getPayexcpispop()) &&
                        !PromotionImpl.isGainEvent(r.getPolicy().getPgroup()) && // 换购活动不做自动检测
                        !PromotionImpl.isUseRule(r.getPolicy().getPgroup())) || // 引用规则不做自动检测
                        specrule != null // 手动检测
                ) {

                    if (specrule != null) {
                        r = specrule;
                    }

                    map.clear();
                    map.put("order_no", order.getBillno());
                    map.put("ent_id", order.getEnt_id());
                    map.put("corp_id", !StringUtils.isEmpty(order.getMana_unit()) ? order.getMana_unit() : rule.getItem().getCorp_id());
                    map.put("saledate", datefmt.format(order.getSale_date()));
                    map.put("evt_id", r.getEvent().getEid());
                    map.put("policy_id", r.getPolicy().getPid());
                    map.put("policy_group", StringUtils.isEmpty(r.getPolicy().getCstr2()) ? r.getPolicy().getPgroup() : r.getPolicy().getCstr2());
                    map.put("channel", order.getChannel() == null ? "" : order.getChannel());
                    map.put("market", order.getMarket());
                    List<Map<String,Object>>  nopays  =  EventRuleUtils.getRuleUtils().getNopaysList(map);

                    if (nopays != null && nopays.size() > 0) {

                        String lastpay = null;
                        for (Map<String,Object> nopay : nopays) {

                            if (StringUtils.isEmpty(nopay.get("pay_code"))) {
                                continue;
                            }

                            // Only consecutive rows with the same pay_code and cop_type are
                            // skipped, so the duplicates are assumed to arrive adjacent.
                            // Non-adjacent duplicates are still caught by the later existence
                            // check.
                            String paykey = nopay.get("pay_code") + "-" + nopay.get("cop_type"); //记录上一次paycode和coptype。
                            if (lastpay != null && lastpay.equals(paykey)) {
                                continue;
                            }
                            lastpay = paykey;
                            
                            // joinmode "N" rows are not reported as restricted payments.
                            if (nopay.containsKey("joinmode") && "N".equalsIgnoreCase((String)nopay.get("joinmode"))){
                                continue;
                            }

                            CalcOutputExceptPayBean except = new CalcOutputExceptPayBean();
                            except.setMode("0");
                            except.setDescribe(MessageSourceHelper.formatMessage("[{0}]活动有受限支付方式,请先行支付", new Object[]{getPromotionDescribe(r)}));
                            except.setPaytype((String)nopay.get("pay_type"));
                            except.setPaycode((String)nopay.get("pay_code"));
                            except.setPayname((String)nopay.get("pay_name"));
                            except.setCoptype((String)nopay.get("cop_type"));
                            except.setEvent_id(r.getEvent().getEid());
                            except.setPolicy_id(r.getPolicy().getPid());

                            // Two entries count as the same when paytype, paycode and coptype are
                            // all equal, with empty treated as equal to empty.
                            boolean exist = false;
                            for (CalcOutputExceptPayBean exp : excpays) {
                                if (((!StringUtils.isEmpty(exp.getPaytype()) && exp.getPaytype().equals(except.getPaytype())))
                                        || StringUtils.isEmpty(exp.getPaytype()) && StringUtils.isEmpty(except.getPaytype())) {
                                    if ((!StringUtils.isEmpty(exp.getPaycode()) && exp.getPaycode().equals(except.getPaycode()))
                                            || StringUtils.isEmpty(exp.getPaycode()) && StringUtils.isEmpty(except.getPaycode())) {
                                        if ((!StringUtils.isEmpty(exp.getCoptype()) && exp.getCoptype().equals(except.getCoptype()))
                                                || StringUtils.isEmpty(exp.getCoptype()) && StringUtils.isEmpty(except.getCoptype())) {
                                            exist = true;

                                            break;
                                        }
                                    }
                                }
                            }
                            if (!exist) {

                                excpays.add(except);
                            }

                        }
                    }
                }
                if (specrule != null) {
                    break;
                }
            }

            if (specrule != null) {
                return excpays;
            }
        }

        return excpays;
    }

    /**
     * 检测当前支付方式执行计算规则的限定时，检测结果返回：
     * - 符合促销促销参数(正在计算的规则rule)，且该规则的支付方式限定规则没有符合的正在执行支付方式，返回限定的支付方式
     */
    
    protected List<CalcOutputExceptPayBean> checkPayScope(EventCalcResult result) {

        // Results are accumulated into calc_out's shared list, so repeated calls merge instead of
        // replacing.
        List<CalcOutputExceptPayBean> excpays = this.calc_out.getExcept_pays();
        if (excpays == null) {
            excpays = new ArrayList<CalcOutputExceptPayBean>();
            this.calc_out.setExcept_pays(excpays);
        }
        
        

        HashMapCase<String, Object> map = new HashMapCase<String, Object>();
        map.put("ent_id", order.getEnt_id());
        map.put("corp_id", rule.getItem().getCorp_id());
        map.put("evt_id", rule.getEvent().getEid());

        List<Map<String,Object>> scopepays = EventRuleUtils.getRuleUtils().getScopePaysList(map);

        if (scopepays != null && scopepays.size() > 0) {
            for (Map<String,Object> scopepay : scopepays) {

                CalcOutputExceptPayBean except = new CalcOutputExceptPayBean();
                except.setMode("1");
                // A null result means there is no discount to report yet, so only the plain
                // promotion description is shown.
                if (result != null) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("[");
                    sb.append(getPromotionDescribe(rule));
                    sb.append("]活动的商品使用本支付方式");
                    if (!StringUtils.isEmpty(scopepay.get("crd_begin")) && !StringUtils.isEmpty(scopepay.get("crd_end")) && scopepay.containsKey("crd_length") && Integer.parseInt(scopepay.get("crd_length").toString())>0) {
                        sb.append("(卡号段:"+scopepay.get("crd_begin")+" - "+scopepay.get("crd_end")+")");
                    }
                    sb.append(",可减: " + result.getPopje() + " 元");
                    except.setDescribe(sb.toString());

                    // 有梯度规则时取第一个梯度的方式和金额
                    if (result.getGiftLadderCount() > 0) {
                        except.setPopmode(result.getGiftLadderRule(0).getPrcmode());
                        except.setPopzkl(result.getGiftLadderRule(0).getPopje());
                    }
                } else {
                    except.setDescribe(getPromotionDescribe(rule));
                }
                except.setPaytype((String)scopepay.get("pay_type"));
                except.setPaycode((String)scopepay.get("pay_code"));
                except.setPayname((String)scopepay.get("pay_name"));
                except.setCoptype((String)scopepay.get("cop_type"));
                except.setEvent_id(rule.getEvent().getEid());
                except.setPolicy_id(rule.getPolicy().getPid());
                // crd_location and crd_length must be present and numeric, otherwise this throws.
                except.setCrd_location(Long.parseLong(scopepay.get("crd_location").toString()));
                except.setCrd_length(Long.parseLong(scopepay.get("crd_length").toString()));
                except.setCrd_begin((String)scopepay.get("crd_begin"));
                except.setCrd_end((String)scopepay.get("crd_end"));
                if (result != null) {
                    except.setPopje(result.getPopje());
                }
                except.setMemo(scopepay.containsKey("memo")?(String)scopepay.get("memo"):"");

                boolean exist = false;
                for (CalcOutputExceptPayBean exp : excpays) {
                    if (((!StringUtils.isEmpty(exp.getPaytype()) && exp.getPaytype().equals(except.getPaytype())))
                            || StringUtils.isEmpty(exp.getPaytype()) && StringUtils.isEmpty(except.getPaytype())) {
                        if ((!StringUtils.isEmpty(exp.getPaycode()) && exp.getPaycode().equals(except.getPaycode()))
                                || StringUtils.isEmpty(exp.getPaycode()) && StringUtils.isEmpty(except.getPaycode())) {
                            if ((!StringUtils.isEmpty(exp.getCoptype()) && exp.getCoptype().equals(except.getCoptype()))
                                    || StringUtils.isEmpty(exp.getCoptype()) && StringUtils.isEmpty(except.getCoptype())) {
                                // Unlike doPayExcp, entries for different events are kept apart
                                // here. Event ids are compared with == as primitives.
                                if (exp.getEvent_id() == except.getEvent_id()) {
                                    exist = true;

                                    break;
                                }
                            }
                        }
                    }
                }
                if (!exist) {

                    excpays.add(except);
                }
            }
        }

        return excpays;
    }

    protected boolean matchSumFlag(OrderSellDetailBean item, OrderSellDetailBean sg, EventCalcRule sgrule) {

        String[] dimension = { "barcode", "poptag", "klm", "unitcode", "market", "category", "brand", "gz", "counter", "itemcode" };

        String sumflag = rule.getPolicy().getSumflag();

        if (StringUtils.isEmpty(sumflag) || "0".equals(sumflag)) {
            // 不参考
            return true;
        }

        // Any '2' in the sumflag means no dimension is checked.
        if (sumflag.indexOf("2") >= 0) {
            return true;
        }
        
        // A sumflag of exactly "1" means the item's codemode decides which dimensions are
        // compared, using the contract/supplier dimension list instead of unitcode/market.
        if("1".equals(sumflag)){
        	dimension = new String[] { "barcode", "poptag", "klm", "contract", "supplier", "category", "brand", "gz", "counter", "itemcode" };
        	sumflag = rule.getItem().getCodemode();
        }

        // Only the rightmost dimension.length characters of the flag are used. A shorter flag
        // lines up with the right end of the dimension array. For example, the flag "101" checks
        // the last three dimensions: gz, counter and itemcode.
        if (sumflag.length() > dimension.length) {
            sumflag = sumflag.substring(sumflag.length() - dimension.length);
        }
        int pos = dimension.length - sumflag.length();
        boolean ok = true;
        for (int i = 0; i < sumflag.length(); i++) {
            char flag = sumflag.charAt(i);
            if (flag == '0') {
                // 不参考
                continue;
            }

            String key = dimension[pos + i];
            try {
                Field fld = AbstractEntityBean.fetchDeclaredField(OrderSellDetailBean.class, key);
                // 多品条件 nnum2 > 1,就放人多品条件对比组
                if (PrecisionUtils.doubleCompare(sgrule.getPolicy().getNnum2(), 1.0d, 0) > 0) {
                    if (fld != null) {
                        String key_item = String.valueOf(fld.get(item));
                        String key_sg = String.valueOf(fld.get(sg));

                        if (this.getCalcConfig().getDimen_sumflag() != null && this.getCalcConfig().getDimen_sumflag().containsKey(key)) {
                            String val = (String) this.getCalcConfig().getDimen_sumflag().get(key);
                            // A config value "a-b" compares the 1-based substring a..b of each
                            // value. For example, "1-4" on "123456" gives "1234". A value that is
                            // too short throws, and that rejects the match through the catch.
                            if (val.indexOf("-") > 0) {// 截取位置
                                String[] ss = val.split("-");
                                key_item = key_item.substring(Integer.parseInt(ss[0]) - 1, Integer.parseInt(ss[1]));
                                key_sg = key_sg.substring(Integer.parseInt(ss[0]) - 1, Integer.parseInt(ss[1]));
                            } else {// 阶层关系
                                // Any other config value is a 1-based index into the
                                // comma-separated hierarchy string from getTagRely. If the string
                                // is empty or too short, the raw value is kept.
                                int idx = Integer.parseInt(val);

                                String levkey = sgrule.getPolicy().getEnt_id() + "." + sgrule.getPolicy().getCorp_id() + "." + key + ".%." + key_item;
                                String levstr = EventRuleUtils.getRuleUtils().getTagRely(sgrule.getPolicy().getEnt_id(), levkey);
                                if (!StringUtils.isEmpty(levstr)) {
                                    String[] ss = levstr.split(",");

                                    if (ss.length >= idx) {
                                        key_item = ss[idx - 1].trim();
                                    }
                                }
                                levkey = sgrule.getPolicy().getEnt_id() + "." + sgrule.getPolicy().getCorp_id() + "." + key + ".%." + key_sg;
                                levstr = EventRuleUtils.getRuleUtils().getTagRely(sgrule.getPolicy().getEnt_id(), levkey);
                                if (!StringUtils.isEmpty(levstr)) {
                                    String[] ss = levstr.split(",");
                                    if (ss.length >= idx) {
                                        key_sg = ss[idx - 1].trim();
                                    }
                                }
                            }
                        }

                        // Both entries map the grouped key to the original value, so later logic
                        // can translate a group back to the raw value.
                        dimengroup.put(key + "-" + key_item, String.valueOf(fld.get(item)));
                        dimengroup.put(key + "-" + key_sg, String.valueOf(fld.get(sg)));
                    }
                }
                // 单品条件,单条延续的规则必须相等
                else if (fld == null || !fld.get(item).equals(fld.get(sg))) {
                    // Category and gz differences are tolerated when the rule item names a
                    // concrete code (not empty and not "%") and both rules come from the same item
                    // seqno.
                    if (sgrule != null && "category".equalsIgnoreCase(key) && !StringUtils.isEmpty(rule.getItem().getCate_code())
                            && !"%".equalsIgnoreCase(rule.getItem().getCate_code()) &&
                            rule.getItem().getSeqno() == sgrule.getItem().getSeqno()) {
                        // pass
                    } else if (sgrule != null && "gz".equalsIgnoreCase(key) && !StringUtils.isEmpty(rule.getItem().getGz_code())
                            && !"%".equalsIgnoreCase(rule.getItem().getGz_code()) && rule.getItem().getSeqno() == sgrule.getItem().getSeqno()) {
                        // pass
                    } else {

                        ok = false;
                        return ok;
                    }
                }
            } catch (Exception ex) {
                ok = false;
                return ok;
            }
        }

        return ok;
    }

    /**
     * 判断是否强制重新计算条件头规则
     * 
     * @return
     */
    protected boolean isAlwaysLimitPolicyPop() {

        // Looks at the second character of cstr3: 'Y' forces the policy-level limit to be
        // recalculated.
        if (!StringUtils.isEmpty(rule.getPolicy().getCstr3()) && rule.getPolicy().getCstr3().length() >= 2 && rule.getPolicy().getCstr3().charAt(1) == 'Y') {
            return true;
        }

        return false;
    }

    /**
     * 常用接口
     * 
     * @param sell
     * @param zke
     * @param zkfd
     * @return
     */
    protected OrderSellPopBean addSellPopDetail(OrderSellDetailBean sell, double zke, double zkfd) {
        return addSellPopDetail(true, sell, zke, zkfd, null);
    }

    /**
     * 明细内促销直接记录
     * 
     * @param sell
     * @param zke
     * @param zkfd
     * @return
     */
    protected OrderSellPopBean addSellPopDetail(boolean ok, OrderSellDetailBean sell, double zke, double zkfd, String msg) {

        OrderSellPopBean pop = addSellPopDetail(rule, ok, order, sell, zke, zkfd, msg);

        if (pop != null) {
            // Subclasses may post-process or replace the record through doSellPopDetail, and a
            // null from it is returned as is.
            pop = doSellPopDetail(pop);
        }

        return pop;
    }

    protected OrderSellPopBean doSellPopDetail(OrderSellPopBean pop) {

        return pop;
    }

    /**
     * 取得促销的级别。
     * 
     * @param rule
     * @return
     */
    protected static int getEventLevel(EventCalcRule rule) {
        // 如果前段传入修改的类型
        if (!StringUtils.isEmpty(rule.getEvent().getIspoint())) {

            // 修改类型必须是数字
            if (!Pattern.compile("[0-9]*").matcher(rule.getEvent().getIspoint()).matches()) {
                return rule.getEvent().getElevel();
            }

            return Integer.parseInt(rule.getEvent().getIspoint());
        }

        return rule.getEvent().getElevel();
    }

    /**
     * 获取商品有效pop规则明细（公开）
     */

    /**
     * @param rule
     *            相应的优惠规则, 一般采用 rule.getPopseq()来精确定位, 非价格商品规则也可以直接用 rule.getRuleid()
     * @param sell
     * @return
     */
    public static OrderSellPopBean getSellPopDetail(EventCalcRule rule, OrderSellDetailBean sell) {

        List<OrderSellPopBean> pops = sell.getPop_details();
        if (pops == null) {
            return null;
        }

        int level = getEventLevel(rule);

        // Matching is tried in order for each pop line: by seqno when both seqnos are non-zero,
        // then by event id plus policy id, then by event scd, type, level and policy id. The first
        // pop line to pass any of these is returned.
        for (OrderSellPopBean poprule : pops) {

            // 长序号匹配时直接返回
            if (poprule.getPop_seqno() != 0 && rule.getPopseq() != 0) {
                if (poprule.getPop_seqno() == rule.getPopseq()) {
                    return poprule;
                }
            }

            if (poprule.getPop_event_id() == rule.getEvent().getEid()) {
                if (poprule.getPop_policy_id() == rule.getPolicy().getPid()) {
                    return poprule;
                }
            }

            if (rule.getEvent().getEvt_scd() == poprule.getPop_event_scd() && rule.getEvent().getEtype().equals(poprule.getPop_event_type())) {
                if (level == poprule.getPop_event_level()) {
                    if ((rule.getPolicy().getPid() == poprule.getPop_policy_id())) {
                        return poprule;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 构造购码生成活动memo
     * 
     * @param sell
     *            商品明细
     * @param rule
     *            促销规则
     * @param market
     *            市场
     * @param popmemo
     *            参数串
     * @return
     */
    public static String convertDetailPopMemo(OrderSellDetailBean sell, EventCalcRule rule,String market, String popmemo) {

        JSONObject jsonmemo = new JSONObject();
        jsonmemo.put("sta_date", rule.getItem().getSta_date());
        jsonmemo.put("end_date", rule.getItem().getEnd_date());
        jsonmemo.put("sta_time", rule.getItem().getSta_time());
        jsonmemo.put("end_time", rule.getItem().getEnd_time());

        // 去头尾符号"{"  和"}"
        String memo = jsonmemo.toString().substring(1, jsonmemo.toString().length() - 1).replace("\"", "");
        
        String  zkfd = null;
        if(sell!= null){
            CalcConfig cfg =  (CalcConfig) SpringBeanFactory.getBean("CalcConfig", CalcConfig.class);
            if(cfg != null && !StringUtils.isEmpty(cfg.getItemflag_supetype())){
                // flag_assist takes precedence over flag. If both are empty, flag may be null, and
                // flag.equals would then throw.
                String flag = StringUtils.isEmpty(sell.getFlag_assist())?sell.getFlag():sell.getFlag_assist();
                Map<String,String> supetype = EventRuleUtils.getConfigMap(cfg.getItemflag_supetype());
                for(String key : supetype.keySet()){
                    if(flag.equals(key)){
                        // The configured value is '|'-separated. Element 0 is the share to use,
                        // and elements 1..n are event types or "%" for any. The event type is
                        // compared only up to its first '_', so "A_B" matches "A".
                        String[] sup = supetype.get(key).split("\\|");
                        String etype = rule.getEvent().getEtype();
                        if(etype.indexOf("_") > 0){
                            etype = etype.split("_")[0];
                        }
                        for(int i =1;i< sup.length;i++){
                            if("%".equals(sup[i]) || etype.equalsIgnoreCase(sup[i])){
                                zkfd = sup[0];
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }

        if (!StringUtils.isEmpty(popmemo)) {

            // popmemo is '&'-separated. An entry "market=params" applies to one market, "0=params"
            // is the fallback, and an entry without '=' is taken as it stands. A later "0=" entry
            // overwrites an earlier default, but a matching market ends the loop, so it wins over
            // any default after it.
            String[] s = popmemo.split("&");
            popmemo = null;
            for (int i = 0; i < s.length; i++) {
                String[] ss = s[i].split("=");
                // 如果长度大于1,需要获取市场
                if (ss.length > 1) {
                    // 以默认值开始匹配，避免多个市场被匹配到
                    if (ss[0].trim().equals("0")) {
                        popmemo = ss[1];
                    }
                    // 匹配到市场,以匹配到为准
                    else if (ss[0].trim().equals(market)) {
                        popmemo = ss[1];
                        break;
                    }
                } else {
                    popmemo = s[i];
                }
            }

            if (!StringUtils.isEmpty(popmemo)) {
                // Turns "k1:v1,k2:v2" into {"k1":"v1","k2":"v2"} so it can be parsed as JSON.
                // Every value becomes a string, and a key or value containing ':' or ',' will
                // break the parse.
                popmemo = popmemo.replaceAll(":", "\":\"");
                popmemo = "{\"" + popmemo.replaceAll(",", "\",\"") + "\"}";

                JSONObject json = JSONObject.parseObject(popmemo);
                if (json.containsKey("fdm")) {
                    json.put("fdmode", json.get("fdm"));
                }
                if (json.containsKey("fdr")) {
                    json.put("fdresult", json.get("fdr"));
                }
                if(json.containsKey("zkfd")){
                    json.put("popzkfd", json.get("zkfd"));
                }
                // A non-empty zkfd from the item-flag configuration replaces any "zkfd" share that
                // came in popmemo.
                if(!StringUtils.isEmpty(zkfd)){
                    json.put("popzkfd", zkfd); //商品子表等级分担
                }

                if (json.containsKey("mod")) {
                    json.put("modifytype", json.get("mod"));
                }

                if (json.containsKey("sup")) {
                    json.put("supzkfd", json.get("sup"));// 创建商品的分单比例
                }

                // The short keys are removed after being copied to their long names, so only the
                // long names reach the memo string.
                json.remove("fdm");
                json.remove("fdr");
                json.remove("zkfd");
                json.remove("mod");
                json.remove("sup");

                // 去头尾符号"{"  和"}"
                popmemo = json.toString().substring(1, json.toString().length() - 1).replace("\"", "");

            }
        }

        return StringUtils.isEmpty(popmemo) ? memo : popmemo + "," + memo;
    }

}
