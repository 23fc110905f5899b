/*
 * Supplies per-cell values that JGrid sorts and searches by.
 */
package javax.swing.grid;

public interface SortTableModel 

{
	public Object getSortValueAt(int rowIndex,int columnIndex);

}
