/*
 * Base for builders that assemble one EntityVirtual: a subclass sets its name in buildBase, fills
 * its virtual field list and class in buildVituals, and build returns the result. The static
 * createSource attaches to a virtual field the IEntitySource bean that its type names in
 * OcpApplicationContext.
 */
package com.calnotor.ocp.entity.filter.builder;

import com.calnotor.ocp.common.util.OcpApplicationContext;
import com.calnotor.ocp.entity.filter.EntityVirtual;
import com.calnotor.ocp.entity.filter.IEntitySource;
import com.calnotor.ocp.entity.filter.VirtualField;

import java.util.Map;

/**
 * 构建虚拟实体类
 * 
 * 
 */
public abstract class AbstractBuilder {

    /**
     * The single object under construction; build returns this same instance, so any later
     * buildBase or buildVituals call keeps changing it.
     */
    protected EntityVirtual entity = new EntityVirtual();

    /**
     * 生成基本信息
     * 
     * @param name
     */
    public abstract void buildBase(String name);

    /**
     * 生成实体虚拟字段信息
     * 
     * @param bean
     * @param configs
     */
    public abstract void buildVituals(Object bean, Map<String, Map<String, String>> configs);

    /**
     * 产生实体对象
     */
    public EntityVirtual build() {
        return entity;
    }

    /**
     * 根据虚拟字段的来源类型创建对应的IEntitySource 来源处理对象
     * <p>
     * 处理 type 格式为： 来源处理对象名称:前缀
     * 
     * @param vf
     */
    public static void createSource(VirtualField vf) {
        String type = vf.getType();
        if (type == null || "".equals(type)) {
            return;
        }
        // Built-in sources use the form name:prefix; for "ocp.filter.comm.db:user" the db bean is
        // attached and the field's type becomes "user", the text after the first colon.
        if (type.equals("ocp.filter.comm.db") || type.startsWith("ocp.filter.comm.db:")) {
            IEntitySource source = (IEntitySource) OcpApplicationContext.getInstance().getBean("ocp.filter.comm.db");
            vf.setSource(source);
            String[] str = type.split(":");
            if (str.length > 1) {
                String prefix = str[1].trim();
                vf.setType(prefix);
            }
        } else if (type.equals("ocp.filter.comm.rest") || type.startsWith("ocp.filter.comm.rest:")) {
            IEntitySource source = (IEntitySource) OcpApplicationContext.getInstance().getBean("ocp.filter.comm.rest");
            vf.setSource(source);
            String[] str = type.split(":");
            if (str.length > 1) {
                String prefix = str[1].trim();
                vf.setType(prefix);
            } else {
                // A bare rest type with no prefix leaves the field with a null type.
                vf.setType(null);
            }
        } else {
            // Any other type is taken as a bean name; if the context has no such bean the field's
            // source is set to null.
            if (OcpApplicationContext.getInstance().contains(type)) {
                IEntitySource source = (IEntitySource) OcpApplicationContext.getInstance().getBean(type);
                vf.setSource(source);
            } else {
                vf.setSource(null);
            }
        }
    }
}
