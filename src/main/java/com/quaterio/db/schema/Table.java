package com.quaterio.db.schema;

import java.util.List;

/**
 * A table by name with its list of Field objects.
 */
public class Table
{
	private String name;
	private List fields;

	public Table(String name)
	{
		this.name = name;
	}

	/** Getter for name.
	 * @return Value of name.
	 */
	public String getName()
	{
		return this.name;
	}

	/** Getter for fields.
	 * @return Value of fields, a list of Field.
	 */
	public List getFields()
	{
		return this.fields;
	}

	/** Setter for fields.
	 * @param fields New value of fields, a list of Field.
	 */
	public void setFields(List fields)
	{
		this.fields = fields;
	}
}
