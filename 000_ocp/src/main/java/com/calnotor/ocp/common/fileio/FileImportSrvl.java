package com.calnotor.ocp.common.fileio;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;

/**
 * The common first step of an Excel import: reads the uploaded files with the import settings of
 * the request and checks the cells against the declared data types.
 */
public class FileImportSrvl {

	/**
	 * param: fields (column names in order; empty = the header row's), fields_name, fields_datatype
	 * (per column: number, date or string; string turns whole numbers into digits), maxrow, esubmit
	 * (Y: the caller rolls back when a row fails). Returns impconfig (esubmit, impfields,
	 * impfields_name, impfields_datatype), imparray (rows that passed), errList (rows that did not,
	 * each with rowno and errmsg) and filename.
	 */
	public JSONObject beforeFileImport(ServiceSession session, JSONObject param, List<FileImportObject> files) throws Exception {
		JSONObject impconfig = new JSONObject();
		impconfig.put("esubmit", param.getString("esubmit"));
		impconfig.put("impfields", param.getString("fields"));
		impconfig.put("impfields_name", param.getString("fields_name"));
		impconfig.put("impfields_datatype", param.getString("fields_datatype"));
		long maxrow = param.getLongValue("maxrow");
		String fields = impconfig.getString("impfields");
		String types = impconfig.getString("impfields_datatype");
		String[] datatypes = types == null ? new String[0] : types.split(",");

		JSONArray imparray = new JSONArray();
		JSONArray errList = new JSONArray();
		StringBuilder filenames = new StringBuilder();
		for (FileImportObject fio : files) {
			filenames.append(filenames.length() > 0 ? "," : "").append(fio.getFilename());
			String[] cols;
			JSONArray rows;
			try (Workbook wb = fio.getFilename().toLowerCase().endsWith(".xlsx") ? new XSSFWorkbook(fio.getStream())
					: new HSSFWorkbook(fio.getStream())) {
				// the types are checked under the columns' names: the fields, or else the header row's
				cols = ExcelUtils.columnNames(wb, fields);
				rows = ExcelUtils.toJSONArray(wb, fields, maxrow);
			}
			for (int i = 0; i < rows.size(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String err = checkTypes(row, cols, datatypes);
				if (err == null) {
					imparray.add(row);
				} else {
					// Row numbers count from 2: row 1 is the header.
					row.put("rowno", i + 2);
					row.put("errmsg", err);
					errList.add(row);
				}
			}
		}
		JSONObject result = new JSONObject();
		result.put("impconfig", impconfig);
		result.put("imparray", imparray);
		result.put("errList", errList);
		result.put("filename", filenames.toString());
		return result;
	}

	/** Converts the row's cells to their declared types in place; the first mismatch as a message, or null. */
	static String checkTypes(JSONObject row, String[] names, String[] datatypes) {
		for (int i = 0; i < names.length && i < datatypes.length; i++) {
			String name = names[i].trim();
			Object v = row.get(name);
			String type = datatypes[i].trim().toLowerCase();
			if (v == null) {
				continue;
			}
			if ("number".equals(type) && !(v instanceof Number)) {
				try {
					row.put(name, Double.valueOf(v.toString().trim()));
				} catch (NumberFormatException e) {
					return "[" + name + "]不是数字: " + v;
				}
			} else if ("date".equals(type) && !(v instanceof Date)) {
				try {
					row.put(name, row.getDate(name));
				} catch (RuntimeException e) {
					return "[" + name + "]不是日期: " + v;
				}
			} else if ("string".equals(type) && !(v instanceof String)) {
				boolean whole = v instanceof Double && !((Double) v).isInfinite() && ((Double) v) == Math.rint((Double) v);
				row.put(name, v instanceof Date ? v : whole ? new BigDecimal(v.toString()).toBigInteger().toString() : v.toString());
			}
		}
		return null;
	}

	/** Records one import (file, bill, counts, operator, ...) in table fileimportlog of the default storage. */
	public void savelog(ServiceSession session, JSONObject json) throws Exception {
		JSONObject row = (JSONObject) json.clone();
		row.put("ent_id", session.getEnt_id());
		FStorageOperations storage = SpringBeanFactory.getBean(BasicComponent.STORAGE, FStorageOperations.class);
		try {
			storage.insert(row, "fileimportlog");
		} finally {
			storage.destroy();
		}
	}
}
