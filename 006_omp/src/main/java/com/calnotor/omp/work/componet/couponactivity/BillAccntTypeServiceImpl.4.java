package com.calnotor.omp.work.componet.couponactivity;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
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
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.billaccnttype")
public class BillAccntTypeServiceImpl extends BillCommonServiceImpl<BillAccntTypeHeadBean> implements BillAccntTypeService{

    
    public void checkCommon_GoodsImport1(ServiceSession session, JSONArray array,
            String billno, String billmoduleid, JSONArray errarray,JSONArray successList) throws Exception {


        int row = 0;
        
        JSONObject json = new JSONObject();
        json.put("billno", billno);
        BillAccntTypeHeadBean bh = ( BillAccntTypeHeadBean )doSearchOne(json,BillAccntTypeHeadBean.class);
        //删除该单据已有的同类型(popsetmodel=1)商品明细
        FStorageOperations fso =this.getStorageOperations();
        // Every existing detail with popsetmodel 1 on this bill is deleted before any row is
        // checked. A re-import replaces the earlier set rather than merging with it, and rows that
        // fail below are not restored.
        Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("1");
        Query query = new Query(cri);
        fso.delete(query,BillAccntTypeGoodsBean.class);
        final JSONArray farray = new JSONArray();

        // One id is reserved per input row and picked by the same index i, so the list size must
        // equal array.size(). Ids reserved for failed rows go unused.
        List<Long> ids = UniqueID.getUniqueIDArray(array.size()); 
        FMybatisTemplate storage = null;
    	storage = ( FMybatisTemplate )getStorageOperations();
        for (int i = 0; i < array.size(); i++) {
            // Each row is wrapped in a new JSONObject, so the errmsg added in the catch block goes
            // on this object, and that object is what lands in errarray or successList.
            final JSONObject item = new JSONObject(array.getJSONObject(i));
            // Row numbers count from 2, so index 0 is reported as row 2, one past a header row.
            // Error messages use this number.
            row = (int) i + 2;
            try {
            	//检查公司+门店+商品条码是否唯一
            	if (StringUtils.isEmpty(item.getString("gbbarcode")) || StringUtils.isEmpty(item.getString("mktid")) || StringUtils.isEmpty(item.getString("corpid"))) {
                throw new ServiceException("10000", "第[{0}]行的经营公司、门店或商品条码不能为空，请输入！", row);
                }
            	// Each row is compared only with the rows after it. In a duplicate pair, the
            	// earlier row is rejected naming the later one; the later row finds no match
            	// further down and is checked normally.
            	for(int j = i+1; j < array.size(); j++){
            		JSONObject item0 = new JSONObject(array.getJSONObject(j));
            		int row0 = (int)j + 2;
            		if(Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode")) && Objects.equals(item.get("mktid"), item0.get("mktid")) && Objects.equals(item.get("corpid"), item0.get("corpid"))){
            			throw new ServiceException("10000", "第[{0}]行的经营公司、门店和商品条码与第[{1}]行一致！", row,row0);
            		}
            	}
                JSONObject jsonpara = new JSONObject();
                ServiceResponse response = null;
                JSONObject jobj = new JSONObject();
                //通过查询主数据来检查记录是否存在
                final  BillAccntTypeGoodsBean bgoods = new BillAccntTypeGoodsBean();
                
                jsonpara.put("code", item.get("corpid"));
                response= RestClientUtils.getRestUtils().sendRequest(session,
                        "ocm.mdm.corp.search", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                
                // total_results is parsed as a number, so "1" and "1.0" both pass. Zero means not
                // found and more than one is ambiguous; only exactly one match continues.
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                    throw new ServiceException("10000", "第[{0}]行经营公司[{1}]不存在！", row, item.get("corpid"));
                }
                if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                    throw new ServiceException("10000", "第[{0}]行经营公司[{1}]在系统中有重复！", row, item.get("corpid"));
                }

                // Safe to take element 0 only because the count was just checked to be exactly 1.
                JSONObject corpdata =((JSONArray) jobj.get("corp")).getJSONObject(0);                    
                
                // The bean stores the corp code returned by master data, not the imported text.
                // That code is also the jygs filter for the store and goods lookups below.
                bgoods.setCorpid( corpdata.get("code").toString() );
                // Display names follow the pattern "[code]name", e.g. code 01 and name Head Office
                // gives "[01]Head Office".
                bgoods.setCorpid_name( "[" + corpdata.get("code").toString() + "]" + corpdata.get("name").toString() ); 
                
                String corpid = corpdata.get("code").toString();
                //检查门店
            	jsonpara.clear();
            	jsonpara.put("code", item.get("mktid"));
            	jsonpara.put("jygs", corpid);
            	response= RestClientUtils.getRestUtils().sendRequest(session,
            	           "ocm.mdm.org.search", jsonpara.toJSONString());
            	jobj = (JSONObject) response.getData();
            	
            	if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
            		throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", row, item.get("mktid"));
            	}
            	if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
            		throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", row, item.get("mktid"));
            	}

