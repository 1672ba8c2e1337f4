/*
 * Order header stored in the "saleorders" MongoDB collection, built from a plain OrderMainBean by
 * copying its matching properties and adding a processing status.
 */
package com.calnotor.omp.event.component.ext.mall;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.io.Serializable;

import org.springframework.beans.BeanUtils;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "saleorders")
public class MallOrderMainBean extends OrderMainBean implements Serializable,Cloneable{

	String proc_status;
	
	/**
	 * Deep copy through a JSON round trip: the bean is serialized and parsed back into a new
	 * MallOrderMainBean, so nested lists are separate objects.
	 */
	@Override
	public MallOrderMainBean clone()
	{
		//克隆对象
		return StorageUtils.parseBeanObject(JSON.toJSONString(Utils.toNormalJSONObject(this)), MallOrderMainBean.class);
	}
	
	/**
	 * BeanUtils copies property values by reference, so nested lists stay shared with the source
	 * order.
	 */
	public MallOrderMainBean(OrderMainBean order)
	{
		//复制公共属性
		BeanUtils.copyProperties(order, this);
	}

	@Override
	public String getProc_status() {
		return proc_status;
	}

	@Override
	public void setProc_status(String proc_status) {
		this.proc_status = proc_status;
	}
}
