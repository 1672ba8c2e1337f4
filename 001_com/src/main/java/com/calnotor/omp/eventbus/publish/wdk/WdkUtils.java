/*
 * Maps each business's store ids to WDK store codes and supplies field values for promotion
 * headers, such as shop ids, priority, limits, terminals, and money and rate conversions. The
 * store codes come from the wdk_mkt_list table and are held in a static cache. getShopIds calls
 * getWdkMkt, which calls getSyncMkt, which loads the cache through initSyncMkt whenever it is null
 * or empty.
 */
package com.calnotor.omp.eventbus.publish.wdk;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.eventbus.event.BillMktBean;
import com.calnotor.omp.eventbus.event.PopEventHeadBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * @deprecated
 */
@Deprecated
public class WdkUtils{
    /**
     * The map is keyed by ent_id and then by store id to WDK code. It is volatile so that a map
     * published by initSyncMkt is seen by other threads.
     */
    static volatile Map<Long,Map<String,String>> syncMktlist = null;


    public static  FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName,FMybatisTemplate.class);
    }

    /**
     * Synchronized so that two loads do not interleave. A new map is filled and then published
     * whole, so readers never see a cleared or half-filled map.
     */
    public synchronized static void initSyncMkt(){
        Map<Long,Map<String,String>> newList = new HashMap<>();

        //notice 从数据库中加载
        FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation");
        Criteria criteria = Criteria.where("1").is(1);
        Query query = new Query(criteria);
        List<Map<String,Object>> mktList = fmyt.select(query,"wdk_mkt_list");
        for(Map<String,Object> row:mktList){
            // toString is called on ent_id, mktid and wdk_code, so each of them must be present in
            // every row. A later row with the same ent_id and mktid overwrites the earlier code.
            long ent_id = Long.valueOf(row.get("ent_id").toString());
            String mktId = row.get("mktid").toString();
            String wdk_code = row.get("wdk_code").toString();
            Map<String,String> entMkt = newList.get(ent_id);
            if(entMkt == null){
                entMkt = new HashMap<>();
                newList.put(ent_id,entMkt);
            }
            entMkt.put(mktId,wdk_code);
        }
        syncMktlist = newList;

    }

    /**
     * 获取淘鲜达门店信息；企业未配置对照时返回原门店号
     */
    public static String getWdkMkt(long ent_id,String mktid){
        Map<String,String> entMkt = getSyncMkt(ent_id);
        // For example, with only {1 -> {"001" -> "W1"}} loaded, getWdkMkt(1, "002") returns null
        // and getWdkMkt(2, "002") returns "002" unchanged.
        if(entMkt==null){
            return mktid;
        }else{
            return entMkt.get(mktid);
        }
    }

    /**
     * 获取淘鲜达门店信息，缓存为空时从数据库加载
     */
    public static Map<String,String> getSyncMkt(long ent_id){
        // If the table is empty, the loaded map stays empty, so every call reloads from the
        // database.
        if(syncMktlist==null || syncMktlist.isEmpty()){
            initSyncMkt();
        }
        return syncMktlist.get(ent_id);
    }

    public static Long getActPriority(PopEventHeadBean data){
        // The value is the audit time in milliseconds, so a header audited later gets a larger
        // value.
        return data.getAuditdate().getTime();
    }

    public static Long getCustLimit(PopEventHeadBean data) {
        return -1L;
    }

    public static List<Long> getTerminals(PopEventHeadBean data) {
        List<Long> rtn = new ArrayList<>();
        rtn.add(1L);
        rtn.add(2L);
        return rtn;
    }

    /**
     * 获取单据门店对应的淘鲜达门店编码，未配置对照的门店跳过
     */
    public static List<String> getShopIds(PopEventHeadBean data) {
        List<BillMktBean> mktList =data.getBillmktdetail();
        List<String> rtn = new ArrayList<>(mktList.size());
        for(BillMktBean mkt:mktList){
            String wdkMkt = getWdkMkt(data.getEnt_id(),mkt.getMktid());
            if(null==wdkMkt){
                ServiceLogs.debuglog("WDK_ITEMDISCOUNT_CREATEITEM","没有找到门店"+mkt.getMktid()+"对应的淘鲜达门店信息,请在表wdk_mkt_list中维护对应信息",0L);
            }else{
                rtn.add(wdkMkt);
            }
        }
        return rtn;
    }

    //把元转分
    public static Long convertYunToFen(double yun){
        // Rounding absorbs double error. For example, 0.29 * 100 is 28.999999999999996, which
        // rounds to 29 instead of being cut to 28.
        return Math.round(yun*100);
    }

    public static Long convertDiscountRateToLong(double discountRate){
        // The value is truncated toward zero rather than rounded. For example, 0.8555 gives 855.
        return new Double(discountRate*1000).longValue();
    }

}
