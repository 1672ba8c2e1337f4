/*
 * Holds the per-thread routing key that DynamicDataSource reads, plus the process-wide list of
 * database keys that DatasourceConfig publishes at startup.
 */
package com.calnotor.omp.eventbus.config;

import org.apache.commons.lang3.ArrayUtils;

public class DatabaseContextHolder {	
    /**
     * Each thread sees only its own key; clear it after use so a pooled thread does not carry it
     * into its next task.
     */
    private static final ThreadLocal<String> contextHolder = new ThreadLocal<>();
    
    private static String[] dbKeys;
    
    public static void setDatabaseType(String type) {
        contextHolder.set(type);
    }
    public static String getDatabaseType() {
        return contextHolder.get();
    }
    public static void clearLocalDatabaseType() {
        contextHolder.remove();
    }
    
	public static String[] getDbKeys() {
		return dbKeys;
	}
	public static void setDbKeys(String[] dbKeys) {
		DatabaseContextHolder.dbKeys = dbKeys;
	}
	
    /**
     * Returns false while dbKeys is still unset, because ArrayUtils.contains treats a null array
     * as empty.
     */
    public static boolean contains(String db) {
    	return ArrayUtils.contains(dbKeys, db);
    }
}
