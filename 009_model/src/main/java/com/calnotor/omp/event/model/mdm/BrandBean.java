/*
 * Brand record mapped to the v_brand collection, with no fields of its own.
 */
package com.calnotor.omp.event.model.mdm;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "v_brand")
public class BrandBean extends MdmBaseBean
{

}
