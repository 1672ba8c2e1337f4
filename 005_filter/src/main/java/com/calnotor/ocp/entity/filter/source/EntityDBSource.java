/*
 * Loads a lookup map for a virtual field from a relational table: it generates SELECT statements
 * from the field's key columns, value column (`getTo`) and table name (`getMethod`), then opens a
 * JDBC connection chosen by the field's type. `fetch` and `batch` both execute the generated
 * full-table query and map the concatenated key columns of each row to its last column.
 * `createFetch` also prepares a parameterised form with `#{...}` placeholders, while `fetch` only
 * executes the batch form. Failures are printed, and the caller gets whatever rows were read
 * before the error.
 */
package com.calnotor.ocp.entity.filter.source;

import com.calnotor.ocp.common.util.OcpApplicationContext;
import com.calnotor.ocp.entity.filter.IEntitySource;
import com.calnotor.ocp.entity.filter.VirtualField;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class EntityDBSource implements IEntitySource {

	@Autowired
	private Environment env;
	
	@Override
	public void init() {}
	
	/**
	 * Reads "<prefix>.url" and its siblings first, then "calnotor.dataSource.<prefix>.*"; only when
	 * both yield an empty url is a DataSource bean named by the prefix used.
	 */
	private Connection getConn(String prefix) throws Exception {
		String driverClass = env.getProperty(prefix + ".driverClassName");
		String username = env.getProperty(prefix + ".username");
		String password = env.getProperty(prefix + ".password");
		String url = env.getProperty(prefix + ".url");
		
		if (url == null || "".equals(url)) {
			driverClass = env.getProperty("calnotor.dataSource." + prefix + ".driverClassName");
			username = env.getProperty("calnotor.dataSource." + prefix + ".username");
			password = env.getProperty("calnotor.dataSource." + prefix + ".password");
			url = env.getProperty("calnotor.dataSource." + prefix + ".url");			
		}
				
		if (url != null && !"".equals(url)) {
			// A missing `driverClassName` property makes this call throw, and `fetch` catches and
			// prints the exception.
			Class.forName(driverClass);
			return DriverManager.getConnection(url,
					username, password);
		}
		// no connection properties configured: fall back to a DataSource bean named by the prefix
		DataSource  ds = (DataSource) OcpApplicationContext.getInstance().getBean(prefix);
		return ds.getConnection();
	}
	
	@Override
	public Map<String, Object> batch(VirtualField v, List<Map<String, Object>> beans) {
		// The bean list is not consulted, so every bean is served by the same full-table map.
		return fetch(v, null);
	}

	@Override
	public Map<String, Object> fetch(VirtualField v, Map<String, Object> props) {
		Map<String, Object> data = new HashMap<String, Object>();
		// Both SQL forms are generated only when absent, and the batch form must exist before
		// `prepareStatement` below.
		createFetch(v);
		createBatch(v);
		Connection conn = null;
		try {
			conn = getConn(v.getType());
			// Autocommit is turned off so that drivers which stream with a fetch size only inside
			// a transaction read the rows in chunks of 8192.
			conn.setAutoCommit(false);
			PreparedStatement ps0 = conn.prepareStatement(v.getBatch(),ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			ps0.setFetchSize(8192);
			ResultSet rs = ps0.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			int cf = meta.getColumnCount();
			// all columns but the last form the key, the last column is the value
			while(rs.next()) {
				String key = "";
				// If the key columns return "A1" and "EU", the key is "A1EU"; a NULL column
				// appends the text "null".
				for(int i=0;i<cf-1;i++) key += rs.getString(i+1);
				Object val = rs.getObject(cf);
				// NULL values become "" so the map holds no nulls, and a duplicate key keeps the
				// later row.
				if (val == null) val = "";
				data.put(key,val);
			}
			rs.close();
			ps0.close();
			
		} catch(Exception x) {
			x.printStackTrace();
		}finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception x) {}
			}
		}
		return data;
	}
	
    public static void createFetch(VirtualField vf) {
    	String fetch = vf.getFetch();
    	// A fetch query that is already configured is left unchanged.
    	if (fetch != null && !"".equals(fetch)) return;
		// The from fields and key columns are split on commas or pipes and paired by position, so
		// the key list needs at least as many entries as the from list.
		String[] fs = vf.getFrom().split(",|\\|");
		String[] vfs = vf.getKey().split(",|\\|");
		String wh = "";
		String fl = "";
		for(int i=0;i<fs.length;i++) {
			String item = fs[i].trim();
			String vs = vfs[i].trim();
			wh += vs+"=#{"+item+"}";
			fl += vs+",";
			if (i != fs.length-1) wh += " and ";
		}
		fl += vf.getTo();
		// With from "a,b", key "x|y", to "v" and method "t", the result is "select x,y,v from t
		// where x=#{a} and y=#{b}".
		vf.setFetch("select " + fl + " from " + vf.getMethod() + " where " + wh);
    }
    
    public static void createBatch(VirtualField vf) {
    	String batch = vf.getBatch();
    	if (batch != null && !"".equals(batch)) return;
		String[] vfs = vf.getKey().split(",|\\|");
		String fl = "";
		for(int i=0;i<vfs.length;i++) {
			String vs = vfs[i].trim();
			fl += vs+",";
		}
		fl += vf.getTo();
		// With key "x|y", to "v" and method "t", the result is "select x,y,v from t", and the
		// value column must stay last because `fetch` reads it as the value.
		vf.setBatch("select " + fl + " from " + vf.getMethod());
    }
}
