package com.calnotor.omp.report;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.ReportServiceImpl;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Base of the report components: runs a report query and exports its rows to Excel.
 */
public abstract class ReportBase extends ReportServiceImpl {

	/**
	 * Runs the mapped statement "sqlid" with the request (plus the session's ent_id) as parameters
	 * and writes the columns "fields" (comma separated, headed by "fields_name" when given) of every
	 * row to an .xlsx file in the temp folder. Returns the path of the file.
	 */
	public String exportExcel(ServiceSession session, JSONObject jsonparam) throws Exception {
		// These are checked first; a missing sqlid or fields would otherwise fail later inside
		// split or the query.
		checkRequired(jsonparam, "sqlid", "fields");
		String[] fields = jsonparam.getString("fields").split(",");
		String[] titles = jsonparam.containsKey("fields_name") ? jsonparam.getString("fields_name").split(",") : fields;
		// Each title must pair with exactly one column, so fields "a,b" with fields_name "A" is
		// rejected.
		if (titles.length != fields.length) {
			throw new ServiceException("10000", "{0} does not match {1}", "fields_name", "fields");
		}
		// This is a copy, so adding ent_id leaves the request untouched. The session's ent_id
		// replaces any ent_id the request sent.
		Map<String, Object> para = new HashMap<String, Object>(jsonparam);
		para.put("ent_id", session.getEnt_id());
		List<Map<String, Object>> rows = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate()
				.selectList(jsonparam.getString("sqlid"), para);
		// File.createTempFile needs a prefix of at least three characters, so a one-character
		// sqlid fails here.
		File file = File.createTempFile(jsonparam.getString("sqlid") + "_", ".xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = book.createSheet();
			Row head = sheet.createRow(0);
			for (int i = 0; i < titles.length; i++) {
				head.createCell(i).setCellValue(titles[i].trim());
			}
			for (int r = 0; r < rows.size(); r++) {
				// Row 0 holds the titles, so data row r goes to sheet row r + 1.
				Row row = sheet.createRow(r + 1);
				for (int i = 0; i < fields.length; i++) {
					// The field name is trimmed so "a, b" still finds key "b". A missing key gives
					// null and leaves the cell blank.
					Object val = rows.get(r).get(fields[i].trim());
					if (val instanceof Number) {
						row.createCell(i).setCellValue(((Number) val).doubleValue());
					} else if (val != null) {
						row.createCell(i).setCellValue(val.toString());
					}
				}
			}
			book.write(out);
		}
		return file.getAbsolutePath();
	}
}
