/*
 * Table model over a list of row maps keyed by column name, with per-column editability and
 * chained Start, End and Length values. Editing a row's Length recomputes its End. It then shifts
 * the Start and End of every following row so the ranges stay contiguous, firing a cell update for
 * each changed cell. The Observer from getListener lets other objects trigger a full table
 * refresh.
 */
package com.belritro.services.business.dsp.impl;

import com.belritro.gui.components.MapTableModel;
import com.belritro.util.ArrayUtil;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class CustomTableModel extends MapTableModel {
	private static final long serialVersionUID = 1L;

	public static final String END_COL_NAME = "End";
	public static final String START_COL_NAME = "Start";
	public static final String LENGTH_COL_NAME = "Length";

	private Observer listener ;
	private boolean[] editableColumns ;
	
	private final int startColumnIndex;
	private final int endColumnIndex;
	private final int lengthColumnIndex;
	@SuppressWarnings("unchecked")
	public CustomTableModel(String[] names, Class<?>[] classes,
			boolean[] editable, List<Map<String, Object>> data) {
		// An index of -1 means the column is absent; ranges are recomputed only when the edited
		// column is Length and Start exists.
		this.startColumnIndex = ArrayUtil.indexOf(START_COL_NAME, names);
		this.endColumnIndex = ArrayUtil.indexOf(END_COL_NAME, names);
		this.lengthColumnIndex = ArrayUtil.indexOf(LENGTH_COL_NAME, names);
		for (int i = 0; i < names.length; i++) {
			addColumn(names[i], classes[i]);
		}
		this.editableColumns = editable;
		setData(data);
	}

	/**
	 * Created on first call and then reused, so the same instance can be registered and later
	 * removed.
	 */
	public Observer getListener() {
		if(listener == null)
		{
			listener = new Observer(){
				public void update(Observable o, Object arg) {
					fireTableDataChanged();
				}
			};
		}
		return listener;
	}
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Editability comes only from the array passed in, indexed by column, so it needs one
		// entry per column.
		return editableColumns[columnIndex];
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Out-of-range edits store nothing and just refresh the whole table.
		if(rowIndex >= data.size() || columnIndex >= getColumnCount())
		{
			fireTableDataChanged();
		}else{
			@SuppressWarnings("unchecked")
			Map<String,Object> rowMap = (Map<String,Object>)getData().get(rowIndex);
			String columnName = getColumnName(columnIndex);
			rowMap.put(columnName, aValue);
			fireTableCellUpdated(rowIndex, columnIndex);
			if(columnIndex == lengthColumnIndex && startColumnIndex > -1)
			{
				int start = asInt(rowMap.get(START_COL_NAME));
				// End is inclusive: start 10 and length 5 give end 14. A following row of length 3
				// then gets start 15 and end 17.
				int newEnd = start + asInt(aValue) - 1;
				rowMap.put(END_COL_NAME, newEnd);
				fireTableCellUpdated(rowIndex,endColumnIndex);
				// Bump other offsets
				int prevEnd = newEnd;
				for (int i = rowIndex + 1; i < getRowCount(); i++) {
					@SuppressWarnings("unchecked")
					Map<String,Object> row = (Map<String,Object>)getData().get(i);
					row.put(START_COL_NAME, prevEnd + 1);
					int thisEnd = prevEnd + asInt(row.get(LENGTH_COL_NAME));
					row.put(END_COL_NAME, thisEnd);
					prevEnd = thisEnd;
					fireTableCellUpdated(i, startColumnIndex);
					fireTableCellUpdated(i, endColumnIndex);
				}
			}
		}
	}
	/**
	 * Null counts as 0; non-Integer values are parsed from their text and throw
	 * NumberFormatException if not numeric.
	 */
	private int asInt(Object object){
		if (object == null) return 0;
		if (object instanceof Integer) return (Integer)object;
		return Integer.parseInt(object.toString());
	}

}
