/*
 * Runs promotion limit checks on pooled LimitCheckPolicy objects, borrowing one per call and
 * returning it afterwards. Orders flagged as limited to their own market go through a per-market
 * pool that is built on first use and cached in a map; all other orders share one pool sized by
 * the constructor. Gain and discount instances are looked up from Spring by name.
 */
package com.calnotor.omp.event.calc;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class LimitCheckPool
{
	private ObjectPool< LimitCheckPolicy > pool;
	private Map< String, ObjectPool< LimitCheckPolicy > > mktpool;
	
	public LimitCheckPool(int poolSize, long maxWait)
	{
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		// Max idle equals max total, so returned policies stay pooled; a borrower waits at most
		// maxWait milliseconds for one.
		config.setMaxTotal(poolSize);
		config.setMaxIdle(poolSize);
		config.setMaxWaitMillis(maxWait);
		pool = new GenericObjectPool< LimitCheckPolicy >(new LimitCheckFactory(), config);

		mktpool = new HashMap< String, ObjectPool< LimitCheckPolicy > >();
	}
	
	// 每个门店单独一个容量为1的池，保证同门店限量检查串行
	protected synchronized ObjectPool< LimitCheckPolicy > getMarketLimitPool(String mkt)
	{
		ObjectPool< LimitCheckPolicy > lcp = null;
		lcp = mktpool.get(mkt);
		// Because the method is synchronized, two threads cannot both create a pool for the same
		// new market.
		if(lcp == null)
		{
			GenericObjectPoolConfig config = new GenericObjectPoolConfig();
			config.setMaxTotal(1);
			config.setMaxIdle(1);
			config.setMaxWaitMillis(10000);
			lcp = new GenericObjectPool< LimitCheckPolicy >(new LimitCheckFactory(), config);
			mktpool.put(mkt, lcp);
		}
		return lcp;
	}
	
	public OrderMainBean checkPromotionLimit(OrderMainBean calc_order,String scene,String market) throws Exception
	{
		LimitCheckPolicy  calc = null;
		ObjectPool< LimitCheckPolicy > lcp = null;
		try
		{
			if(calc_order.isLimit_onlyinmarket())
				lcp = this.getMarketLimitPool(calc_order.getMarket());
			else
				lcp = pool;
			calc = lcp.borrowObject();
			return calc.checkPromotionLimit(calc_order,scene,market);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			
			// Any failure, including a borrow timeout, is rethrown as code 50000.
			throw new ServiceException("50000","checkPromotionLimit:{0}!",ex.getMessage());
		}
		finally
		{
			// calc is null when borrowing failed, so nothing is returned then.
			if (calc != null)
			{
				try
				{
					lcp.returnObject(calc);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public static LimitCheckPool getGainLimitPool()
	{
		return SpringBeanFactory.getBean("GainLimitPool", LimitCheckPool.class);
	}
	
	public static LimitCheckPool getDiscountLimitPool()
	{
		return SpringBeanFactory.getBean("DiscountLimitPool", LimitCheckPool.class);
	}
}
