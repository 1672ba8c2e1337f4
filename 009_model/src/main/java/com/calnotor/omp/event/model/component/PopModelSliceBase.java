/*
 * Maps stores to slices from deployment properties and uses that map both to tag rows read by the
 * model service and to choose and filter the slices an event is written to. Each slice from
 * SliceBase.getAllSlice lists its stores under calnotor.slice.orgs.<slice>; orgSlices inverts
 * these lists on every call, and every lookup and filter here goes through it. On reads,
 * fullFillSlice stamps a slice column that getSliceList(JSONObject) and filterSliceData later
 * consume. On writes, getSliceList(List) picks the target slices and the item and store filters
 * split the data per slice, with N/A passing every filter unchanged.
 */
package com.calnotor.omp.event.model.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.slice.filter.SliceBase;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.EnviromentUtil;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;

/**
 * 模型切片基类。calnotor.slice.enable=read：模型服务读取时给数据行标注所属切片（"slice" 列）；
 * =true：按切片分库写入。切片名取 calnotor.slice.nodes，门店划片取 calnotor.slice.orgs.&lt;切片&gt;（逗号分隔）。
 * 未划入任何切片的门店（如通配 %）及无门店的行属于所有切片。
 */
public abstract class PopModelSliceBase extends BasicComponent {

	/** 不分片：写入当前库 */
	protected static final String NOT_EFFECT = "N/A";

	/**
	 * One helper per component instance; subclasses reach it only through batchInsert.
	 */
	private final BatchInsService batchIns = new BatchInsService();

	/** 按名取存储（如 GlobalStorageOperation） */
	public FStorageOperations getStorageOperationConfig(String name) {
		return getStorageOperations(name);
	}

	protected <E> int batchInsert(FMybatisTemplate storage, Class<E> clz, List<E> rows) {
		return batchIns.batchInsert(storage, clz, rows);
	}

	/**
	 * Both checks read the same property, so at most one is true; any other value or no value
	 * turns both off.
	 */
	protected boolean isReadSlice() {
		return "read".equalsIgnoreCase(EnviromentUtil.getProperty("calnotor.slice.enable"));
	}

	protected boolean isWriteSlice() {
		return "true".equalsIgnoreCase(EnviromentUtil.getProperty("calnotor.slice.enable"));
	}

	/** 切片下的门店（门店划片按部署设置，各企业相同） */
	protected List<String> getOrgCodesBySlice(long ent_id, String slice) {
		List<String> orgs = new ArrayList<String>();
		// A missing property yields an empty string and so an empty list; entries are trimmed and
		// blanks dropped, so "S01, ,S02" gives [S01, S02].
		for (String org : EnviromentUtil.getProperty("calnotor.slice.orgs." + slice, "").split(",")) {
			if (!org.trim().isEmpty()) {
				orgs.add(org.trim());
			}
		}
		return orgs;
	}

	/** 门店 → 切片 */
	private Map<String, String> orgSlices() {
		Map<String, String> map = new HashMap<String, String>();
		for (String slice : SliceBase.getAllSlice()) {
			for (String org : getOrgCodesBySlice(0, slice)) {
				// A store listed under two slices keeps the slice visited last, since put
				// overwrites; codes must match exactly, case included.
				map.put(org, slice);
			}
		}
		return map;
	}

	/** 活动门店涉及的切片；不分片写入（或未配置切片）时为 N/A */
	protected Set<String> getSliceList(List<EvtScopeOrgBean> orgs) {
		Set<String> all = SliceBase.getAllSlice();
		Set<String> slices = new LinkedHashSet<String>();
		// A single N/A is returned instead of an empty set, so callers still loop once and the
		// filters leave the data whole.
		if (!isWriteSlice() || all.isEmpty()) {
			slices.add(NOT_EFFECT);
			return slices;
		}
		Map<String, String> map = orgSlices();
		for (EvtScopeOrgBean org : orgs) {
			String slice = map.get(org.getOrg_code());
			// One store outside every slice, such as a wildcard, sends the event to all slices at
			// once, without checking the remaining stores.
			if (slice == null) {
				return all;
			}
			slices.add(slice);
		}
		// An empty store list also falls back to all slices.
		return slices.isEmpty() ? all : slices;
	}

	/** 读取结果（表名 → 已标注切片的行）中门店表涉及的切片 */
	@SuppressWarnings("unchecked")
	protected Set<String> getSliceList(JSONObject data) {
		// Rows are looked up under the table name taken from EvtScopeOrgBean's annotation and are
		// expected to be maps already tagged by fullFillSlice.
		List<Map<String, Object>> orgs = (List<Map<String, Object>>) data
				.get(AbstractEntityBean.fetchAnnotationTableName(EvtScopeOrgBean.class));
		if (orgs == null || orgs.isEmpty()) {
			return SliceBase.getAllSlice();
		}
		Set<String> slices = new LinkedHashSet<String>();
		for (Map<String, Object> org : orgs) {
			String slice = MapUtils.getString(org, "slice", "");
			// Any untagged store row widens the result to all slices; otherwise the set keeps the
			// slices in the order first seen.
			if (slice.isEmpty()) {
				return SliceBase.getAllSlice();
			}
			slices.add(slice);
		}
		return slices;
	}

	/** 读取切片时按行的 org_code 标注 "slice" */
	protected List<Map<String, Object>> fullFillSlice(List<Map<String, Object>> list) {
		// Tagging happens only in read mode; the maps are changed in place and the same list is
		// returned.
		if (list == null || !isReadSlice()) {
			return list;
		}
		Map<String, String> map = orgSlices();
		for (Map<String, Object> row : list) {
			String slice = map.get(MapUtils.getString(row, "org_code", ""));
			// Rows whose store has no slice get no key, which makes filterSliceData keep them for
			// every slice.
			if (slice != null) {
				row.put("slice", slice);
			}
		}
		return list;
	}

	/** 属于该切片的行："slice" 为空或相同 */
	protected List<Map<String, Object>> filterSliceData(List<Map<String, Object>> list, String slice) {
		return filter(list, slice, row -> MapUtils.getString(row, "slice", ""), false);
	}

	protected List<EvtScopeItemBean> filterItemsSliceData(List<EvtScopeItemBean> items, String slice) {
		// Items and stores carry no slice column, so their slice is worked out from org_code
		// through orgSlices.
		return filter(items, slice, EvtScopeItemBean::getOrg_code, true);
	}

	protected List<EvtScopeOrgBean> filterOrgsSliceData(List<EvtScopeOrgBean> orgs, String slice) {
		return filter(orgs, slice, EvtScopeOrgBean::getOrg_code, true);
	}

	/** key 取行的切片（byOrg 时取门店再换算）；无切片的行留在每个切片 */
	private <T> List<T> filter(List<T> rows, String slice, Function<T, String> key, boolean byOrg) {
		// A null list or the N/A slice returns the very list passed in, not a filtered copy.
		if (rows == null || NOT_EFFECT.equalsIgnoreCase(slice)) {
			return rows;
		}
		// The store map is built once per call rather than once per row.
		Map<String, String> map = byOrg ? orgSlices() : null;
		List<T> result = new ArrayList<T>();
		for (T row : rows) {
			String rowSlice = byOrg ? map.get(key.apply(row)) : key.apply(row);
			// Slice names compare without case: for slice S1, a row tagged s1 or untagged is kept
			// and a row tagged S2 is dropped.
			if (rowSlice == null || rowSlice.isEmpty() || rowSlice.equalsIgnoreCase(slice)) {
				result.add(row);
			}
		}
		return result;
	}
}
