/*
 * Extends Task with one package-private field holding the publish channel code.
 */
package com.calnotor.omp.eventbus.entity;

import com.calnotor.taskflow.entity.Task;

/*
 * 工单事件发布实体定义
 */
public class PopEventPublishTaskBean extends Task{

	private static final long serialVersionUID = 1920569578948475443L;
	//渠道编码
	String publish_channel;
}
