/*
 * Builds database-specific SQL text for MySQL, Oracle and SQLite. For any other or null DBTYPE it
 * returns null, so callers must check the result.
 */
package com.calnotor.omp.event.model.sync;

import com.calnotor.omd.storage.parser.QueryExtractor.DBTYPE;

public class SyncSQLStatement
{
	/**
	 * Each variant aliases its result as utctime, so callers read the same column name on every
	 * database.
	 */
	public static String getUnixTimestamp(DBTYPE dbType)
	{
		if (DBTYPE.MYSQL.equals(dbType)) 
		{
			return "select unix_timestamp() as utctime";
		} 
		else if (DBTYPE.ORACLE.equals(dbType)) 
		{
			return "select utc.curTime as utctime from dual";
		} 
		else if (DBTYPE.SQLITE.equals(dbType)) 
		{
			return "select strftime('%s','now') as utctime";
		} 
		
		return null;
	}	
	
	/**
	 * 根据表名查找所有字段
	 */
	public static String findFieldByTableName(DBTYPE dbType, String table_name)
	{
		// Columns come back as COLUMN_NAME and DATA_TYPE in definition order. The MySQL and SQLite
		// forms restrict to the ompevent schema, and the Oracle form to the current user's tables.
		if (DBTYPE.MYSQL.equals(dbType)) 
		{
			return "SELECT COLUMN_NAME, DATA_TYPE FROM information_schema.COLUMNS where table_name = '" + quoteLiteral(table_name) + "' and table_schema = 'ompevent' order by ordinal_position";
		} 
		else if (DBTYPE.ORACLE.equals(dbType)) 
		{
			return "SELECT COLUMN_NAME, DATA_TYPE FROM user_tab_columns where table_name = '" + quoteLiteral(table_name) + "' order by column_id";
		} 
		else if (DBTYPE.SQLITE.equals(dbType)) 
		{
			return "SELECT COLUMN_NAME, DATA_TYPE FROM table_columns where table_name = '" + quoteLiteral(table_name) + "' and table_schema = 'ompevent' order by ordinal_position";
		} 
		return null;		
	}

	// 转义单引号，防止表名破坏SQL字符串字面量
	private static String quoteLiteral(String value)
	{
		// A name like o'rder becomes o''rder; a null name stays null, and string concatenation
		// then writes 'null' into the query.
		return value == null ? null : value.replace("'", "''");
	}
}
