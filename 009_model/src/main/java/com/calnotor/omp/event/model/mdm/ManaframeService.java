package com.calnotor.omp.event.model.mdm;

import org.springframework.stereotype.Component;

/**
 * 
 * @category 经营框架（Manaframe）查询服务
 * 
 */
@Component("calnotor.omp.mdm.manaframe")
public class ManaframeService extends MdmBaseService<ManaframeBean>
{

}
