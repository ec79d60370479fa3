package com.j256.ormlite.stmt;

import com.j256.ormlite.field.SqlType;

/**
 * Holder for a select query argument whose value can be set after the query has been built.
 */
public class SelectArg extends BaseSelectArg implements ArgumentHolder {

	// set if the select-arg has been set yet
	private boolean hasBeenSet = false;
	private Object value = null;

	public SelectArg() {
		// we should have no name and the column name will be set later in the query
	}

	public SelectArg(SqlType sqlType, Object value) {
		super(sqlType);
		setValue(value);
	}

	public SelectArg(Object value) {
		// we should have no name and the column name will be set later in the query
		setValue(value);
	}

	public SelectArg(String columnName, Object value) {
		super(columnName);
		setValue(value);
	}

	@Override
	protected Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.hasBeenSet = true;
		this.value = value;
	}

	@Override
	protected boolean isValueSet() {
		return hasBeenSet;
	}
}
