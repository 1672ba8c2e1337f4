/*
 * Fills virtual fields on beans, maps and lists by looking up a value for each record. init reads
 * the virtual.field.* settings from the Spring environment into the shared configs map, which is
 * handed to the builders. Each filter overload resolves an EntityVirtual description, built once
 * per name and kept in the static beans map. filterData then picks the fields, and fillData
 * resolves each value through a per-field cache. That cache is loaded from the field's source on
 * first use and reloaded on a miss at most once every ten minutes.
 */
package com.calnotor.ocp.entity.filter;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.entity.filter.builder.AbstractBuilder;
import com.calnotor.ocp.entity.filter.builder.AnnoBeanBuilder;
import com.calnotor.ocp.entity.filter.builder.DBBeanBuilder;
import com.calnotor.ocp.entity.filter.builder.PropBeanBuilder;
import com.calnotor.ocp.entity.filter.builder.VirtualBeanBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

public class EntityFilterService implements IEntityFilterService {

	/**
	 * Per field key, the trimmed settings read by init. It is static, so it is shared by every
	 * instance and given to each builder.
	 */
	private static Map<String,Map<String,String>> configs = new HashMap<String,Map<String,String>>();
	
	/**
	 * Built descriptions, keyed by the name each one reports and filled lazily under a lock on
	 * this map.
	 */
	private static Map<String,EntityVirtual> beans = new HashMap<String,EntityVirtual>();
	
	/**
	 * Per field name, the lookup map returned by its source, keyed by the same key string that
	 * fillData computes for a record.
	 */
	private static Map<String,Map<String,Object>> caches = new HashMap<String, Map<String,Object>>();
	
	/**
	 * Per field name, the time in milliseconds when its cache was last loaded; refreshCache
	 * measures the cache's age from it.
	 */
	private static Map<String,Long> cacheElapse = new HashMap<String, Long>();
	
	/**
	 * Minimum age of a cache, in whole minutes, before a miss may reload it.
	 */
	private static int CONST_ELAPSE_CACHE = 10;
	
	@Autowired
	private Environment env;
	
	@Override
	public void init() {

		String[] fs;
		String fl,na;
		int sl,e;
		Map<String,String> ksMap,props;
		
		/* 读取配置 */
		String list = env.getProperty("virtual.field.list");
		// A missing list is treated as empty, so only the keys found among the property names are
		// used.
		if (list == null) {
			list = "";
		}
		
		// 14, the length of the prefix, so substring(sl, e) strips it.
		sl = "virtual.field.".length();
	
		ksMap = new TreeMap<String,String>();
		
		// The env field must be an AbstractEnvironment or this cast fails; sources that cannot
		// list their names are skipped, so their keys are found only through virtual.field.list.
		for (PropertySource<?> propertySource : ((AbstractEnvironment)env).getPropertySources()) {
			if (propertySource instanceof EnumerablePropertySource) {
				String[] propertyNames = ((EnumerablePropertySource<?>) propertySource).getPropertyNames();
				for (String name : propertyNames) {
					if (name.startsWith("virtual.field.")) {
						// The key is the text between the prefix and the last dot.
						// virtual.field.dept.name gives dept, and virtual.field.a.b.to gives a.b.
						// virtual.field.list is skipped because its last dot is at index 13, below
						// sl.
						e = name.lastIndexOf(".");
						if (e >= sl) {
							na = name.substring(sl,e);
							ksMap.put(na,na);
						}
					}
				}
			}
		}
			
		// The explicit list may separate keys with commas or pipes. The TreeMap merges them with
		// the scanned keys, dropping duplicates and sorting them.
		fs = list.split(",|\\|");
		
		for (int i = 0 ; i < fs.length; i ++) {
			fl = fs[i].trim();
			ksMap.put(fl,fl);
		}
		
		for (Map.Entry<String,String> entry:ksMap.entrySet()){
			fl = entry.getKey();
			
			// Blank keys, such as those from an empty list or a trailing comma, are skipped.
			if ("".equals(fl)) {
				continue;
			}
			
			props = new HashMap<String,String>();
			
			// Every setting is stored trimmed, and a missing one is stored as an empty string
			// rather than null.
			props.put("append",trim(env.getProperty("virtual.field."+fl+".append")));
			props.put("scope",trim(env.getProperty("virtual.field."+fl+".scope")));
			props.put("name",trim(env.getProperty("virtual.field."+fl+".name")));
			props.put("type",trim(env.getProperty("virtual.field."+fl+".type")));
			props.put("method",trim(env.getProperty("virtual.field."+fl+".method")));
			props.put("from",trim(env.getProperty("virtual.field."+fl+".from")));
			props.put("to",trim(env.getProperty("virtual.field."+fl+".to")));
			props.put("key",trim(env.getProperty("virtual.field."+fl+".key")));
			props.put("fetch",trim(env.getProperty("virtual.field."+fl+".fetch")));
			props.put("batch",trim(env.getProperty("virtual.field."+fl+".batch")));
			props.put("format",trim(env.getProperty("virtual.field."+fl+".format")));
			props.put("keyval",trim(env.getProperty("virtual.field."+fl+".keyval")));
			props.put("splitChar",trim(env.getProperty("virtual.field."+fl+".splitChar")));
			props.put("fmtEmpty",trim(env.getProperty("virtual.field."+fl+".fmtEmpty")));
			props.put("nullEmpty",trim(env.getProperty("virtual.field."+fl+".nullEmpty")));
			
			// Without a name setting, the field is named after its key.
			na = props.get("name");
			if (na == null || "".equals(na.trim())){
				props.put("name",fl);
			}
			
			synchronized(configs) {
				configs.put(fl, props);
			}
		}
	}
	
