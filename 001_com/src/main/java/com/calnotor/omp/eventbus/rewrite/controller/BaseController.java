/*
 * Gives controllers Spring bean lookups for storage: an FMybatisTemplate by any bean name, and an
 * FStorageOperations under the name in storageOperation.
 */
package com.calnotor.omp.eventbus.rewrite.controller;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;

/**
 * controller 基类 根据controller找到对应的sop与表
 *
 */
public class BaseController
{

	/**
	 * 根据sopname获取FMybatisTemplate实例
	 */
	public FMybatisTemplate getFMybatisTemplate(String sopName)
	{
		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}

	public FStorageOperations getStorageOperations()
	{
		return SpringBeanFactory.getBean(getStorageOperation(), FStorageOperations.class);
	}

	/**
	 * The default bean name; getStorageOperations looks it up on every call.
	 */
	private String storageOperation = "StorageOperation";

	public String getStorageOperation()
	{
		return storageOperation;
	}

}
