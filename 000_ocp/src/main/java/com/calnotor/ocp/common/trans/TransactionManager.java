package com.calnotor.ocp.common.trans;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import com.calnotor.ocp.common.util.SpringBeanFactory;

/**
 * Programmatic transactions on the program's transaction manager (bean "transactionManager", else
 * the one of its type). Each newTransaction is a transaction of its own, apart from any running one.
 */
public class TransactionManager {

	static PlatformTransactionManager manager() {
		ApplicationContext ctx = SpringBeanFactory.getContext();
		// Looked up on every call, so SpringBeanFactory must hold the context first. The named
		// bean wins when there are several managers.
		return ctx.containsBean("transactionManager")
				? ctx.getBean("transactionManager", PlatformTransactionManager.class)
				: ctx.getBean(PlatformTransactionManager.class);
	}

	public static TransactionStatus newTransaction() {
		// REQUIRES_NEW suspends any outer transaction until this one ends. The caller must end it
		// with commit or rollback on the same thread.
		return manager().getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
	}

	public static void commit(TransactionStatus status) {
		manager().commit(status);
	}

	public static void rollback(TransactionStatus status) {
		manager().rollback(status);
	}
}
