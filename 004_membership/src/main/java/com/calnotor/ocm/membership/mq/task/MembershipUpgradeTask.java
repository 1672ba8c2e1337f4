/*
 * Processes sale-order messages to accumulate each consumer's spending under every membership they
 * hold, and raises the membership grade when a rule's thresholds are met. consume walks each order
 * that has a consumer id, loads that consumer's memberships and hands each pair to
 * startProcessing. startProcessing skips unsynced memberships with an error row, loads the
 * membership definition and, when its upgrade flag is Y, may narrow the order to in-range lines
 * through rangeMatch and ruleMatching. globalComputing reads the latest accumulation record,
 * advances frequency and running amount line by line, lets getGrade apply any upgrade, and inserts
 * one record per line. manualRecalculate runs the same path for an order fetched by request.
 */
package com.calnotor.ocm.membership.mq.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.component.MembershipCidDetServiceImpl;
import com.calnotor.ocm.membership.component.MembershipServiceImpl;
import com.calnotor.ocm.membership.entity.MembershipBaseBean;
import com.calnotor.ocm.membership.entity.MembershipBaseRange;
import com.calnotor.ocm.membership.entity.MembershipCidDetBean;
import com.calnotor.ocm.membership.entity.MembershipUpgradeErrorLog;
import com.calnotor.ocm.membership.entity.MembershipUpgradeRecording;
import com.calnotor.ocm.membership.service.MSBuyService;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/***
 * @function 销售发生时验证会员信息,验证是否需进行升级计算,满足升级要求,进行会籍升级
 *
 */
public class MembershipUpgradeTask extends BasicComponent implements IConsumerHandle {
    @Autowired
    private MSBuyService msBuyService;
    @Autowired
    private MembershipServiceImpl membershipService;
    @Autowired
    private MembershipCidDetServiceImpl msCidService;



    /**
     * Lets a caller push a message given as JSON straight through consume without a queue;
     * nodeconfig is passed as null, and consume does not read it.
     */
    public ServiceResponse debug(ServiceSession session, JSONObject jsonparam) throws Exception {
            Message msg = JSONObject.toJavaObject(jsonparam,Message.class);
            consume(null,msg);
        return ServiceResponse.buildSuccess("");
    }

