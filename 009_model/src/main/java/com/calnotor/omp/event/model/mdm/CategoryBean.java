package com.calnotor.omp.event.model.mdm;

import org.springframework.data.mongodb.core.mapping.Document;

/** 
 * @category 商品分类（Category）
 * 
 */
@Document(collection = "v_category")
public class CategoryBean extends MdmBaseBean
{

}
