/*
 * Carries one column for the batch insert, which uses colName to pick a row's value and colType to
 * convert it.
 */
package com.calnotor.ocp.common.util;

import java.lang.reflect.Field;

/** A table column or bean field: position, name, type (see BatchInsService.convertToColType) and the field. Sorted by colID. */
public class BeanField implements Comparable<BeanField> {
	private int colID;
	private String colName;
	private String colType;
	private Field field;

	public int getColID() {
		return colID;
	}

	public void setColID(int colID) {
		this.colID = colID;
	}

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public String getColType() {
		return colType;
	}

	public void setColType(String colType) {
		this.colType = colType;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	@Override
	public int compareTo(BeanField o) {
		int c = Integer.compare(colID, o.colID);
		// Equal colIDs fall back to the name, so two columns sharing an ID stay distinct in sorted
		// sets; String.valueOf makes a null name compare as "null". E.g. (2,"price") sorts after
		// (2,"amount").
		return c != 0 ? c : String.valueOf(colName).compareTo(String.valueOf(o.colName));
	}
}
