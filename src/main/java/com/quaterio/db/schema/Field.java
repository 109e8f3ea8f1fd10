package com.quaterio.db.schema;

/**
 * One column of a table as read from the JDBC metadata: name, JDBC type, size, decimals,
 * not-null, and the table and column that its foreign key references, if any.
 */
public class Field
{
	private String name;
	private int jdbcTypeID;
	private int size;
	private int decimals;
	private boolean notNull = false;
	private String foreignKeyTable;
	private String foreignKeyField;

	public Field(String name, int jdbcTypeID)
	{
		this.name = name;
		this.jdbcTypeID = jdbcTypeID;
	}

	/** Getter for name.
	 * @return Value of name.
	 */
	public String getName()
	{
		return this.name;
	}

	/** Getter for jdbcTypeID.
	 * @return Value of jdbcTypeID, one of java.sql.Types.
	 */
	public int getJdbcTypeID()
	{
		return this.jdbcTypeID;
	}

	/** Getter for size.
	 * @return Value of size.
	 */
	public int getSize()
	{
		return this.size;
	}

	/** Setter for size.
	 * @param size New value of size.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	/** Getter for decimals.
	 * @return Value of decimals.
	 */
	public int getDecimals()
	{
		return this.decimals;
	}

	/** Setter for decimals.
	 * @param decimals New value of decimals.
	 */
	public void setDecimals(int decimals)
	{
		this.decimals = decimals;
	}

	/** Getter for notNull.
	 * @return Value of notNull.
	 */
	public boolean isNotNull()
	{
		return this.notNull;
	}

	/** Setter for notNull.
	 * @param notNull New value of notNull.
	 */
	public void setNotNull(boolean notNull)
	{
		this.notNull = notNull;
	}

	/** Getter for foreignKeyTable.
	 * @return Value of foreignKeyTable, null when the field references no table.
	 */
	public String getForeignKeyTable()
	{
		return this.foreignKeyTable;
	}

	/** Setter for foreignKeyTable.
	 * @param foreignKeyTable New value of foreignKeyTable.
	 */
	public void setForeignKeyTable(String foreignKeyTable)
	{
		this.foreignKeyTable = foreignKeyTable;
	}

	/** Getter for foreignKeyField.
	 * @return Value of foreignKeyField, null when the field references no table.
	 */
	public String getForeignKeyField()
	{
		return this.foreignKeyField;
	}

	/** Setter for foreignKeyField.
	 * @param foreignKeyField New value of foreignKeyField.
	 */
	public void setForeignKeyField(String foreignKeyField)
	{
		this.foreignKeyField = foreignKeyField;
	}
}
