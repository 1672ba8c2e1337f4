/*
 * Groups an entity name and its class with the list of VirtualField entries that describe its
 * derived fields. The list stays null until setVirtuals is called.
 */
package com.calnotor.ocp.entity.filter;

import java.util.List;

/**
 * 虚拟实体：实体名称、类及其虚拟字段
 */
public class EntityVirtual {
    private String name;
    private Class<?> clz;
    private List<VirtualField> virtuals;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setClz(Class<?> clz) {
        this.clz = clz;
    }

    public List<VirtualField> getVirtuals() {
        return virtuals;
    }

    public void setVirtuals(List<VirtualField> virtuals) {
        this.virtuals = virtuals;
    }
}
