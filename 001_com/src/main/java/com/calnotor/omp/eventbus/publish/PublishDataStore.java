/*
 * Static helpers that store and look up publish_billno records through FStorageOperations. A cache
 * sits in front of the single-value lookups. savePublishBillno inserts a record, then fills two
 * keys: "publishBillno:<ent_id>:<billno>" and "srcBillno:<ent_id>:<src_billno>". getPublishBillno
 * and getPublishBillnoBySrcBillno read those keys before querying. The list lookups and
 * getPublishByPublishBillNo always query the store.
 */
package com.calnotor.omp.eventbus.publish;

import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class PublishDataStore {

    public static void savePublishBillno(FStorageOperations fso, PublishBillnoBean publishBillno) {
        // The insert runs first, so if it throws, neither cache key is written.
        fso.insert(publishBillno);
        
        String key = "publishBillno:" + publishBillno.getEnt_id() + ":" + publishBillno.getBillno();
        // Every cache write in this class passes 86400 (24*60*60) as its expiry argument.
        CacheUtils.getCacheUtils().putData(key, publishBillno.getPublish_billno(), 24*60*60);
        
        // This key is keyed by ent_id and source billno. If one source is published to several
        // channels, the last save wins in the cache.
        String keySrc = "srcBillno:" + publishBillno.getEnt_id() + ":" + publishBillno.getSrc_billno();
        CacheUtils.getCacheUtils().putData(keySrc, publishBillno.getPublish_billno(), 24*60*60);
    }
    
    public static String getPublishBillno(FStorageOperations fso, Task task) {
        // Uses the task's parent_billno, which the default createTaskByPopEventHead sets to the
        // source head's billno.
        return getPublishBillno(fso, task.getEnt_id(), task.getParent_billno());
    }
    
    /**
     * The cache key includes entId, so a hit only answers for the same ent_id and billno. A
     * miss reads the store and caches only a non-null publish_billno, so a missing
     * record is looked up again on every call.
     */
    public static String getPublishBillno(FStorageOperations fso, long entId, String parent_billno) {
    	
    	String key = "publishBillno:" + entId + ":" + parent_billno;
    	Object cached = CacheUtils.getCacheUtils().getData(key);
    	if (cached != null) {
    		return cached.toString();
    	}
    	
        Criteria criteria = Criteria.where("ent_id").is(entId).and("billno").is(parent_billno);

        Query query = new Query(criteria);
        // With several records for one ent_id and billno, the one the store returns first is used
        // and cached.
        query.limit(1);
        PublishBillnoBean publishBillno = fso.selectOne(query, PublishBillnoBean.class);
        
        if (publishBillno != null && publishBillno.getPublish_billno() != null) {
        	
        	CacheUtils.getCacheUtils().putData(key, publishBillno.getPublish_billno(), 24*60*60);
        	
        	return publishBillno.getPublish_billno();
        } else {
        	return null;
        }
    }

    @Deprecated
    public static String getPublishBillnoBySrcBillno(FStorageOperations fso, long entId, String srcBillno) {
    	
     // This lookup returns at most one publish_billno even when a source was published to several
     // channels; listPublishBillnoBySrcBillno returns them all.
     String key = "srcBillno:" + entId + ":" + srcBillno;
    	Object cached = CacheUtils.getCacheUtils().getData(key);
    	if (cached != null) {
    		return cached.toString();
    	}
    	
        Criteria criteria = Criteria.where("ent_id").is(entId).and("src_billno").is(srcBillno);

        Query query = new Query(criteria);
        query.limit(1);
        PublishBillnoBean publishBillno = fso.selectOne(query, PublishBillnoBean.class);
        
        if (publishBillno != null && publishBillno.getPublish_billno() != null) {
        	
        	CacheUtils.getCacheUtils().putData(key, publishBillno.getPublish_billno(), 24*60*60);
        	
        	return publishBillno.getPublish_billno();
        } else {
        	return null;
        }
    }

    /**
     * Never returns null: with no records it returns an empty list. A record whose publish_billno
     * is null adds a null entry.
     */
    public static List<String> listPublishBillnoBySrcBillno(FStorageOperations fso, long entId, String srcBillno) {
        List<String> list = new ArrayList<String>();
    	
        Criteria criteria = Criteria.where("ent_id").is(entId).and("src_billno").is(srcBillno);

        Query query = new Query(criteria);
        List<PublishBillnoBean> publishBillnos = fso.select(query, PublishBillnoBean.class);
        
        if (publishBillnos != null && publishBillnos.size() > 0) {
        	for (PublishBillnoBean p : publishBillnos)
        		list.add(p.getPublish_billno());
        
        }
        return list;
    }
    
    /**
     * Returns the store's result directly, with no cache and no null check.
     */
    public static List<PublishBillnoBean> listPublishBySrcBillno(FStorageOperations fso, long entId, String srcBillno) {
    	
        Criteria criteria = Criteria.where("ent_id").is(entId).and("src_billno").is(srcBillno);

        Query query = new Query(criteria);
        List<PublishBillnoBean> publishBillnos = fso.select(query, PublishBillnoBean.class);
        
        return publishBillnos;
    }

    public static PublishBillnoBean getPublishByPublishBillNo(FStorageOperations fso, long entId, String publishBillNo) {
    	
        // This lookup bypasses the cache, and the other lookups here treat a selectOne result as
        // possibly null.
        Criteria criteria = Criteria.where("ent_id").is(entId).and("publish_billno").is(publishBillNo);

        Query query = new Query(criteria);
        PublishBillnoBean publishBillno = fso.selectOne(query, PublishBillnoBean.class);
        
        
        return publishBillno;
    }
    
    
}
