package com.calnotor.omp.event.model.mdm;

import org.springframework.stereotype.Component;

/** 
 * @category 商品分类（Category）查询服务
 * 
 */
@Component("calnotor.omp.mdm.category")
public class CategoryService extends MdmBaseService<CategoryBean>
{

}
