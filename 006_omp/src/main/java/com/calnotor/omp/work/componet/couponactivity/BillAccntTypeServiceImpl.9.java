package com.calnotor.omp.work.componet.couponactivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.fileio.FileImportSrvl;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeGoodsBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeHeadBean;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

@Component("omp.work.billaccnttype")
public class BillAccntTypeServiceImpl extends BillCommonServiceImpl<BillAccntTypeHeadBean> implements BillAccntTypeService {

    @Transactional(propagation = Propagation.REQUIRED)
    public Object importexcel(ServiceSession session,String param,List<FileImportObject> imptaskids)throws Exception {

        long starttime = System.currentTimeMillis();
        getLogger().info("import start: "+starttime);
        JSONObject jsonparam = JSON.parseObject(param);
        String setmode = "";//导入方式
        String billno = "";//单号
        String billmoduleid = "";//单据模块
        if(!StringUtils.isEmpty(jsonparam.get("setmode"))){
            setmode = jsonparam.getString("setmode");
        }
        if(!StringUtils.isEmpty(jsonparam.get("billno"))){
            billno = jsonparam.getString("billno");
        }
        if(!StringUtils.isEmpty(jsonparam.get("billmoduleid"))){
            billmoduleid = jsonparam.getString("billmoduleid");
        }

        getLogger().info("import start: "+starttime+" billno:"+billno+" billtype:popevent");

        // 定义校验异常返回单据
        JSONArray errarray = null;
        JSONArray successList = null;
        FileImportSrvl fileimport = new FileImportSrvl();
        JSONObject beforeimp = fileimport.beforeFileImport(session, jsonparam, imptaskids);
        // ---------------------------------------------------------------------
        // 导入统一配置
        //    esubmit: 为Y时有校验错误则回滚
        //   ，   fields：导入字段, field_name: 导入字段名字
        // ---------------------------------------------------------------------
        JSONObject impconfig = beforeimp.getJSONObject("impconfig");
        // esubmit defaults to "N" when it is missing or empty in the import config.
        String esubmit = StringUtils.isEmpty(impconfig.get("esubmit")) ? "N" : impconfig.getString("esubmit");
        // 导入主提单据
        JSONArray ary = StringUtils.isEmpty(beforeimp.get("imparray")) ? new JSONArray() : beforeimp.getJSONArray("imparray");
        // 返回校验异常单据
        errarray = StringUtils.isEmpty(beforeimp.get("errList")) ? new JSONArray() : beforeimp.getJSONArray("errList");
        // 校验通过导入单据
        successList = new JSONArray();

        getLogger().info("ary1:"+ary+"..................................................................."  );
        getLogger().info("errarray1:"+errarray+"..................................................................."  );
        //手动控制事务
        DataSourceTransactionManager tran =
                (DataSourceTransactionManager) SpringBeanFactory.getBean("transactionManager", DataSourceTransactionManager.class);
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        // The checks run in a REQUIRES_NEW transaction that is separate from the @Transactional
        // one around this method, so the commit or rollback chosen below applies only to the
        // detail rows written by the checks.
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus status = tran.getTransaction(def);
        // Only "goods", "sup" and "comb" pick a check; any other setmode, including an empty one,
        // inserts nothing and reports only the errors that beforeFileImport has already collected.
        if (setmode.equals("goods")) {
            checkCommon_GoodsImport(session,ary,billno,billmoduleid,errarray,successList);
        }else if (setmode.equals("sup")) {
            checkCommon_SupImport(session,ary,billno,billmoduleid,errarray,successList);
        }else if (setmode.equals("comb")) {
            checkCommon_CombImport(session,ary,billno,billmoduleid,errarray,successList);
        }
        getLogger().info("ary2:"+ary+"..................................................................."  );
        getLogger().info("errarray2:"+errarray+"..................................................................."  );
        getLogger().info("successList2:"+successList+"..................................................................."  );

        long xlstime = System.currentTimeMillis() - starttime;
        getLogger().info("import end  : "+starttime+" excel: "+xlstime + " ms");

        Integer total_success = 0;
        Integer total_failed = 0;
        if(successList != null) {
            total_success = successList.size();
        }
        if (errarray != null){
            total_failed = errarray.size();
        }
        if (total_success > 0) {
        }
        if (total_failed > 0) {
            // With esubmit "Y", one failed row rolls back every row written in the new
            // transaction, so a partly valid file saves nothing; with any other value the valid
            // rows are committed even when some rows failed.
            if(esubmit.equals("Y")) {
                tran.rollback(status);
            }else{
                tran.commit(status);
            }
        }else{
            tran.commit(status);
        }

        long endtime = System.currentTimeMillis() - starttime;
        getLogger().info("import end  : "+starttime+" elapsed: "+endtime + " ms");

        StringBuffer sb = new StringBuffer();
        sb.append("导入数据合计"+(total_success + total_failed) + "条,成功" + total_success + "条，失败" + total_failed + "条,<br>");
        // The master-data time is the total elapsed time minus the time measured up to the end of
        // the checks, rounded to 3 decimals. For example, 5200 ms total and 4800 ms at the checks
        // give 0.4 s.
        sb.append("主档查询耗时: " + PrecisionUtils.doubleConvert((endtime - xlstime)/1000.0, 3) + " s  ");
        sb.append("总耗时: " + PrecisionUtils.doubleConvert(endtime/1000.0, 3) + " s");

        JSONObject json =  new JSONObject();
        json.put("elapsed", sb.toString());
        json.put("billno", billno);
        json.put("errtotal", total_failed);
        json.put("errarray", errarray);
        json.put("fields", impconfig.getString("impfields"));
        json.put("fields_name", impconfig.getString("impfields_name"));
        json.put("fields_datatype", impconfig.getString("impfields_datatype"));
        json.put("returncode", 0);
        // 指定单据模块导入后重新保存单据
        if(billmoduleid.equals("6003101_1")||billmoduleid.equals("6003101_2")||billmoduleid.equals("6003101_3")
                ||billmoduleid.equals("7005101_1")||billmoduleid.equals("7005101_2")||billmoduleid.equals("7005101_3")){
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("billno",billno);
            BillAccntTypeHeadBean bh = (BillAccntTypeHeadBean) doSearchOne(jsonobject, BillAccntTypeHeadBean.class);
            JSONArray jsonbill = new JSONArray();
            jsonbill.add(bh);
            jsonobject.clear();
            // The head bean is converted to a JSONObject through the JSONArray so that the "flag"
            // key can be added before saving.
            jsonobject = new JSONObject(jsonbill.getJSONObject(0));
            jsonobject.put("flag","U");
            jsonbill.clear();
            jsonbill.add(jsonobject);
            this.doSave(session,jsonbill);
        }

        return json;
    }

