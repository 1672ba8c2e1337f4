package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.BeanColumns;
import com.calnotor.omd.storage.FStorageOperations;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Generic REST operations (search, get, save) over the bean class T: its table, key (ID_KEY) and
 * unique keys (UNIQUE_KEYS) come from the bean. A saved row is added when its "flag" is I or its
 * key is empty, deleted when the flag is D, otherwise updated in the columns it was sent with.
 */
public class BasicComponentService<T extends AbstractEntityBean> extends BasicComponent implements BaseServiceIntf {

	/** Columns initUpdateMember fills, updated with every changed row that has them. */
	private static final List<String> UPDATE_MEMBERS = Arrays.asList("lastmodby", "lastmodby_name", "ph_timestamp");

	private Class<T> beanClass;

	@SuppressWarnings("unchecked")
	public Class<T> getBeanClass() {
		if (beanClass == null) {
			// The bean class is resolved lazily from the concrete type argument a subclass gives
			// to T.
			beanClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), BasicComponentService.class);
		}
		return beanClass;
	}

	protected String getBeanTable() {
		return AbstractEntityBean.fetchAnnotationTableName(getBeanClass());
	}

	public String getIdKey() {
		return (String) beanConstant(getBeanClass(), "ID_KEY");
	}

	public Field getIdField() {
		return AbstractEntityBean.fetchDeclaredField(getBeanClass(), getIdKey());
	}

	public String[] getUniqueKeys() {
		return (String[]) beanConstant(getBeanClass(), "UNIQUE_KEYS");
	}

	/** Columns returned with the key of a saved row: the bean's unique keys (e.g. an assigned billno). */
	public String[] getReturnFields() {
		return getUniqueKeys();
	}

	public FStorageOperations getStorageOperationConfig(String name) {
		return getStorageOperations(name);
	}

	/** Hook applied to search results before they are answered; unchanged here. */
	protected Object filter(Object data, Class<?> objClass) {
		return data;
	}

	/** {total_results, table: rows} of the condition, paged by page_no/page_size. */
	@Override
	public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			// The session's tenant overrides any ent_id that was sent, so a search stays within
			// its own tenant.
			jsonparam.put("ent_id", session.getEnt_id());
			StringBuffer total = new StringBuffer();
			List<?> list = StringUtils.isEmpty(jsonparam.get("fields")) ? doSearch(jsonparam, getBeanClass(), total)
					: doSearchForMap(jsonparam, getBeanClass(), total);
			JSONObject respdata = new JSONObject();
			// doSearch and doSearchForMap always fill total with a number, so the parse holds.
			respdata.put("total_results", Long.parseLong(total.toString()));
			respdata.put(getBeanTable(), filter(list, getBeanClass()));
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/** {table: bean} of the row with the given key (or billno); 10003 when there is none. */
	@Override
	public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			String idkey = getIdKey();
			String table = getBeanTable();
			// Either the key or billno is enough to look the row up.
			if (StringUtils.isEmpty(jsonparam.get(idkey)) && StringUtils.isEmpty(jsonparam.get("billno"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty", table, idkey);
			}
			jsonparam.put("ent_id", session.getEnt_id());
			Object obj = StringUtils.isEmpty(jsonparam.get("fields")) ? doSearchOne(jsonparam, getBeanClass())
					: doSearchOneForMap(jsonparam, getBeanClass());
			if (obj == null) {
				Object key = StringUtils.isEmpty(jsonparam.get(idkey)) ? jsonparam.get("billno") : jsonparam.get(idkey);
				return ServiceResponse.buildFailure(session, "10003", "{0} {1} [{2}] does not exist", table, idkey, key);
			}
			JSONObject respdata = new JSONObject();
			respdata.put(table, filter(obj, getBeanClass()));
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/** Saves a row, a JSON array of rows or {table: [rows]}; answers [{idkey: key, return fields}]. */
	@Override
	@Transactional
	public ServiceResponse save(ServiceSession session, String param) throws Exception {
		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(param)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			JSONArray jsonarray = null;
			Object obj = JSON.parse(param);
			if (obj instanceof JSONArray) {
				jsonarray = (JSONArray) obj;
			} else if (obj instanceof JSONObject) {
				// An object carrying an array under the table name is a batch. Any other object is
				// saved as a single row.
				jsonarray = ((JSONObject) obj).getJSONArray(getBeanTable());
				if (jsonarray == null) {
					jsonarray = new JSONArray();
					jsonarray.add(obj);
				}
			}
			// A scalar parses to neither an array nor an object and, like an empty array, is
			// answered with 50003.
			if (jsonarray == null || jsonarray.isEmpty()) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			return ServiceResponse.buildSuccess(doSave(session, jsonarray));
		} catch (ServiceException ex) {
			// a save that failed after writing rows must not commit them: its transaction is rolled back
			markRollbackOnly();
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	public JSONArray doSave(ServiceSession session, JSONArray jsonarray) throws Exception {
		JSONArray returnarray = new JSONArray();
		String idkey = getIdKey();
		Field idfld = getIdField();
		for (int i = 0; i < jsonarray.size(); i++) {
			JSONObject row = jsonarray.getJSONObject(i);
			if (session.getEnt_id() != 0) { // as initInsertMember: a session without tenant keeps the row's
				row.put("ent_id", session.getEnt_id());
			}
			T bean = StorageUtils.parseBeanObject(row, getBeanClass());
			markRows(bean, row);
			String flag = row.getString("flag");
			JSONObject jsn = new JSONObject();
			if ("D".equalsIgnoreCase(flag)) {
				doDelete(bean, idkey, getUniqueKeys());
				jsn.put(idkey, idfld.get(bean));
			} else if ("I".equalsIgnoreCase(flag) || isEmptyKey(idfld.get(bean))) {
				bean.initInsertMember(session);
				jsn.put(idkey, doAdd(bean, idkey, getUniqueKeys()));
			} else {
				bean.initUpdateMember(session);
				// Only the sent columns and the audit columns filled by initUpdateMember are
				// written, so columns left out keep their stored values.
				Set<String> keys = new HashSet<String>(row.keySet());
				keys.addAll(UPDATE_MEMBERS);
				jsn.put(idkey, doUpdate(bean, keys, idkey, getUniqueKeys()));
			}
			String[] rtnfields = getReturnFields();
			if (rtnfields != null) {
				for (String rtnfield : rtnfields) {
					// The return fields are read from the bean after the save, so values assigned
					// while adding are answered.
					jsn.put(rtnfield, bean.fetchDeclaredField(rtnfield).get(bean));
				}
			}
			returnarray.add(jsn);
		}
		return returnarray;
	}

	/** Inserts the bean (key assigned when empty) and its details; answers the key. */
	public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
		Field idfld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), id);
		// A key is generated only for a long key column. Other types keep their empty value, and
		// doAdd answers 0.
		if (isEmptyKey(idfld.get(bean)) && idfld.getType() == long.class) {
			idfld.setLong(bean, UniqueID.getUniqueID());
		}
		FStorageOperations storage = getStorageOperations();
		try {
			onAddValid(storage, bean, id, uniques);
			storage.insert(bean);
		} finally {
			storage.destroy();
		}
		saveDetails(bean, null, null);
		Object key = idfld.get(bean);
		// A key that is not a number is answered as 0.
		return key instanceof Number ? ((Number) key).longValue() : 0;
	}

	/** Checks a bean before it is added: its validation annotations, then its unique keys (20000). */
	protected void onAddValid(FStorageOperations storage, AbstractEntityBean bean, String id, String... uniques)
			throws Exception {
		AbstractEntityBean.validateBean(bean);
		checkUnique(storage, bean, null, uniques);
	}

	/** Updates the bean; answers its key, or 0 when no row has it. */
	public Object doUpdate(AbstractEntityBean bean, Set<String> keys, String id, String... uniques) throws Exception {
		AbstractEntityBean original = execUpdate(bean, keys, id, uniques);
		// The key is read from the stored row, which keyQuery matched on that same key.
		return original == null ? 0 : bean.fetchDeclaredField(id).get(original);
	}

	/**
	 * Writes the given columns (those of the bean's table, the key left out) to the row with the
	 * bean's key, checking the unique keys among them; the details follow. Answers the row as it
	 * was, or null when there is none.
	 */
	protected AbstractEntityBean execUpdate(AbstractEntityBean bean, Set<String> keys, String id, String... uniques)
			throws Exception {
		FStorageOperations storage = getStorageOperations();
		try {
			Query query = keyQuery(bean, id);
			AbstractEntityBean original = storage.selectOne(query, bean.getClass());
			if (original == null) {
				return null;
			}
			Set<String> columns = new HashSet<String>();
			for (Field col : BeanColumns.columns(bean.getClass())) {
				if (keys.contains(col.getName())) {
					columns.add(col.getName());
				}
			}
			// The key and the tenant are never overwritten, even when they are sent.
			columns.remove(id);
			columns.remove("ent_id");
			if (uniques != null) {
				// Only the unique keys being written are checked, since the bean may not carry
				// values for the others.
				Set<String> changed = new HashSet<String>(Arrays.asList(uniques));
				changed.retainAll(columns);
				checkUnique(storage, bean, id, changed.toArray(new String[0]));
			}
			// With no column to write the row is left as it is, but its details are still saved.
			if (!columns.isEmpty()) {
				Update upt = new Update();
				for (String col : columns) {
					Field fld = bean.fetchDeclaredField(col);
					// A column the bean has no field for is written as null.
					upt.set(col, fld == null ? null : fld.get(bean));
				}
				storage.update(query, upt, bean.getClass());
			}
			saveDetails(bean, original, keys);
			return original;
		} finally {
			storage.destroy();
		}
	}

	/** Deletes the row with the bean's key and its details; answers the number of rows deleted. */
	public Object doDelete(AbstractEntityBean bean, String id, String... keys) throws Exception {
		FStorageOperations storage = getStorageOperations();
		try {
			Query query = keyQuery(bean, id);
			AbstractEntityBean original = storage.selectOne(query, bean.getClass());
			if (original == null) {
				return 0;
			}
			// Details are deleted first and looked up from the stored row, because the sent bean
			// may lack the link values.
			deleteDetails(original);
			return storage.delete(query, bean.getClass());
		} finally {
			storage.destroy();
		}
	}

	/**
	 * Writes the detail lists of an added bean (original and keys null) or of an updated one;
	 * nothing here, see MasterSlaveComponent.
	 */
	protected void saveDetails(AbstractEntityBean master, AbstractEntityBean original, Set<String> keys)
			throws Exception {
	}

	/** Deletes the detail rows of a deleted bean; nothing here, see MasterSlaveComponent. */
	protected void deleteDetails(AbstractEntityBean original) throws Exception {
	}

	/** Marks the bean and its detail rows with the flag and keys they were sent with. */
	protected static void markRows(AbstractEntityBean bean, JSONObject row) throws Exception {
		bean.markRow(row.getString("flag"), row.keySet());
		for (Field fld : detailFields(bean.getClass())) {
			JSONArray rows = row.getJSONArray(fld.getName());
			List<?> dets = (List<?>) fld.get(bean);
			// Rows and details pair up by index, and extra entries on either side stay unmarked.
			for (int i = 0; rows != null && dets != null && i < rows.size() && i < dets.size(); i++) {
				markRows((AbstractEntityBean) dets.get(i), rows.getJSONObject(i));
			}
		}
	}

	static boolean isEmptyKey(Object key) {
		// 0, "" and null all mean no key, so a row keyed 0 can never be updated or deleted through
		// keyQuery.
		return key == null || "".equals(key) || (key instanceof Number && ((Number) key).longValue() == 0);
	}

	/** Where the bean's key column has its value, within the bean's tenant. */
	static Query keyQuery(AbstractEntityBean bean, String id) throws Exception {
		Field fld = bean.fetchDeclaredField(id);
		if (fld == null || isEmptyKey(fld.get(bean))) {
			throw new ServiceException("50004", "{0} [{1}] is empty",
					AbstractEntityBean.fetchAnnotationTableName(bean.getClass()), id);
		}
		// The tenant is part of the match, so a key from another tenant finds no row.
		return new Query(Criteria.where(id).is(fld.get(bean)).and("ent_id").is(bean.getEnt_id()));
	}

	/** 20000 when another row of the tenant (one with another key, if id is given) holds a unique value. */
	private static void checkUnique(FStorageOperations storage, AbstractEntityBean bean, String id, String... uniques)
			throws Exception {
		if (uniques == null) {
			return;
		}
		for (String unique : uniques) {
			Object val = bean.fetchDeclaredField(unique).get(bean);
			// Uniqueness holds per tenant, and the same value is allowed in another tenant.
			Criteria criteria = Criteria.where(unique).is(val).and("ent_id").is(bean.getEnt_id());
			if (id != null) {
				// On update the row itself is left out, so keeping its own value is no clash.
				criteria.and(id).ne(bean.fetchDeclaredField(id).get(bean));
			}
			// A null value is not checked, so any number of rows may leave a unique column empty.
			if (val != null && storage.count(new Query(criteria), bean.getClass()) > 0) {
				String table = AbstractEntityBean.fetchAnnotationTableName(bean.getClass());
				throw new ServiceException("20000", "{0} {1} [{2}] already exists", table, unique, val);
			}
		}
	}
}
