package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omd.storage.BeanColumns;
import com.calnotor.omd.storage.FStorageOperations;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.StringUtils;

/**
 * Root of the service components: logger, storage look-up, request checks and the generic
 * searches driven by a JSON condition (query keys, "fields", "page_no"/"page_size", ...).
 */
public class BasicComponent {

	/** Name of the storage bean every program defines. */
	public static final String STORAGE = "StorageOperation";

	protected Logger logger = Logger.getLogger(getClass());

	public Logger getLogger() {
		return logger;
	}

	public FStorageOperations getStorageOperations() {
		return getStorageOperations(STORAGE);
	}

	public <S> S getStorageOperations(Class<S> type) {
		return getStorageOperations(STORAGE, type);
	}

	public FStorageOperations getStorageOperations(String name) {
		return getStorageOperations(name, FStorageOperations.class);
	}

	public <S> S getStorageOperations(String name, Class<S> type) {
		return SpringBeanFactory.getBean(name, type);
	}

	/** Marks the running transaction, if there is one, for rollback: a step that failed after writing must not commit. */
	protected void markRollbackOnly() {
		// Outside a transaction currentTransactionStatus throws NoTransactionException, so it is
		// asked only when one is active.
		if (TransactionSynchronizationManager.isActualTransactionActive()) {
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
		}
	}

	/** 50001 without a session, 50003 without parameters. */
	public void checkPara(ServiceSession session, JSONObject jsonparam) {
		if (session == null) {
			throw new ServiceException("50001", "请求错误，会话为空");
		}
		if (jsonparam == null || jsonparam.isEmpty()) {
			throw new ServiceException("50003", "请求错误，参数为空");
		}
	}

	/** 50000 for the first key that is missing or empty. */
	public void checkRequired(JSONObject jsonparam, String... keys) {
		for (String key : keys) {
			// Spring's isEmpty treats only null and "" as empty, so values such as 0 or " " pass.
			if (StringUtils.isEmpty(jsonparam.get(key))) {
				throw new ServiceException("50000", "{0} {1} is empty", "", key);
			}
		}
	}

	/** The value of key; an absent or empty value gives defval, or 50000 when required. */
	protected String getParamWithCheck(JSONObject param, String key, boolean required, String defval)
			throws Exception {
		return present(param, key, required) ? param.getString(key) : defval;
	}

	protected int getParamWithCheck(JSONObject param, String key, boolean required, int defval) {
		return present(param, key, required) ? param.getIntValue(key) : defval;
	}

	protected long getParamWithCheck(JSONObject param, String key, boolean required, long defval) {
		return present(param, key, required) ? param.getLongValue(key) : defval;
	}

	protected double getParamWithCheck(JSONObject param, String key, boolean required, double defval) {
		return present(param, key, required) ? param.getDoubleValue(key) : defval;
	}

	private boolean present(JSONObject param, String key, boolean required) {
		// A null param counts as if every key were absent.
		if (param != null && !StringUtils.isEmpty(param.get(key))) {
			return true;
		}
		if (required) {
			throw new ServiceException("50000", "{0} {1} is empty", "", key);
		}
		return false;
	}

	/** Beans matching the condition; total (when given) receives the count of all matches. */
	@SuppressWarnings("unchecked")
	public <E> List<E> doSearch(JSONObject jsonparam, Class<E> objClass, StringBuffer total) throws Exception {
		// The search runs on a copy, so the caller's condition keeps its "fields". Without fields
		// the rows map to beans.
		JSONObject cond = (JSONObject) jsonparam.clone();
		cond.remove("fields");
		return (List<E>) doGet(cond, objClass, total, false);
	}

	/** Rows of the condition's "fields" (all columns when none) as maps. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> doSearchForMap(JSONObject jsonparam, Class<?> objClass, StringBuffer total)
			throws Exception {
		return (List<Map<String, Object>>) doGet(jsonparam, objClass, total, true);
	}

	/** The first matching bean, with its detail lists; null when none. */
	public <E> E doSearchOne(JSONObject jsonparam, Class<E> objClass) throws Exception {
		JSONObject cond = (JSONObject) jsonparam.clone();
		cond.remove("fields");
		FStorageOperations storage = getStorageOperations();
		try {
			E bean = storage.selectOne(StorageUtils.createQueryFormJson(cond, objClass, false), objClass);
			if (bean instanceof AbstractEntityBean) {
				loadDetails(storage, (AbstractEntityBean) bean);
			}
			return bean;
		} finally {
			storage.destroy();
		}
	}