            	JSONObject orgdata =((JSONArray) jobj.get("organization")).getJSONObject(0);                    
            	
            	bgoods.setMktid( orgdata.get("code").toString() );
            	bgoods.setMktid_name( "[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString() ); 
                
            	//检查门店是否在单据门店范围内
            	if(bh.getMktid() != null && !bh.getMktid().equals("")  && !bh.getMktid().equals("%")){
            		cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
            		query = new Query(cri);
            		if(fso.select(query, BillMktBean.class).size()<=0){
            			throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", row, item.get("mktid"));
            		}
            	}
                //检查商品，先按条码查，查不到再按编码查
                jsonpara.clear();
                jsonpara.put("barcode", item.get("gbbarcode"));
                jsonpara.put("org_code", item.get("mktid"));
                jsonpara.put("jygs", corpid);
                response= RestClientUtils.getRestUtils().sendRequest(session,
                        "ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                
                // If no goods match by barcode, the same value is retried as an item code. The
                // duplicate check after this block applies to whichever lookup answered last.
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                	jsonpara.clear();
                	jsonpara.put("code", item.get("gbbarcode"));
                	jsonpara.put("org_code", item.get("mktid"));
                	jsonpara.put("jygs", corpid);
                	response= RestClientUtils.getRestUtils().sendRequest(session,
                			"ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
                	jobj = (JSONObject) response.getData();
                	if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                		throw new ServiceException("10000", "第[{0}]行商品[{1}]不存在！", row, item.get("gbbarcode"));
            		}
            	}
                if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                    throw new ServiceException("10000", "第[{0}]行商品[{1}]在系统中有重复的条码！", row, item.get("gbbarcode"));
                }

                JSONObject goodsdata =((JSONArray) jobj.get("item_business")).getJSONObject(0);                    
                
                // Goods fields come from the master-data record, so the stored barcode can differ
                // from the imported value when the match was made by item code.
                bgoods.setGbid( goodsdata.get("item_code").toString() );
                bgoods.setGbbarcode( goodsdata.get("barcode").toString() );
                bgoods.setGbname(goodsdata.get("item_name").toString());
                bgoods.setGoodstype(goodsdata.get("typeid").toString());
                bgoods.setWmid(goodsdata.get("trading_term").toString());
                bgoods.setStatus(goodsdata.get("status").toString());
                bgoods.setCatcode( goodsdata.get("cat_code").toString() );
                bgoods.setCatcode_name("[" + goodsdata.get("cat_code").toString() + "]" + goodsdata.get("cat_name").toString());
                bgoods.setPpcode(goodsdata.get("brand_code").toString());
                bgoods.setPpcode_name("[" + goodsdata.get("brand_code").toString() + "]" + goodsdata.get("brand_name").toString());
               
