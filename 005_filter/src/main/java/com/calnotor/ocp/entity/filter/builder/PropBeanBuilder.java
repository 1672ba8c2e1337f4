/*
 * Builds virtual fields for a bean that is a Map with string keys, using a config map from field
 * name to its properties. A first pass keeps each data key that has a config entry whose scope is
 * empty or names this entity. A second pass adds configured fields marked for appending when every
 * field listed in their from value is present in the data. Each kept entry becomes a VirtualField
 * through intField.
 */
package com.calnotor.ocp.entity.filter.builder;

import com.calnotor.ocp.entity.filter.EntityFilterUtils;
import com.calnotor.ocp.entity.filter.VirtualField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 基于JAVA HasMap 虚拟字段构造器
 * 
 * 
 */
public class PropBeanBuilder extends AbstractBuilder {

    public PropBeanBuilder(String name, Object bean, Map<String, Map<String, String>> configs) {
        this.buildBase(name);
        this.buildVituals(bean, configs);
    }

    public PropBeanBuilder() {

    }

    public void buildBase(String name) {
        entity.setName(name);
    }

    public void buildVituals(Object bean, Map<String, Map<String, String>> configs) {
        List<VirtualField> vbs = new ArrayList<>();

        Map data = (Map) bean;
        String name = this.entity.getName();
        Iterator entries = data.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry e = (Map.Entry) entries.next();
            // Keys are cast to String, so a map with any other key type throws here.
            String key = (String) e.getKey();
            Map<String, String> props = configs.get(key);
            if (props == null || props.isEmpty()) {
                continue;
            }

            // scope
            String scope = props.get("scope");
            // An absent or empty scope applies the entry to every entity; otherwise the entity
            // name must equal one of the trimmed parts.
            if (scope != null && !"".equals(scope)) {
                // splitChar
                String splitChar = props.get("splitChar");
                if (splitChar == null || "".equals(splitChar)) {
                    splitChar = ",|\\|";
                }

                String[] scs = scope.split(splitChar);
                boolean isSucc = false;
                for (int i = 0; i < scs.length; i++) {
                    if (name.equals(scs[i].trim())) {
                        isSucc = true;
                        break;
                    }
                }
                if (!isSucc) {
                    continue;
                }
            }

            vbs.add(intField(props, bean));
        }

        // 处理扩展字段
        for (Map.Entry<String, Map<String, String>> e : configs.entrySet()) {
            Map<String, String> props = e.getValue();
            if (props == null || props.isEmpty()) {
                continue;
            }

            // 是否追加字段
            String append = props.get("append");
            // Any append value other than empty, "0" or "false" enables the entry, so "true" and
            // "1" both do.
            if (append == null || "".equals(append) || "0".equals(append) || "false".equals(append)) {
                continue;
            }

            // splitChar：每个配置项的分割默认符
            String splitChar = props.get("splitChar");
            if (splitChar == null || "".equals(splitChar)) {
                splitChar = ",|\\|";
            }

            // from 配置参数字段，保证参数字段存在，其中之一没有则过
            String from = props.get("from");
            String fs[] = from.split(splitChar);

            List<String> flds = new ArrayList<>();
            for (int i = 0; i < fs.length; i++) {
                String fld = fs[i].trim();
                if ("".equals(fld)) {
                    continue;
                }
                flds.add(fld);
            }
            if (flds.isEmpty()) {
                continue;
            }

            // Counts the from fields found in the data, stopping at the first one missing; for
            // from "a, b|c" with only a and b present, step ends at 2, which differs from 3, so
            // the entry is skipped.
            int step = 0;
            for (String fld : flds) {
                if (data.containsKey(fld)) {
                    step++;
                } else {
                    break;
                }
            }
            if (step != flds.size()) {
                continue;
            }
            vbs.add(intField(props, bean));
        }
        entity.setVirtuals(vbs);
        // The entity class is the map's own class, such as HashMap.
        entity.setClz(data.getClass());
    }

    /**
     * 初始化字段
     * 
     * @param props
     * @param bean
     */
    VirtualField intField(Map<String, String> props, Object bean) {
        // Methods are resolved against the map's class, then the key list is built and the source
        // attached.
        VirtualField vf = new VirtualField(props);
        EntityFilterUtils.getFromMethod(vf, bean.getClass());
        EntityFilterUtils.getSetMethod(vf, bean.getClass());
        EntityFilterUtils.getFormatMethod(vf, bean.getClass());
        EntityFilterUtils.keyList(vf, vf.getKeyval());

        createSource(vf);
        return vf;
    }
}
