package com.belritro.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * A table whose rows are maps from column name to value. The list given to setData is kept, not
 * copied, so its owner can edit it and fire the change.
 */
public class MapTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    /**
     * Raw list of Map<String, Object> rows, shared with whoever called setData; null means no
     * rows.
     */
    protected List data;
    private final List<String> columnNames = new ArrayList<String>();
    private final List<Class<?>> columnClasses = new ArrayList<Class<?>>();

    public void addColumn(String name, Class<?> columnClass) {
        columnNames.add(name);
        columnClasses.add(columnClass);
        // Tells a JTable to rebuild its columns, so columns may still be added after the table is
        // shown.
        fireTableStructureChanged();
    }

    public void setData(List data) {
        this.data = data;
        fireTableDataChanged();
    }

    public List getData() {
        return data;
    }

    /**
     * The row's map, or null out of range.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getRow(int row) {
        // A row index out of range gives null instead of throwing, which getValueAt and setValueAt
        // rely on.
        if (data == null || row < 0 || row >= data.size()) {
            return null;
        }
        return (Map<String, Object>) data.get(row);
    }

    public int getRowCount() {
        return data == null ? 0 : data.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    public Class<?> getColumnClass(int column) {
        return columnClasses.get(column);
    }

    public Object getValueAt(int row, int column) {
        Map<String, Object> map = getRow(row);
        // The column name is the map key, so two columns with one name show the same entry.
        return map == null ? null : map.get(getColumnName(column));
    }

    public boolean isCellEditable(int row, int column) {
        return true;
    }

    public void setValueAt(Object value, int row, int column) {
        Map<String, Object> map = getRow(row);
        // An edit to a row that is no longer there is dropped without an event.
        if (map != null) {
            map.put(getColumnName(column), value);
            fireTableCellUpdated(row, column);
        }
    }
}