	/**
	 * Null-safe trim, applied to every setting value.
	 */
	public static String trim(String str) {
		
		if (str == null) {
			return "";
		} 
		
		return str.trim();
	}
	
	/**
	 * Takes the name from the bean's class but picks the builder by the bean's runtime type, as
	 * the instance overload below does.
	 */
	public static EntityVirtual getVirtual(Object bean) {
		
		Class<?> clz = bean.getClass();
		String name = EntityFilterUtils.fetchName(clz);
		return getVirtual(name,bean,null);
	}
	
	public static EntityVirtual getVirtual(Class<?> clz) {
		
		String name = EntityFilterUtils.fetchName(clz);
		return getVirtual(name,clz);
	}
	
	/**
	 * Double-checked lookup: the unlocked read serves the common case, and the second read inside
	 * the lock stops two threads from building the same entry. Entity bean classes go to
	 * DBBeanBuilder and any other class to AnnoBeanBuilder. A null or empty name returns null,
	 * which every filter method treats as nothing to do.
	 */
	public static EntityVirtual getVirtual(String name,Class<?> clz) {
		
		if (name == null || "".equals(name)) {
			return null;
		}
		
		EntityVirtual entity = beans.get(name);
		
		if (entity == null) {
			synchronized(beans) {
				entity = beans.get(name);
				if (entity == null) {
					AbstractBuilder builder;
					if (AbstractEntityBean.class.isAssignableFrom(clz)) {
						builder = new DBBeanBuilder(clz,configs);
					} else {
						builder = new AnnoBeanBuilder(name,clz,configs);
					}
					entity = builder.build();
					// The entry is stored under the name the built entity reports, so a later
					// lookup finds it only when that name equals the requested one.
					beans.put(entity.getName(), entity);
				}
			}
		}
		
		return entity;
	}
	
	/**
	 * Picks the builder by instance: a non-empty vfld wins, then Map instances use the property
	 * settings, entity beans the DB builder, and anything else AnnoBeanBuilder. Once a name is
	 * cached, a later call with a different vfld still gets the first description.
	 */
	public static EntityVirtual getVirtual(String name,Object bean,List<VirtualField> vfld) {
		
		if (name == null || "".equals(name)) {
			return null;
		}
		
		EntityVirtual entity = beans.get(name);
		
		if (entity == null) {
			synchronized(beans) {
				entity = beans.get(name);
				if (entity == null) {
					AbstractBuilder builder;
					if (vfld != null && !vfld.isEmpty()) {
						builder = new VirtualBeanBuilder(name,bean,vfld);
					} else { 
						if (bean instanceof Map) { 
							builder = new PropBeanBuilder(name,bean,configs); 
						} else if (bean instanceof AbstractEntityBean) { 
							builder = new DBBeanBuilder((AbstractEntityBean)bean,configs); 
						} else { 
							builder = new AnnoBeanBuilder(name,bean,configs);
						}
					}
					entity = builder.build();
					beans.put(entity.getName(), entity);
				}
			}
		}
	
		return entity;
	}
	
