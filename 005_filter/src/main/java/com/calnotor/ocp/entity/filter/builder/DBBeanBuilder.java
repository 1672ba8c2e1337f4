/*
 * Builds virtual fields from Virtual annotations as its parent does, but takes the entity name
 * from EntityFilterUtils.fetchName on the bean's class rather than from the caller.
 */
package com.calnotor.ocp.entity.filter.builder;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.entity.filter.EntityFilterUtils;

import java.util.Map;

/**
 * 基于数据库字段注解表的虚拟JAVA Bean
 * 
 * 
 */
public class DBBeanBuilder extends AnnoBeanBuilder {

    public DBBeanBuilder(AbstractEntityBean bean, Map<String, Map<String, String>> configs) {
        super.buildBase(EntityFilterUtils.fetchName(bean.getClass()));
        super.buildVituals(bean, configs);
    }

    public DBBeanBuilder(Class<?> clz, Map<String, Map<String, String>> configs) {
        super.buildBase(EntityFilterUtils.fetchName(clz));
        super.buildVituals(clz, configs);
    }
}
