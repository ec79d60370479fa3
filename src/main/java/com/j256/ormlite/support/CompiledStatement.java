/*
 * Declares the operations of a compiled database statement: binding parameters by index together
 * with a SqlType, running it as an execute, an update or a query that returns DatabaseResults,
 * reading result column metadata, and closing it.
 */
package com.j256.ormlite.support;

import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.SqlType;

import java.sql.SQLException;

public interface CompiledStatement {

	public void close() throws SQLException;

	public int runExecute() throws SQLException;

	public DatabaseResults runQuery(ObjectCache objectCache) throws SQLException;

	public int runUpdate() throws SQLException;

	public void setObject(int parameterIndex, Object obj, SqlType sqlType) throws SQLException;

	public void setNull(int parameterIndex, SqlType sqlType) throws SQLException;

	public int getColumnCount() throws SQLException;

	public String getColumnName(int column) throws SQLException;

	public void setMaxRows(int max) throws SQLException;
}
