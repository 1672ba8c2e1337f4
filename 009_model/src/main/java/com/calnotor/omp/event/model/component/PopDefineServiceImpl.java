/*
 * Keeps two in-memory lookups filled from storage: pop definitions keyed by moduleid, and payment
 * codes keyed by "erpcode-erppaycode". The @PostConstruct methods fill them when the bean is
 * created. The payment map is filled only when the loadPaymentMap property is true. refresh
 * rebuilds both on demand and reports their sizes, and findPopDefine and getPaymentMap read them
 * with a fallback. Each load takes its own storage handle and destroys it in a finally block.
 */
package com.calnotor.omp.event.model.component;

import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.event.model.entity.PopDefineBean;
import com.calnotor.omp.event.model.intf.PopDefineService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class PopDefineServiceImpl extends BasicComponentService<PopDefineBean> implements PopDefineService {
	
/**
 * Looks up the bean named "calnotor.omp.event.popdefine"; the load methods take their storage
 * through that instance.
 */
public static PopDefineServiceImpl getInstance() {
		
		return SpringBeanFactory.getBean("calnotor.omp.event.popdefine",PopDefineServiceImpl.class);
	}
	
	/**
	 * When false, initPaymentMap returns 0 without reading storage and refresh leaves the payment
	 * line out of its report.
	 */
	private boolean loadPaymentMap;
	
	public boolean isLoadPaymentMap() {
		return loadPaymentMap;
	}
	public void setLoadPaymentMap(boolean loadPaymentMap) {
		this.loadPaymentMap = loadPaymentMap;
	}
	
	/**
	 * Filled by initPopDefine; a later row with the same moduleid replaces an earlier one.
	 */
	private final Map<String, PopDefineBean> MODEL_DEFINE= new HashMap<String, PopDefineBean>();
	private final Map<String, Object> PAYMODE_MAP= new HashMap<String, Object>();
	
	/**
	 * On a cache miss the definition is read from the database and returned without being stored,
	 * so repeated misses query again until initPopDefine reloads. A moduleid found nowhere raises
	 * ServiceException 10000 with the moduleid as argument.
	 */
	public PopDefineBean findPopDefine(String moduleid) throws Exception {
		if (MODEL_DEFINE != null && MODEL_DEFINE.containsKey(moduleid)) {
			return MODEL_DEFINE.get(moduleid);
		}
		PopDefineBean result=getInstance().loadFromDB(moduleid);
		if (result == null) {
			throw new ServiceException("10000", "POPDEFINE[{0}]\u672a\u5b9a\u4e49\uff01", new Object[]{moduleid});
		}
		return result;
	}
	

	public PopDefineBean loadFromDB(String moduleid) {
    	FStorageOperations storage=null;
    	try {
    		storage=getInstance().getStorageOperations();
    		Criteria criteria = Criteria.where("moduleid").is(moduleid);
    		Query query = new Query(criteria);
    		return storage.selectOne(query,PopDefineBean.class);
    	}finally {
    		if (storage!=null) {
    			storage.destroy();
    		}
    	}
    }
	
	public List<PopDefineBean> loadAllDefine(){
		FStorageOperations storage=null;
    	try {
    		storage=getInstance().getStorageOperations();
    		// An empty Criteria sets no condition, so every definition is read.
    		Query query = new Query(new Criteria());
    		return storage.select(query,PopDefineBean.class);
    	}finally {
    		if (storage!=null) {
    			storage.destroy();
    		}
    	}
	}
	
	
	@PostConstruct
	public int initPopDefine() {
		List<PopDefineBean> list_define = loadAllDefine();
		// An empty result keeps the current cache instead of clearing it.
		if (list_define != null && list_define.size() > 0) {
			MODEL_DEFINE.clear();
			for (PopDefineBean define : list_define) {
				MODEL_DEFINE.put(define.getModuleid(), define);
			}
			getLogger().info("init popdefine : " + String.valueOf(list_define.size()));
		}
		return list_define.size();
	}
	
	public List<Map<String, Object>> loadPaymentMap(){
		FStorageOperations storage=null;
    	try {
    		// Reads the view through the storage configured as StorageOperationOmpConfig rather
    		// than the default one; any exception is printed and the method returns null.
    		storage=getStorageOperationConfig("StorageOperationOmpConfig");
    		Query query = new Query();
    		return storage.select(query,"paymentmethodref_view_to_omp");
    	}catch (Exception e) {
    		e.printStackTrace();
		}finally {
    		if (storage!=null) {
    			storage.destroy();
    		}
    	}
		return null;
	}
	
	@PostConstruct
	public int initPaymentMap() {
		if (!isLoadPaymentMap()) {
			return 0;
		}
		List<Map<String,Object>> list = loadPaymentMap();
		if (list != null && list.size() > 0) {
			PAYMODE_MAP.clear();
			for (int i = 0; i < list.size(); i ++) {
				//XXX-XXX
				String corpId = MapUtils.getString(list.get(i),"erpcode","",true);
				String erpPay = MapUtils.getString(list.get(i),"erppaycode","",true);
				// erpcode 01 with erppaycode ABC gives key "01-ABC", mapped to that row's paycode.
				String key = corpId.concat("-").concat(erpPay);
				PAYMODE_MAP.put(key,MapUtils.getString(list.get(i),"paycode","",true));
			}
			getLogger().info("init paymentmap : " + String.valueOf(list.size()));
		}
		return list == null ? 0 : list.size();
	}
	
	/**
	 * Retries initPaymentMap while the map is empty. Only the first three characters of paycode
	 * form the key, so paycode needs at least three: corpid 01 with paycode ABC99 looks up
	 * "01-ABC", passing the full paycode as fallback. With an empty map the paycode is returned
	 * unchanged.
	 */
	public String getPaymentMap(long ent_id,String corpid,String paycode) {
		if (PAYMODE_MAP == null || PAYMODE_MAP.size() <= 0) {
			initPaymentMap();
		}
		if (PAYMODE_MAP != null && PAYMODE_MAP.size() > 0) {
			String key = corpid.concat("-").concat(paycode.substring(0,3));
			return MapUtils.getString(PAYMODE_MAP,key,paycode);
		}
		return paycode;
	}
	
	/**
	 * Reloads both caches and reports their sizes, such as "Refresh Memory: \nPopDefine : 12\n"
	 * plus a PaymentMap line when that map is enabled.
	 */
	public String refresh() {
		String result = "Refresh Memory: \n";
		result = result.concat("PopDefine : " + String.valueOf(initPopDefine())).concat("\n");
		if (isLoadPaymentMap()) {
			result = result.concat("PaymentMap: " + String.valueOf(initPaymentMap())).concat("\n");
		}
		return result;
	}
}