	/**
	 * Null data, or an entity without virtual fields, leaves the data unchanged.
	 */
	private void filterData(EntityVirtual entity,Object data,String items) {
		
		if (data == null) {
			return;
		}
		
		List<VirtualField> vfld = entity.getVirtuals();
		if (vfld == null || vfld.isEmpty()) {
			return;
		}
		
		// A non-empty items string narrows the fields to those named, in the order items lists
		// them. For example, dept|org against virtuals dept and user keeps only dept. A string
		// naming none of them fills nothing.
		if (items != null && items.length() > 0) {
			
			String vf;
			String[] vfs = items.split(",|\\|");
			List<VirtualField> _vfld = new ArrayList<VirtualField>();
			
			for (int i = 0; i <vfs.length ; i ++) {
				vf = vfs[i].trim();
				for (int j = 0 ; j < vfld.size(); j ++) {
					if (vf.equals(vfld.get(j).getName())) {
						_vfld.add(vfld.get(j));
					}
				}
			}
			vfld = _vfld;
			if (vfld.isEmpty()) {
				return;
			}
		}
		
		if (data instanceof List) {
			
			List<?> list = (List<?>)data;
			if (list.isEmpty()) {
				return;
			}
			
			// Every row gets every selected field, all using the one description resolved by the
			// caller.
			for (Object row : list) {
				for (VirtualField v:vfld) {
					fillData(v,row);
				}
			}
			
		} else {
			for (VirtualField v:vfld) {
				fillData(v,data);
			}
		}	
	}
	
	/**
	 * Resolves one field for one record by trying four places in turn: the cache, then a cache
	 * loaded if absent, then a reloaded cache, and last the field's fallback patterns.
	 */
	private void fillData(VirtualField v,Object data) {
		
		Object val;
		Map<String,Object> kv,rs;
		
		String keys = EntityFilterUtils.getKeystr(data,v);
		
		val = fromCache(v,keys);
		
		// fetchData loads the cache only if none exists yet. If the key is still missing,
		// refreshCache reloads, but only when the cache is at least ten minutes old.
		if (val == null) {
			kv = EntityFilterUtils.getKeyval(data,v);
			
			rs = fetchData(v, kv);
			val = rs.get(keys);
			if (val == null) {
				rs = refreshCache(v, kv);
				val = rs.get(keys);
			}
		}
		
		// Every pattern is tested without stopping, so the last match supplies the value. A
		// pattern matches if end is set and the key ends with it, if start is set and the key
		// starts with it, or if its regex is found anywhere in the key.
		if (val == null) {
			
			int size = v.kvList.size();
			for (int i = 0 ; i < size; i ++) {
				KeyVal kv1 = v.kvList.get(i);
				if (kv1.end && keys.endsWith(kv1.pattern) ||
					kv1.start && keys.startsWith(kv1.pattern) ||
					kv1.ps.matcher(keys).find()) {
					val = kv1.val;
				}
			}
		}
		
		// The value is written even when it is still null.
		EntityFilterUtils.setValue(data, v, val);
	}
	
	@Override
	public void filter(Object data,String items) {
		
		if (data == null) {
			return;
		}
		
		// Map data is skipped here; maps are filled only through the overloads that take a name.
		if (data instanceof Map) {
			return;
		}
		
		EntityVirtual entity = getVirtual(data);
		if (entity == null) {
			return;
		}
		
		this.filterData(entity, data, items);
	}
	
	@Override
	public void filter(Object data) {
		
		this.filter(data,"");
	}
	
	@Override
	public void filter(List list,String items) {
		
		if (list == null || list.isEmpty()) {
			return;
		}
		
		// The first row chooses the description for the whole list, and if that row is a Map the
		// list is left unchanged.
		Object row = list.get(0);
		if (row instanceof Map) {
			return;
		}
		
		EntityVirtual entity = getVirtual(row);
		if (entity == null) {
			return;
		}
		
		this.filterData(entity, list, items);
	}
	
	@Override
	public void filter(List list) {
		
		this.filter(list,"");
	}
	
	@Override
	public void filter(String name,Object data,String items) {
		
		if (data == null) {
			return;
		}
		
		EntityVirtual entity = getVirtual(name,data,null);
		if (entity == null) {
			return;
		}
		
		this.filterData(entity, data, items);
	}
	
	@Override
	public void filter(String name,Object data) {
		
		this.filter(name,data,"");
	}
	
