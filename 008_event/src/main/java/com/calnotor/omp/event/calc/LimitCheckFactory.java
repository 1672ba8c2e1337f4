/*
 * Builds LimitCheckPolicy objects for a commons-pool2 pool: each create fetches the bean named
 * LimitCheckPolicy through the Spring bean lookup, and wrap puts it in a default pooled wrapper.
 */
package com.calnotor.omp.event.calc;

import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class LimitCheckFactory extends BasePooledObjectFactory<LimitCheckPolicy>
{
	@Override
	public LimitCheckPolicy create() throws Exception
	{
		return SpringBeanFactory.getBean("LimitCheckPolicy", LimitCheckPolicy.class);
	}

	@Override
	public PooledObject<LimitCheckPolicy> wrap(LimitCheckPolicy policy)
	{
		return new DefaultPooledObject<LimitCheckPolicy>(policy);
	}
}
