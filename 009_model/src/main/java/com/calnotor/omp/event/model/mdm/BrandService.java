/*
 * Brand query service that inherits all its query methods from MdmBaseService for BrandBean.
 */
package com.calnotor.omp.event.model.mdm;

import org.springframework.stereotype.Component;

@Component("calnotor.omp.mdm.brand")
public class BrandService extends MdmBaseService<BrandBean>
{
}
