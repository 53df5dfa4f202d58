/*
 * Vector that accepts only IODListValue elements; the single-element add paths drop anything else,
 * with add returning false and the indexed add returning silently.
 */
package oracle.wh.iobuilder.derivation;

public class IODLOV extends java.util.Vector 
{
	public boolean add(Object obj)
	{
		if ( !(obj instanceof IODListValue)) return false;
		return super.add(obj);
	}
	
	
	public void add(int at, Object lov)
	{
		if ( !(lov instanceof IODListValue)) return;
		super.add(at,lov);
	}
	
	
	
	/**
	 * Routes through add, so the same type check applies here.
	 */
	public void addElement(Object lov) 
	{
		add(lov);
	}
	
	public boolean addAll(java.util.Collection col)
	{
		return super.addAll(col);
	}
	
	
	public boolean addAll(int at, java.util.Collection col)
	{
		return super.addAll(at, col);
	}
	
}
