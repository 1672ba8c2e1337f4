package com.calnotor.omp.event.model.mdm;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 
 * @category 经营框架（Manaframe）
 * 
 */
@Document(collection = "v_manaframe")
public class ManaframeBean extends MdmBaseBean
{

}
