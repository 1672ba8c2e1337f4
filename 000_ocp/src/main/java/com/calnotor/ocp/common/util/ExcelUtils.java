package com.calnotor.ocp.common.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the first sheet of an Excel file into one JSONObject per row. The first row is the header:
 * its texts name the columns unless fields (comma-separated, in column order) are given. Blank
 * cells and empty rows are left out; numbers come as Long when whole, else Double; date cells as
 * Date.
 */
public class ExcelUtils {

	/** maxrow &lt;= 0 reads all rows. */
	public static JSONArray XLSXtoJSONArray(InputStream in, String fields, long maxrow) throws IOException {
		try (Workbook wb = new XSSFWorkbook(in)) {
			return toJSONArray(wb, fields, maxrow);
		}
	}

	public static JSONArray XLStoJSONArray(InputStream in, String fields, long maxrow) throws IOException {
		try (Workbook wb = new HSSFWorkbook(in)) {
			return toJSONArray(wb, fields, maxrow);
		}
	}

	/** type "XLSX" or "XLS"; the header row of the template of billmoduleid names the columns. */
	public static JSONArray execltoJSONArray(InputStream in, String type, String billmoduleid) throws IOException {
		return "XLSX".equalsIgnoreCase(type) ? XLSXtoJSONArray(in, null, -1) : XLStoJSONArray(in, null, -1);
	}

	/** The names of the first sheet's columns in order: the fields if given, else the header row's texts. */
	public static String[] columnNames(Workbook wb, String fields) {
		if (fields != null && !fields.trim().isEmpty()) {
			return fields.split(",");
		}
		Row header = wb.getSheetAt(0).getRow(wb.getSheetAt(0).getFirstRowNum());
		String[] names = new String[header == null ? 0 : Math.max(header.getLastCellNum(), 0)];
		for (int i = 0; i < names.length; i++) {
			Object v = cellValue(header.getCell(i));
			names[i] = v == null ? "" : v.toString();
		}
		return names;
	}

	public static JSONArray toJSONArray(Workbook wb, String fields, long maxrow) {
		JSONArray rows = new JSONArray();
		Sheet sheet = wb.getSheetAt(0);
		if (sheet.getRow(sheet.getFirstRowNum()) == null) {
			return rows;
		}
		String[] names = columnNames(wb, fields);
		for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
			if (maxrow > 0 && rows.size() >= maxrow) {
				break;
			}
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			JSONObject json = new JSONObject(true);
			for (int i = 0; i < names.length; i++) {
				Object v = cellValue(row.getCell(i));
				String name = names[i].trim();
				if (v != null && !name.isEmpty()) {
					json.put(name, v);
				}
			}
			if (!json.isEmpty()) {
				rows.add(json);
			}
		}
		return rows;
	}

	static Object cellValue(Cell cell) {
		if (cell == null) {
			return null;
		}
		CellType type = cell.getCellTypeEnum();
		if (type == CellType.FORMULA) {
			type = cell.getCachedFormulaResultTypeEnum();
		}
		switch (type) {
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return cell.getDateCellValue();
			}
			double d = cell.getNumericCellValue();
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
		case STRING:
			String s = cell.getStringCellValue().trim();
			return s.isEmpty() ? null : s;
		case BOOLEAN:
			return cell.getBooleanCellValue();
		default:
			return null;
		}
	}
}
