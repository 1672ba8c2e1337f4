/*
 * Registers the channel dictionary service under the bean name omp.work.channel; all its behavior
 * comes from the inherited generic service for ChannelBean.
 */
package com.calnotor.omp.work.componet;

import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.omp.work.entity.common.ChannelBean;
import com.calnotor.omp.work.service.ChannelService;

import org.springframework.stereotype.Component;

@Component("omp.work.channel")
/**
 * @ClassName: 渠道字典 @Description: 获取和操作渠道字典数据的组件类，用于维护系统中渠道的基础信息
 */
public class ChannelServiceImpl extends BasicComponentService<ChannelBean> implements ChannelService { 

}
