/*
 * Builds an entity from a list of virtual fields handed in by the caller instead of reading them
 * from annotations or config, resolving each field's methods against the bean's class and
 * attaching its source.
 */
package com.calnotor.ocp.entity.filter.builder;

import com.calnotor.ocp.entity.filter.EntityFilterUtils;
import com.calnotor.ocp.entity.filter.VirtualField;

import java.util.List;
import java.util.Map;

/**
 * 基于虚拟字段列表的JAVA Bean 虚拟字段构造器
 * 
 * 
 */
public class VirtualBeanBuilder extends AbstractBuilder {

    private List<VirtualField> vflds;

    public VirtualBeanBuilder(String name, Object bean, List<VirtualField> vflds) {
        this.vflds = vflds;
        this.buildBase(name);
        this.buildVituals(bean, null);
    }

    public void buildBase(String name) {
        entity.setName(name);
    }

    public void buildVituals(Object bean, Map<String, Map<String, String>> configs) {
        // The caller's list is stored as is, and its fields are changed in place by the resolution
        // below.
        entity.setVirtuals(vflds);
        entity.setClz(bean.getClass());
        for (VirtualField vf : vflds) {
            EntityFilterUtils.getFromMethod(vf, bean.getClass());
            EntityFilterUtils.getSetMethod(vf, bean.getClass());
            EntityFilterUtils.getFormatMethod(vf, bean.getClass());
            EntityFilterUtils.keyList(vf, vf.getKeyval());
            createSource(vf);
        }
    }

}