                // When popjoinmodel is present, any value other than Y or N is stored as N. When
                // it is absent, the bean keeps its default.
                if(item.get("popjoinmodel") != null ){
                	if(!item.get("popjoinmodel").equals("Y") && !item.get("popjoinmodel").equals("N")){
	                    bgoods.setPopjoinmodel("N");
	                }else{
	                    bgoods.setPopjoinmodel(item.get("popjoinmodel").toString());
	                }
                } 

                // An empty popzkfd becomes 1.0. Any other value must parse as a double, or the row
                // fails.
                if(item.get("popzkfd") != null ){
                    if(!item.get("popzkfd").equals("")){
                        bgoods.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
                    }else{
                        bgoods.setPopzkfd(1.0);
                    }
                }
           
                bgoods.setPh_key(ids.get(i).longValue());
                
                bgoods.setPh_timestamp(new Date());
                
                bgoods.setEnt_id(session.getEnt_id());
                bgoods.setBillno(billno);
                bgoods.setPopsetmodel("1");
                
                // Each row is inserted as soon as it passes, so rows that succeed stay saved even
                // when later rows fail.
                storage.insert(bgoods,"baccnttypegoodsdet");
                successList.add(item);
                
            } catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }
        }
        return ;
    }

    
    /**
     * Same import as checkCommon_GoodsImport1, except the corp comes from the bill header instead
     * of each row. Rows therefore need only a store and a barcode.
     */
    public void checkCommon_GoodsImport2(ServiceSession session, JSONArray array,
            String billno, String billmoduleid, JSONArray errarray,JSONArray successList) throws Exception {

        int row = 0;

        JSONObject json = new JSONObject();
        json.put("billno", billno);
        BillAccntTypeHeadBean bh = ( BillAccntTypeHeadBean )doSearchOne(json,BillAccntTypeHeadBean.class);
        // This header corp is used as the jygs filter for every row. No per-row corp lookup is
        // done.
        String corpid = bh.getCorpid();
        //删除该单据已有的同类型(popsetmodel=1)商品明细
        FStorageOperations fso =this.getStorageOperations();
        // Existing popsetmodel 1 details on this bill are cleared first, so this import replaces
        // them.
        Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("1");
        Query query = new Query(cri);
        fso.delete(query,BillAccntTypeGoodsBean.class);
        final JSONArray farray = new JSONArray();

        // One id per input row, indexed by i; failed rows leave their id unused.
        List<Long> ids = UniqueID.getUniqueIDArray(array.size()); 
        FMybatisTemplate storage = null;
        storage = ( FMybatisTemplate )getStorageOperations();
        for (int i = 0; i < array.size(); i++) {
            final JSONObject item = new JSONObject(array.getJSONObject(i));
            // Reported row equals index plus 2, e.g. index 3 is reported as row 5.
            row = (int) i + 2;
            try {
                //检查门店+商品条码是否唯一
                if (StringUtils.isEmpty(item.getString("gbbarcode")) || StringUtils.isEmpty(item.getString("mktid"))) {
                throw new ServiceException("10000", "第[{0}]行的门店或商品条码不能为空，请输入！", row);
                }
                // Only later rows are compared, so in a duplicate store and barcode pair only the
                // first is rejected here.
                for(int j = i+1; j < array.size(); j++){
                    JSONObject item0 = new JSONObject(array.getJSONObject(j));
                    int row0 = (int)j + 2;
                    if(Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode")) && Objects.equals(item.get("mktid"), item0.get("mktid"))){
                        throw new ServiceException("10000", "第[{0}]行的门店和商品条码与第[{1}]行一致！", row,row0);
                    }
                }
                JSONObject jsonpara = new JSONObject();
                ServiceResponse response = null;
                JSONObject jobj = new JSONObject();
                //通过查询主数据来检查记录是否存在
                final  BillAccntTypeGoodsBean bgoods = new BillAccntTypeGoodsBean();

                //检查门店
                jsonpara.put("code", item.get("mktid"));
                jsonpara.put("jygs", corpid);
                response= RestClientUtils.getRestUtils().sendRequest(session,
                           "ocm.mdm.org.search", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                
                // Exactly one store match is required. Zero means it does not exist, and more than
                // one is ambiguous.
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                    throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", row, item.get("mktid"));
                }
                if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                    throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", row, item.get("mktid"));
                }

                JSONObject orgdata =((JSONArray) jobj.get("organization")).getJSONObject(0);                    
                
                bgoods.setMktid( orgdata.get("code").toString() );
                bgoods.setMktid_name( "[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString() ); 
                
                //检查门店是否在单据门店范围内
                if(bh.getMktid() != null && !bh.getMktid().equals("")  && !bh.getMktid().equals("%")){
                    cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
                    query = new Query(cri);
                    if(fso.select(query, BillMktBean.class).size()<=0){
                        throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", row, item.get("mktid"));
                    }
                }
                //检查商品，先按条码查，查不到再按编码查
                jsonpara.clear();
                jsonpara.put("barcode", item.get("gbbarcode"));
                jsonpara.put("org_code", item.get("mktid"));
                jsonpara.put("jygs", corpid);
                response= RestClientUtils.getRestUtils().sendRequest(session,
                        "ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                
                // Barcode lookup first, then the same value as an item code. The count check below
                // applies to the last response.
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                    jsonpara.clear();
                    jsonpara.put("code", item.get("gbbarcode"));
                    jsonpara.put("org_code", item.get("mktid"));
                    jsonpara.put("jygs", corpid);
                    response= RestClientUtils.getRestUtils().sendRequest(session,
                            "ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        throw new ServiceException("10000", "第[{0}]行商品[{1}]不存在！", row, item.get("gbbarcode"));
                    }
                }
                if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                    throw new ServiceException("10000", "第[{0}]行商品[{1}]在系统中有重复的条码！", row, item.get("gbbarcode"));
                }

                JSONObject goodsdata =((JSONArray) jobj.get("item_business")).getJSONObject(0);                    
                
                bgoods.setGbid( goodsdata.get("item_code").toString() );
                bgoods.setGbbarcode( goodsdata.get("barcode").toString() );
                bgoods.setGbname(goodsdata.get("item_name").toString());
                bgoods.setGoodstype(goodsdata.get("typeid").toString());
                bgoods.setWmid(goodsdata.get("trading_term").toString());
                bgoods.setStatus(goodsdata.get("status").toString());
                bgoods.setCatcode( goodsdata.get("cat_code").toString() );
                bgoods.setCatcode_name("[" + goodsdata.get("cat_code").toString() + "]" + goodsdata.get("cat_name").toString());
                bgoods.setPpcode(goodsdata.get("brand_code").toString());
                bgoods.setPpcode_name("[" + goodsdata.get("brand_code").toString() + "]" + goodsdata.get("brand_name").toString());
               
                // Any popjoinmodel other than Y or N is stored as N.
                if(!item.get("popjoinmodel").equals("Y") && !item.get("popjoinmodel").equals("N")){
                    bgoods.setPopjoinmodel("N");
                }else{
                    bgoods.setPopjoinmodel(item.get("popjoinmodel").toString());
                } 

                // An empty popzkfd is stored as 1.0. Any other value must parse as a double.
                if(!item.get("popzkfd").equals("")){
                    bgoods.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
                }else{
                    bgoods.setPopzkfd(1.0);
                }
           
                bgoods.setPh_key(ids.get(i).longValue());
                
                bgoods.setPh_timestamp(new Date());
                
                bgoods.setEnt_id(session.getEnt_id());
                bgoods.setBillno(billno);
                bgoods.setPopsetmodel("1");
                
                // The insert happens per row, so earlier successes persist when a later row fails.
                storage.insert(bgoods,"baccnttypegoodsdet");
                successList.add(item);

            } catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }
        }
        return ;
    }
}