	public Map<String, Object> doSearchOneForMap(JSONObject jsonparam, Class<?> objClass) throws Exception {
		FStorageOperations storage = getStorageOperations();
		try {
			return storage.selectOne(StorageUtils.createQueryFormJson(jsonparam, objClass, false),
					AbstractEntityBean.fetchAnnotationTableName(objClass));
		} finally {
			storage.destroy();
		}
	}

	/**
	 * Runs the search, paged by page_no (from 1) and page_size (default 100) unless neither a page
	 * nor a total is asked for; with a page the total is counted apart, ignoring the page.
	 */
	private List<?> doGet(JSONObject cond, Class<?> objClass, StringBuffer total, boolean asMap) {
		FStorageOperations storage = getStorageOperations();
		try {
			Query query = total == null && !cond.containsKey("page_size")
					? StorageUtils.createQueryFormJson(cond, objClass, false)
					: StorageUtils.createQueryFormJson(cond, objClass);
			String table = AbstractEntityBean.fetchAnnotationTableName(objClass);
			List<?> list = asMap ? storage.select(query, table) : storage.select(query, objClass);
			if (total != null) {
				// total may hold earlier text, and it is cleared so only this count remains.
				total.setLength(0);
				if (query.getLimit() > 0) {
					int limit = query.getLimit();
					int skip = query.getSkip();
					// The count needs every match, so limit and skip are cleared and then
					// restored, leaving the query as it was. E.g. with limit 100 and 250 matches
					// the list holds up to 100 rows and total reads 250.
					query.limit(0).skip(0);
					total.append(storage.count(query, objClass));
					query.limit(limit).skip(skip);
				} else {
					// An unpaged list holds every match, so its size is the total.
					total.append(list.size());
				}
			}
			return list;
		} finally {
			storage.destroy();
		}
	}

	/** Fills the bean's detail lists with the rows linked to it by their MASTER_SLAVE_KEY. */
	protected void loadDetails(FStorageOperations storage, AbstractEntityBean master) throws Exception {
		for (Field fld : detailFields(master.getClass())) {
			Class<?> detClass = detailClass(fld);
			String key = (String) beanConstant(detClass, "MASTER_SLAVE_KEY");
			Field masterFld = AbstractEntityBean.fetchDeclaredField(master.getClass(), key);
			// A master without the link field, or with an empty link value, gets no details and
			// its list is left as it was.
			if (masterFld == null || masterFld.get(master) == null) {
				continue;
			}
			// Details must share the master's tenant as well as its link value.
			Query query = new Query(Criteria.where(key).is(masterFld.get(master)).and("ent_id").is(master.getEnt_id()));
			fld.set(master, new ArrayList<Object>(storage.select(query, detClass)));
		}
	}

	/** The List fields of a bean whose elements are beans linked by a MASTER_SLAVE_KEY. */
	protected static List<Field> detailFields(Class<?> cls) {
		List<Field> list = new ArrayList<Field>();
		// The loop walks up the superclasses so inherited detail lists are found too.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field fld : c.getDeclaredFields()) {
				Class<?> det = detailClass(fld);
				if (det != null && beanConstant(det, "MASTER_SLAVE_KEY") != null) {
					// The field is opened so loadDetails and markRows can read and set private
					// fields.
					fld.setAccessible(true);
					list.add(fld);
				}
			}
		}
		return list;
	}

	protected static Class<?> detailClass(Field fld) {
		Type type = fld.getGenericType();
		if (List.class.isAssignableFrom(fld.getType()) && type instanceof ParameterizedType) {
			Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
			// Only a List of a concrete bean class counts. Raw lists, wildcards and lists of other
			// types give null.
			if (arg instanceof Class && AbstractEntityBean.class.isAssignableFrom((Class<?>) arg)) {
				return (Class<?>) arg;
			}
		}
		return null;
	}

	/** A static constant the framework reads by name (ID_KEY, UNIQUE_KEYS, MASTER_SLAVE_KEY); null if absent. */
	protected static Object beanConstant(Class<?> cls, String name) {
		return BeanColumns.constant(cls, name);
	}
}