    /**
     * Exceptions are printed and rethrown, so the rollbackFor setting applies and the task
     * reports 0 to the queue only when processing completes.
     */
    @Transactional(propagation=Propagation.REQUIRED,rollbackFor={Exception.class})
    @Override
    public int consume(ConsumerNode nodeconfig, Message msg) throws Exception {
        // Each element of the saleorders array is mapped onto an OrderMainBean below.
        JSONObject msgData = JSONObject.parseObject(msg.getData());
        JSONArray saleorders = (JSONArray) msgData. get( "saleorders");
        FMybatisTemplate storage = null;
        //循环销售单
        storage = getStorageOperations(FMybatisTemplate. class);
        try {
        if ( saleorders.size( ) > 0){
            for (int i = 0; i < saleorders.size(); i++) {
                OrderMainBean ordermain = StorageUtils.parseBeanObject((JSONObject) saleorders.get(i), OrderMainBean.class);
                    // Orders without a consumer id are skipped, since held memberships are looked
                    // up by consumer.
                    if(!StringUtils.isEmpty(ordermain. getConsumers_id()))
                    {
                        //获取持有的会员信息
                        List<MembershipCidDetBean> haveMemberships = msCidService.getCidHaveMembership(ordermain.getEnt_id(), ordermain.getConsumers_id());
                        if( haveMemberships.size( )>0){
                            //会员升级逻辑
                            for (int k = 0; k < haveMemberships.size( ); k++) {
                                // Each held membership is handled on its own; errors raised inside
                                // startProcessing's try block are logged there and not rethrown,
                                // so the loop moves on to the next membership.
                                startProcessing(haveMemberships.get(k), ordermain);
                            }
                    }
                }
            }
        }
        } catch (Exception e) {
            e.printStackTrace( );
            throw e;
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        return 0;
    }

    /**
     * Needs sell_details already set on the order, because rangeMatch and globalComputing both
     * iterate it.
     */
    private void startProcessing(MembershipCidDetBean msCiddet, OrderMainBean ordermain) throws Exception {
        //获取当前日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String formate = sdf. format(new Date());
        //判断同步标记
        if ( !msCiddet. getSendStatus( ).equals("1")) {
            String msg = "会籍信息表未同步，不执行";
            MembershipUpgradeErrorLog erlog = new MembershipUpgradeErrorLog();
            erlog.setPh_key( UniqueID.getUniqueID());
            erlog.setEnt_id(ordermain. getEnt_id( ));
            erlog.setPh_timestamp( new Date() );
            erlog.setBasecode( msCiddet.getBasecode() );
            erlog.setOrder_billno( ordermain.getBillno() );
            erlog.setError_msg( msg );
            insErrorlogs(erlog);
            return;
        }
        //验证会籍
        MembershipBaseBean membershipDetails = membershipService.getDatabyBasecode( JSON.parseObject(JSON.toJSONString(msCiddet)));

        try {
            // A membership with no definition is skipped and nothing is written for it.
            if( membershipDetails == null ){
                return;
            }
            //判断是否升级会籍 升级标识为Y 才执行
            if ( "Y".equals(membershipDetails. getUpgrade_flag())) {

                //不必遍历这个订单商品的所有条目 所以用isAll来标识
                boolean isALL= true;
                // 判断   如果不等于'2' 计算规则    等于指定规则
                if (  "2".equals(membershipDetails. getUpgrade_mode( ))){
                    String logs = "MembershipUpgrade：订单号："+ordermain.getBillno() + ",会员号:"+ordermain.getConsumers_id()+",会籍："+membershipDetails. getBasecode( )+"，开始指定规则会籍消费累计";
                    getLogger().info(logs);
                    //如果开启了指定规则升级,则根据适用范围匹配需要计算的商品
                    isALL = false;
                    // rangeMatch returns null when no line is in range, and globalComputing then
                    // returns without writing any record.
                    ordermain = rangeMatch(membershipDetails, ordermain);
                }else {
                    //全局规则升级
                    String logs = "MembershipUpgrade：订单号："+ordermain.getBillno() + ",会员号:"+ordermain.getConsumers_id()+",会籍："+membershipDetails. getBasecode( )+"开始会籍消费累计";
                    getLogger().info(logs);
                }
                //执行升级计算
                globalComputing(msCiddet,membershipDetails, ordermain, isALL);
            }
        }catch ( Exception e ){
            //不执行
            MembershipUpgradeErrorLog erlog = new MembershipUpgradeErrorLog();
            erlog.setPh_key( UniqueID.getUniqueID());
            erlog.setEnt_id(ordermain. getEnt_id( ));
            erlog.setPh_timestamp( new Date() );
            erlog.setBasecode( membershipDetails.getBasecode() );
            erlog.setOrder_billno( ordermain.getBillno() );
            erlog.setError_msg( "会籍升级错误信息："+e.getCause());
            insErrorlogs(erlog);
            getLogger( ).error( e.getMessage());
            e.printStackTrace( );
        }
    }

    /**
     *
     * @return  返回匹配的订单信息
     * @function 如果开启了指定规则升级,则根据适用范围匹配需要计算的商品
     *
     */
    private OrderMainBean rangeMatch( MembershipBaseBean membership, OrderMainBean ordermain) throws Exception{
        // satisfyGbList collects the order lines that fall in range; each is tagged with the row
        // number of the range it matched.
        List<OrderSellDetailBean> satisfyGbList = new ArrayList<OrderSellDetailBean>();
        String corp = null;
        //获取升级范围集合
         List<MembershipBaseRange> rangesList = membership.getMembershipbaserange();
         Map<String, String> jsonObj = new HashMap<>();
         //获取集合中的条目的公司
        if(rangesList.size()>0 && !rangesList.isEmpty()) {
            // Only the first range entry's corp_id serves as the company filter, and it applies to
            // every line.
            corp = rangesList.get(0) == null ? null : rangesList.get(0).getCorp_id();
        }
        //获取主数据中的适用门店
        List<String> mktidlist = new ArrayList<String>();
        // An empty store list means no store restriction in the check below.
        if( membership.getMembershipbasemktdetail().size()>0 ){
            for (int i = 0; i < membership.getMembershipbasemktdetail().size() ; i++) {
                mktidlist.add(membership.getMembershipbasemktdetail().get(i).getMktid());
            }
        }
        //遍历订单
        for (int i = 0; i < ordermain.getSell_details( ).size( ); i++) {

            OrderSellDetailBean selldete = ordermain.getSell_details( ).get(i);
            // A line qualifies when the company filter is empty or contains the line's mana_unit
            // as a substring, and the store list is empty or contains its market; only then are
            // the ranges tried, in list order.
            boolean isSatisfy = true;

            //判断是否符合适用公司,门店要求  只有都符合才执行范围计算
            if ((StringUtils.isEmpty(corp)||corp.contains(selldete.getMana_unit()) )
            && ( mktidlist.size()<=0 ||mktidlist.contains(selldete.getMarket())  )) {
                    //遍历范围集合进行规则匹配  rangesList
                    for (MembershipBaseRange range : rangesList) {
                        //规则验证
                        if (ruleMatching(range, selldete )) {
                            // The first matching range wins, and its rowno becomes the line's
                            // flag, which globalComputing later copies into range_id.
                            selldete.setFlag( range.getRowno().toString() ); //rowno 用于标识累计金额需要记录到第几条范围条目下
                            satisfyGbList.add(selldete);
                            // The order's own list is left intact; matched lines are collected
                            // into a separate list used below.
                            break;
                        }
                    }
            }
        }
        // A copy of the caller's order is returned holding only in-range lines, which are the
        // lines the accumulation then counts.
        if( !satisfyGbList.isEmpty() && satisfyGbList.size( )> 0){
            // A JSON round trip produces the copy; for example, an order of five lines with two
            // matches yields a copy holding those two.
            OrderMainBean matched = JSON.parseObject(JSON.toJSONString(ordermain), OrderMainBean.class);
            matched.setSell_details(satisfyGbList);
            return matched;
        }else {
            return null;
        }
    }

    /**
     * A non-empty gbid decides the match alone, by exact barcode equality. Otherwise the range's
     * category, brand and gz codes that are set are concatenated in that order and compared with
     * the line's matching fields joined the same way. For example, catcode "10" and ppcode "B7"
     * match a line with category "10" and brand "B7", because both sides give "10B7".
     */
    private boolean ruleMatching( MembershipBaseRange range, OrderSellDetailBean selldete ) throws Exception{
        String r ="";  //会籍明细档条目字符串
        String g ="";  //销售单条目字符串

        //如果不为空就执行条件匹配
        if(! StringUtils.isEmpty(range.getGbid())){
            return range.getGbid().equals(nullToEmpty(selldete.getBarcode()));
        }
        if(! StringUtils.isEmpty(range.getCatcode())){
            r = r.concat(range.getCatcode());
            g = g.concat(nullToEmpty(selldete.getCategory()));
        }
        if(! StringUtils.isEmpty(range.getPpcode())){
            r = r.concat(range.getPpcode());
            g = g.concat(nullToEmpty(selldete.getBrand()));
        }
        if(! StringUtils.isEmpty(range.getMfid())){
            r = r.concat(range.getMfid());
            g = g.concat(nullToEmpty(selldete.getGz()));
        }
        // If none of catcode, ppcode or mfid is set, g stays empty and the range never matches.
        if( !StringUtils.isEmpty(g)&&r.equals(g)){
            return true;
        }
        return false;
    }

    /**
     * Turns null as well as "" into "", so the concat calls above never receive null.
     */
    private String nullToEmpty(String value){
        if(StringUtils.isEmpty(value)){
            value= "";
        }
        return  value;
    }
    /**
     * @function 升级模式为按照会籍累计,直接计算累计,判断是否满足升级
     */

    private void  globalComputing(  MembershipCidDetBean msCiddet, MembershipBaseBean membership, OrderMainBean ordermain, boolean isAll ) throws Exception
    {
        // A null order means rangeMatch found nothing in range, so no record is written.
        if ( ordermain == null ) {
            return;
        }
        ArrayList<MembershipUpgradeRecording> upgradeLogs = new ArrayList<MembershipUpgradeRecording>();
        String baseCode = membership.getBasecode( );  // 会籍号
        //查询当前累计值
        MembershipUpgradeRecording logbean = queryAccumulatedAmount(ordermain, msCiddet);
        ServiceSession sessionnew = new ServiceSession();
        sessionnew.setEnt_id( ordermain.getEnt_id()  );
        //查询升级规则
        List<Map<String,Object>> rules = msBuyService.getMembershipTypeGradeByCode(sessionnew,baseCode,"");

        String invoiceType = ordermain.getInvoice_type();
        //根据单据类型确定是累加还是减少
        if ("1".equals(invoiceType)){
            logbean.setCurrent_frequency(logbean.getCurrent_frequency( )+1);
        }else {
            logbean.setCurrent_frequency(logbean.getCurrent_frequency( )-1);
        }
        //遍历销售单条目
        for (int i = 0; i < ordermain.getSell_details( ).size(); i++) {
            //1、得到订单中需要计算的商品
            OrderSellDetailBean sellitem = ordermain.getSell_details( ).get(i);
            //2、生成累计记录表对象,缓存一个订单中不同条目的累计值 升级需要判断新增和退单
            MembershipUpgradeRecording upgradeLog = new MembershipUpgradeRecording();

            //将累计和当前等级记录
            upgradeLog.setMembership_level(logbean.getMembership_level( ));

            upgradeLog.setPh_key( UniqueID.getUniqueID( ));
            upgradeLog.setPh_timestamp( new Date() );
            upgradeLog.setEnt_id( sellitem.getEnt_id( ));
            upgradeLog.setOrder_billno( sellitem.getBillno( ) );
            upgradeLog.setOrder_det_rowno( sellitem.getRowno() );
            upgradeLog.setCid( ordermain.getConsumers_id( ));
            upgradeLog.setMembership_code( baseCode );
            upgradeLog.setOrder_type( ordermain.getInvoice_type() );    //单据类型 1 销售  2 退货
            upgradeLog.setCorpid( ordermain.getMana_unit());
            upgradeLog.setMktid( ordermain.getMarket());
            upgradeLog.setChid( ordermain.getChannel() );
            upgradeLog.setSupplier( sellitem.getSupplier( ));
            upgradeLog.setGz( sellitem.getGz() );
            upgradeLog.setCounter( sellitem.getCounter() );
            upgradeLog.setBarcode( sellitem.getBarcode() );
            upgradeLog.setCategory( sellitem.getCategory() );
            upgradeLog.setBrand( sellitem.getBrand() );

            // 如果不需要遍历条目累加
            upgradeLog.setRange_id( isAll ? "All" : sellitem.getFlag() );

            // 判断当前金额累计上次交易值
            upgradeLog.setLast_cumulative( logbean.getCurrent_cumulative( ));


            // 记录新累计值 ,判断单据类型
            double amount = "1".equals(invoiceType)? sellitem.getSale_amount( ) *1.0 : sellitem.getSale_amount( ) *-1.0;
            // Type "1" adds the line's sale amount and any other type subtracts it. For example, a
            // prior total of 500 with lines of 120 and 80 gives records of 620 and 700, each with
            // last_cumulative set to the total before it. Only type "1" orders can raise the
            // grade; other types keep the previous level.
            upgradeLog.setTransaction_amount( amount );  //交易金额
            //本次累计
            upgradeLog.setCurrent_cumulative(   logbean.getCurrent_cumulative( )+ amount);
            //累计频率
            upgradeLog.setCurrent_frequency( logbean.getCurrent_frequency( ) );

            // 升级  ,传入本次累计信息,找到会员是否能升级,同时把会员等级加入到升级日志里
            upgradeLog.setMembership_level("1".equals(invoiceType)? getGrade(msCiddet, rules,upgradeLog):logbean.getMembership_level());

            // 保存日志后,所有相同会籍的订单处理, 累计值一直累计,每次下次累计的值需要用最新的


            logbean = upgradeLog;
            // Because logbean now points at this record, the next line sees this line's total and
            // any grade it just reached; all records are inserted together after the loop.
            upgradeLogs.add( upgradeLog );
        }


        // 计算升级完成最后写入日志
        inslogs(upgradeLogs);
    }

    /**
     *
     * @return  匹配升级动作和升级对象
     * @function 根据累计值和消费频率查询升级设置
     *
     */
    private String getGrade( MembershipCidDetBean msCiddet, List<Map<String,Object>> rules, MembershipUpgradeRecording upgradeLog  ) throws Exception {
        // Rules are tried in list order, and the first one fires whose code equals the record's
        // current level and whose upgxfcs count and upgxfje amount are both reached. For example,
        // a rule needing 3 purchases and 1000 fires at frequency 3 with 1200, but not at 2 with
        // 5000. At most one step is taken per line.
        for ( int i = 0; i < rules.size(); i++) {
            //获取条件
            Map<String,Object> rule = rules.get(i);
            // A missing threshold key becomes the text "null" through String.valueOf, and parsing
            // that throws.
            int ruleFrequency = Integer.parseInt( String.valueOf( rule.get("upgxfcs") ));
            double cumulative = Double.parseDouble( String.valueOf( rule.get("upgxfje") ));
            String grade = rule.get("code").toString( );
            //当前等级符合条件且消费笔数符合条件且累计消费符合条件
            if (grade.equals(upgradeLog.getMembership_level())
                    && ( upgradeLog.getCurrent_frequency( ) >= ruleFrequency && upgradeLog.getCurrent_cumulative( )>=cumulative) )
            {
                //获得新等级
                String code = (String) rule.get("up_code");
                //获得新等级名称
                String codeName =(String) rule.get("up_name");
                // The holding row is found by enterprise, its own ph_key and the consumer id; its
                // code, name and modification time are then set to the new grade.
                Criteria criteria = Criteria.where("ent_id").is(upgradeLog.getEnt_id( )).and("ph_key").is(msCiddet.getPh_key( )).and("cid").is(msCiddet.getCid());
                Query query = new Query(criteria);
                Update upt = new Update();
                upt.set("code",code);
                upt.set("name",codeName);
                upt.set("last_mod_time",new Date( ));
                String logs = "会员:" + upgradeLog.getCid() + "满足升级条件,由:" + upgradeLog.getMembership_level( ) + ",升级为：" + rule.get("up_code");
                this.getLogger().info(logs);
                logs = ",累计消费金额为："+ upgradeLog.getCurrent_cumulative( )+",消费笔数为："+upgradeLog.getCurrent_frequency( );
                this.getLogger().info(logs);
                msCidService.modifyCidinformation(query,upt);
                return String.valueOf( rule.get("up_code") );
            }
        }
        // When no rule fires, the record keeps its current level.
        return upgradeLog.getMembership_level( );
    }
    /**
     * Inserts every record through one storage handle, which is destroyed even when an insert
     * throws; that exception still propagates to the caller.
     */
    @Transactional(propagation=Propagation.REQUIRED)
    public void inslogs(ArrayList<MembershipUpgradeRecording> logs ) {
        FStorageOperations storage = null;
        try{
         storage = getStorageOperations();
         for (MembershipUpgradeRecording log : logs) {
            storage.insert(log);
         }
        }
        finally{
            if(storage != null){
                storage.destroy();
            }
        }
    }
    /**
     * Writes a single error-log row through a handle cast to FMybatisTemplate and released in
     * finally.
     */
    @Transactional(propagation=Propagation.REQUIRED)
    public void insErrorlogs(MembershipUpgradeErrorLog logs ) {
        FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
        try {
            storage.insert(logs);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }
    /**
     * Returns the newest accumulation record for this enterprise, consumer and membership code by
     * sorting ph_timestamp in descending order and limiting the result to one. With no history, it
     * builds a new record with frequency 0, last cumulative 0.0, and the holding's current code as
     * its level.
     */
    private MembershipUpgradeRecording queryAccumulatedAmount(OrderMainBean ordermain, MembershipCidDetBean msCiddet) {
        FMybatisTemplate storage = null;
        MembershipUpgradeRecording logbean   ;
        try{
            storage = getStorageOperations(FMybatisTemplate. class);
            Criteria criteria = Criteria.where("ent_id").is(ordermain.getEnt_id()).and("cid").is(ordermain.getConsumers_id()).and("membership_code").is(msCiddet.getBasecode());
            Query query = new Query(criteria);
            query.with(new Sort(Sort.Direction.DESC, "ph_timestamp"));
            query.limit(1);
            logbean = storage.selectOne(query, MembershipUpgradeRecording.class);
            if (logbean == null) {
                logbean = new MembershipUpgradeRecording();
                logbean.setCurrent_frequency(0); //当前次数
                logbean.setLast_cumulative(0.0);
                logbean.setMembership_level(msCiddet.getCode()); // 升级为会籍等级
            }
      }
        finally{
            if(storage != null){
                storage.destroy();
            }
        }
        return logbean;
    }

    //为外调RestFul提供服务
    @Transactional(propagation=Propagation.REQUIRED,rollbackFor={Exception.class})
    public ServiceResponse manualRecalculate(ServiceSession session, JSONObject jsonparam) throws Exception {

        // Fetches the order and its lines by request, then looks up the holding using the order's
        // consumer id and sale date added to the incoming parameters.
        ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.omp.order.getinfo",jsonparam.toJSONString( ));
        JSONObject json = (JSONObject)response.getData();
        OrderMainBean ordermain = json.getObject("saleorders", OrderMainBean.class );
        List<OrderSellDetailBean> OrderSellDetail =json.getJSONArray("saleorderdetail" ).toJavaList(OrderSellDetailBean.class);
        jsonparam.put("cid", ordermain.getConsumers_id( ));
        jsonparam.put("sale_date",ordermain.getSale_date() );
        MembershipCidDetBean cidDetBean  =msCidService.selectMembership(session, jsonparam);
        // The lines are attached before processing because rangeMatch and globalComputing read
        // sell_details.
        ordermain.setSell_details(OrderSellDetail);

        //会籍升级
        if( cidDetBean!=null){
            // Unlike consume, this handles only the single holding returned by selectMembership.
            startProcessing(cidDetBean,ordermain);
        }
        return ServiceResponse.buildSuccess( "" );
    }

    /**
     * 将对象的属性名和属性值放入Map中
     * @param obj 需要转换成Map的对象
     * @return Map<String, Object>
     */
    public static Map<String, Object> packParams(Object obj) {
        // Maps each field declared directly on the object's class, not inherited ones, to its
        // value read reflectively and cast to String; a field whose read fails with an
        // illegal-argument or illegal-access error is left out.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {

            field.setAccessible(true);  //需要访问私有属性就加上这句
            String key = field.getName(); //拿到属性名
            String value = "";
            try {
                value = (String) field.get(obj); //拿到属性值
            } catch (IllegalArgumentException e) {
                continue;
            } catch (IllegalAccessException e) {
                continue;
            }
            resultMap.put(key, value);
        }
        return resultMap;
    }
}
