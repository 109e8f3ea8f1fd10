package com.quaterio.db.schema;

/**
 * One column of a foreign key as read from the JDBC metadata: the referenced (primary-key) table,
 * column and key name, and the referencing (foreign-key) table, column and key name. type is 10
 * for a key read as imported and 20 for one read as exported.
 */
public class ForeignKey
{
	private int type;
	private String primaryKeyTable;
	private String primaryKeyField;
	private String primaryKeyName;
	private String foreignKeyTable;
	private String foreignKeyField;
	private String foreignKeyName;

	public ForeignKey()
	{
		super();
	}

	/** Getter for type.
	 * @return Value of type.
	 */
	public int getType()
	{
		return this.type;
	}

	/** Setter for type.
	 * @param type New value of type.
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/** Getter for primaryKeyTable.
	 * @return Value of primaryKeyTable.
	 */
	public String getPrimaryKeyTable()
	{
		return this.primaryKeyTable;
	}

	/** Setter for primaryKeyTable.
	 * @param primaryKeyTable New value of primaryKeyTable.
	 */
	public void setPrimaryKeyTable(String primaryKeyTable)
	{
		this.primaryKeyTable = primaryKeyTable;
	}

	/** Getter for primaryKeyField.
	 * @return Value of primaryKeyField.
	 */
	public String getPrimaryKeyField()
	{
		return this.primaryKeyField;
	}

	/** Setter for primaryKeyField.
	 * @param primaryKeyField New value of primaryKeyField.
	 */
	public void setPrimaryKeyField(String primaryKeyField)
	{
		this.primaryKeyField = primaryKeyField;
	}

	/** Getter for primaryKeyName.
	 * @return Value of primaryKeyName.
	 */
	public String getPrimaryKeyName()
	{
		return this.primaryKeyName;
	}

	/** Setter for primaryKeyName.
	 * @param primaryKeyName New value of primaryKeyName.
	 */
	public void setPrimaryKeyName(String primaryKeyName)
	{
		this.primaryKeyName = primaryKeyName;
	}

	/** Getter for foreignKeyTable.
	 * @return Value of foreignKeyTable.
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
	 * @return Value of foreignKeyField.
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

	/** Getter for foreignKeyName.
	 * @return Value of foreignKeyName.
	 */
	public String getForeignKeyName()
	{
		return this.foreignKeyName;
	}

	/** Setter for foreignKeyName.
	 * @param foreignKeyName New value of foreignKeyName.
	 */
	public void setForeignKeyName(String foreignKeyName)
	{
		this.foreignKeyName = foreignKeyName;
	}
}
