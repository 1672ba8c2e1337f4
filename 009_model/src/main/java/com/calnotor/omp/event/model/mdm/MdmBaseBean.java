/*
 * Adds no fields or behaviour; it only gives master-data entities a common abstract type.
 */
package com.calnotor.omp.event.model.mdm;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

/**
 * 主数据视图实体基类：表名取子类的 @Document，字段由查询的 fields 指定
 */
public abstract class MdmBaseBean extends AbstractEntityBean {

	private static final long serialVersionUID = 1L;

}
