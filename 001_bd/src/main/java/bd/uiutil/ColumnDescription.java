/*
 * Holds, in final fields, a table column's name, suffix and value class, plus a callback that
 * returns the value for an index.
 */
package bd.uiutil;

public class ColumnDescription
{
	public final String name;
	public final String suffix;
	public final Class clss;
   public final ColumnValue getValue;
   
	public static interface ColumnValue {public Object get(int columnIndx);}
	
	public ColumnDescription(String name, String suffix, Class clss, ColumnValue getValue)
	{
		this.name = name;
		this.suffix = suffix;
		this.clss = clss;
      this.getValue = getValue;
	}
}