    public interface usetype{
        public final static String cash="01"; //现金券
        public final static String rule="02"; //手工优惠券
        public final static String gift="03"; //实物券
        public final static String dis="04"; //折扣券
        public final static String mj="05"; //满减券
        public final static String legal="06"; //合法化提示券
        public final static String qb="08"; //全币券
        public final static String th="09"; //团惠
        public final static String tc="90"; //套餐
    }
    public interface billmodule{
        public final static String cash="6006001"; //现金券
        public final static String rule="6006002"; //手工优惠券
        public final static String gift="6006003"; //实物券
        public final static String dis="6006004"; //折扣券
        public final static String mj="6006005"; //满减券
        public final static String pubm="6006006"; //公共币管理
        public final static String legal="6006007"; //合法化提示券
        public final static String th="6006008"; //团惠
        public final static String tc="6006009"; //套餐
    }
    public void checkCommon_CombImport4(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray,
                                       JSONArray successList) throws Exception {


        int row = 0;
        JSONObject json = new JSONObject();
        json.put("billno",billno);
        BillAccntTypeHeadBean bh = (BillAccntTypeHeadBean) doSearchOne(json, BillAccntTypeHeadBean.class);
        FStorageOperations fso = this.getStorageOperations();
        Criteria cri = new Criteria();
        Query query = new Query();
        JSONArray jsonarr = new JSONArray();
        List<Long> ids = UniqueID.getUniqueIDArray(array.size());//获取array大小的id数组

        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) this.getStorageOperations();
        //获取当前的billno的所有的mktid
        String mktStr = "";
        // When the bill has a market scope, the bill must already have at least one market row.
        // The market ids are joined into a comma list, for example markets 001 and 002 give
        // "001,002", and this list limits the counter lookup below.
        if (bh.getMktid() != null){//处理有门店范围时
            cri = Criteria.where("billno").is(billno);
            query = new Query(cri);
            List<BillMktBean> mktlist = fso.select(query, BillMktBean.class);
            if (mktlist.size() < 1){
                throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！" );
            }
            for (int k = 0; k < mktlist.size(); k++) {
                mktStr = mktStr + "," + mktlist.get(k).getMktid();
            }
            // This drops the leading comma that the loop adds. It runs only when the list above is
            // non-empty; an empty list has already thrown.
            mktStr = mktStr.substring(1);
        }