	@Override
	public void filter(String name,List list,String items) {
		
		if (list == null || list.isEmpty()) {
			return;
		}
		
		// Rows are expected to be maps: the first row is cast to Map, and an empty first row stops
		// the filter.
		Map row = (Map)list.get(0);
	
		EntityVirtual entity = getVirtual(name,row,null);
		if (row == null || row.isEmpty() || entity == null) {
			return;
		}
		
		this.filterData(entity, list, items);
	}
	
	@Override
	public void filter(String name,List list) {
		
		this.filter(name,list,"");
	}
	
	@Override
	public void filter(String name,Object bean,List<VirtualField> vfld,String items) {
		
		if (bean == null) {
			return;
		}
		
		EntityVirtual entity = getVirtual(name,bean,vfld);
		if (entity == null) {
			return;
		}
		
		this.filterData(entity, bean, items);
	}
	
	@Override
	public void filter(String name,Object bean,List<VirtualField> vfld) {
		
		// Null items means no narrowing, so every field of the description is filled.
		this.filter(name,bean,vfld,null);
	}
	
	@Override
	public void filter(String name,List list,List<VirtualField> vfld,String items) {
		
		if (list == null || list.isEmpty()) {
			return;
		}
		
		Object row = list.get(0);
		if (row == null) {
			return;
		}
			
		EntityVirtual entity = getVirtual(name,row,vfld);
		if (entity == null) {
			return;
		}
		
		this.filterData(entity, list, items);
	}
	
	@Override
	public void filter(String name,List list,List<VirtualField> vfld) {
		
		this.filter(name,list,vfld,null);
	}
	
	@Override
	public void filter(Object data,Class<?> clz, String items) {
		
		// The description comes from the given class rather than from the data, which lets a Map
		// class be rejected before any lookup.
		if (data == null || Map.class.isAssignableFrom(clz)) {
			return;
		}
		
		EntityVirtual entity = getVirtual(clz);
		if (entity == null) {
			return;
		}
		
		this.filterData(entity, data, items);
	}
	
	@Override
	public void filter(Object data,Class<?> clz) {
		
		this.filter(data,clz,null);
	}
	
	@Override
	public void filter(List list,Class<?> clz, String items) {
		
		if (list == null || list.isEmpty() || Map.class.isAssignableFrom(clz)) {
			return;
		}

		EntityVirtual entity = getVirtual(clz);
		if (entity == null) {
			return;
		}
		
		this.filterData(entity, list, items);
	}
	
	@Override
	public void filter(List list,Class<?> clz) {
		
		this.filter(list,clz,null);
	}
	
	/**
	 * Returns null both when the field has no cache yet and when the key is absent, and fillData
	 * treats either one as a miss.
	 */
	public Object fromCache(VirtualField v ,String keys) {
	
		Map<String,Object> data = caches.get(v.getName());
		if (data == null) {
			return null;
		}
		return data.get(keys);
	}
	
	/**
	 * Loads a field's whole lookup map from its source once and records the load time. Later calls
	 * return the cached map even if it lacks the key.
	 */
	private Map<String,Object> fetchData(VirtualField v,Map<String,Object> prop) {
	
		String name = v.getName();
		
		Map<String,Object> data = caches.get(name);
	
		if (data == null) {
			synchronized(caches) {
				data = caches.get(name);
				if (data == null) {
					data = v.getSource().fetch(v, prop);
					caches.put(name,data);
					cacheElapse.put(name, System.currentTimeMillis());
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Reloads only when the last load is at least CONST_ELAPSE_CACHE whole minutes old. A cache
	 * loaded 9 min 59 s ago gives 9 and is returned as it is, while at 10 min the source is
	 * fetched again.
	 */
	private Map<String,Object> refreshCache(VirtualField v,Map<String,Object> prop) {
		
		String name = v.getName();
		long c = System.currentTimeMillis();
		Long o = cacheElapse.get(name);
		
		if (o != null && (c-o)/1000/60 < CONST_ELAPSE_CACHE) {
			return caches.get(name);
		}
		
		Map<String,Object> data ;
		
		synchronized(caches) {
			// The age is checked again inside the lock, so when several threads miss at the same
			// time the source is fetched only once.
			o = cacheElapse.get(name);
			if (o != null && (c-o)/1000/60 < CONST_ELAPSE_CACHE) {
				data =  caches.get(name);
			} else {
				data = v.getSource().fetch(v, prop);
				caches.put(name,data);
				cacheElapse.put(name, System.currentTimeMillis());
			}
		}
		
		return data;
	}
}