        for (int i = 0; i < array.size(); i++) {
            JSONObject item = new JSONObject(array.getJSONObject(i));

            // The reported row number is the index plus 2: index 0 is the first data row, shown in
            // the sheet as row 2 because row 1 holds the headings.
            row =  i + 2;
            getLogger().info("point1............................................");
            try {
                //1- 判断一：判断导入组合是否在单据内重复(判断是否传一样的)
                String isrepeat = "N";//重复判断
                int repeatrow = 0;
                String code = "";
                List<BillAccntTypeGoodsBean> pdlist = bh.getBaccnttypegoodsdet();
                //对标头的list和导入的listobj对比
                for (int j = 0; j < pdlist.size(); j++) {
                    // Only bill lines with popsetmodel "2" (combination lines, the same value set
                    // on each new row below) are compared. Supplier, category, brand and counter
                    // are matched after trimming and ignoring case, and a null on the bill side is
                    // treated as "".
                    if(pdlist.get(j).getPopsetmodel().equals("2")) {
                        if (!(StringUtils.isEmpty(item.get("supid"))?"":item.getString("supid").trim()).equalsIgnoreCase(pdlist.get(j).getSupid()==null?"":pdlist.get(j).getSupid()))
                            continue;
                        if (!(item.get("catcode") == null ? "" : item.getString("catcode").trim()).equalsIgnoreCase(pdlist.get(j).getCatcode() == null ? "" : pdlist.get(j).getCatcode()))
                            continue;
                        if (!(item.get("ppcode") == null ? "" : item.getString("ppcode").trim()).equalsIgnoreCase(pdlist.get(j).getPpcode() == null ? "" : pdlist.get(j).getPpcode()))
                            continue;
                        if (!(item.get("mfid") == null ? "" : item.getString("mfid").trim()).equalsIgnoreCase(pdlist.get(j).getMfid() == null ? "" : pdlist.get(j).getMfid()))
                            continue;
                        if (!(item.get("combcode") == null ? "" : item.get("combcode").toString()).equalsIgnoreCase(pdlist.get(j).getCombcode() == null ? "" : pdlist.get(j).getCombcode()))
                            continue;
                        repeatrow = pdlist.get(j).getRowno();
                        code = pdlist.get(j).getSupid();
                        isrepeat = "Y";
                        break;
                    }
                }
                if (isrepeat.equalsIgnoreCase("Y")) {
                    //发现重复
                    item.put("errmsg", "供应商、柜组、品类、品牌、组合码与单据导入行号[" + repeatrow + "]行一致！");
                    errarray.add(item);
                    continue;
                }
                //2-判断二：判断导入组合是否在excel范围内重复(判断是否传一样的)
                isrepeat = "N";//重复判断
                repeatrow = 0;
                //b.判断是否和导入表内的重复
                JSONObject item0 = null;
                int row0=0;
                // Each row is compared only with the rows after it, so in a duplicate pair the
                // earlier row is rejected and points at the later one, and the later row can still
                // be imported. For example, with identical rows at indexes 0 and 3, index 0 fails
                // with the rowno of index 3.
                for (int j = i + 1; j < array.size(); j++) {
                    item0 = new JSONObject(array.getJSONObject(j));
                    row0 = item0.getInteger("rowno");
                    // This uses exact Objects.equals on the raw values, with no trim and no case
                    // folding, unlike the check against the bill above; so " A01" and "A01" count
                    // as different here.
                    if(!Objects.equals(item.get("supid"), item0.get("supid")))
                        continue;
                    if(!Objects.equals(item.get("catcode"), item0.get("catcode")))
                        continue;
                    if(!Objects.equals(item.get("ppcode"), item0.get("ppcode")))
                        continue;
                    if(!Objects.equals(item.get("mfid"), item0.get("mfid")))
                        continue;
                    if(!Objects.equals(item.get("combcode"), item0.get("combcode")))
                        continue;
                    isrepeat = "Y";
                    repeatrow = row0;
                    break;
                }
                if (isrepeat.equalsIgnoreCase("Y")) {
                    //发现重复
                    item.put("errmsg", "供应商、柜组、品类、品牌、组合码与第[" + repeatrow + "]行一致！");
                    errarray.add(item);
                    continue;
                }
                // 判断是否重复结束
                getLogger().info("point2............................................");
                //参数构：code
                JSONObject jsonpara = new JSONObject();
                ServiceResponse response = null;
                JSONObject jobj = new JSONObject();
                BillAccntTypeGoodsBean bcomb = new BillAccntTypeGoodsBean();
        /*参照有效性判断和复制区域*/
                if (!StringUtils.isEmpty(item.get("mktid"))) {
                        // "ALL" is matched after trimming and ignoring case, skips the market
                        // lookup and is stored as the literal "ALL".
                        boolean isallmkt = false;
                        if (item.getString("mktid").trim().toUpperCase().equals("ALL"))
                            isallmkt = true;
                        if (!isallmkt) {
                            jsonpara.clear();
                            jsonpara.put("code",item.getString("mktid").trim());
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                            jobj = (JSONObject) response.getData();
                            // Each lookup must return exactly one record. Zero means the code is
                            // unknown and more than one means it is ambiguous; either rejects the
                            // row and the loop moves on to the next one.
                            if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                                item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
                                errarray.add(item);
                                continue;
                            }
                            if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                                item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");
                                errarray.add(item);
                                continue;
                            }
                            JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
                            bcomb.setMktid(orgdata.get("code").toString());
                            bcomb.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
                            //判断是否存在mktid存在的情况
                            if(!bh.getMktid().equalsIgnoreCase("")){
                                cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
                                query = new Query(cri);
                                if (fso.select(query, BillMktBean.class).size()<=0){
                                    item.put("errmsg", "门店["+item.getString("mktid")+"]不在单据门店范围内！");
                                    errarray.add(item);
                                    continue;
                                }
                            }
                        }else{
                            bcomb.setMktid("ALL");
                            bcomb.setMktid_name("[ALL]所有");
                        }
                }
                getLogger().info("point3............................................");
                if( !StringUtils.isEmpty(item.get("supid")) ) {
                    jsonpara.clear();
                    jsonpara.put("code",item.getString("supid").trim());
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "供应商[" + item.getString("supid") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
                    bcomb.setSupid(supdata.get("code").toString());
                    bcomb.setSupid_name(supdata.get("name").toString());
                }
                getLogger().info("point3............................................");
                if(!StringUtils.isEmpty(item.get("mfid")) && !item.getString("mfid").trim().equals("")){
                    jsonpara.clear();
                    jsonpara.put("code",item.getString("mfid").trim());//柜组
                    // The counter is searched within the bill's market list. When the bill has no
                    // market, mktStr stays "" and that empty value is sent.
                    jsonpara.put("org_code", mktStr);//门店范围
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "柜组[" + item.getString("mfid") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "柜组[" + item.getString("mfid") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
                    bcomb.setMfid(mfdata.get("code").toString());
                    bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
                }
                getLogger().info("point4............................................");
                if( !StringUtils.isEmpty(item.get("catcode")) && !item.getString("catcode").trim().equals("")) {
                    jsonpara.clear();
                    jsonpara.put("code",item.getString("catcode").trim());//品类
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "商品类别[" + item.getString("catcode") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "商品类别[" + item.getString("catcode") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);
                    bcomb.setCatcode(catdata.get("code").toString());
                    bcomb.setCatcode_name("["+catdata.get("code").toString()+"]"+catdata.get("name").toString());
                }
                getLogger().info("point5............................................");
                if( !StringUtils.isEmpty(item.get("ppcode")) && !item.getString("ppcode").trim().equals("")) {
                    jsonpara.clear();
                    jsonpara.put("code",item.getString("ppcode").trim());//品牌
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "品牌[" + item.getString("ppcode") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "品牌[" + item.getString("ppcode") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);
                    bcomb.setPpcode(ppdata.get("code").toString());
                    bcomb.setPpcode_name("["+ppdata.get("code").toString()+"]"+ppdata.get("name").toString());
                }
                getLogger().info("point6............................................");
                // Any value other than a trimmed "Y" or "N", and also a missing value, becomes
                // "N".
                if (!StringUtils.isEmpty(item.get("popjoinmodel"))){
                    if (item.getString("popjoinmodel").trim().equals("Y") || item.getString("popjoinmodel").trim().equals("N"))
                        bcomb.setPopjoinmodel(item.getString("popjoinmodel").trim());
                    else
                        bcomb.setPopjoinmodel("N");
                }else
                    bcomb.setPopjoinmodel("N");
                getLogger().info("point7............................................");
                bcomb.setPopzkfd(1.00);
                // The ids were fetched up front, one for each input row, so index i always has a
                // key, including rows that are later rejected.
                bcomb.setPh_key(ids.get(i));
                bcomb.setPh_timestamp(new Date());
                bcomb.setEnt_id(session.getEnt_id());
                bcomb.setBillno(billno);
                bcomb.setPopsetmodel("2");
                // Each row is inserted on its own as soon as it passes; whether it stays depends
                // on the commit or rollback decided by the caller.
                storage.insert(bcomb, "baccnttypegoodsdet");
                successList.add(item);
            } catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }
        }
    }
}
