package com.belritro.services.business.dsp.impl;

import com.belritro.gui.components.MapTableModel;

/**
 * The handler properties of the selected field: a Name and a Value column, only Value editable.
 */
public class HandlerPropertiesTableModel extends MapTableModel {
    private static final long serialVersionUID = 1L;

    public HandlerPropertiesTableModel() {
        addColumn("Name", String.class);
        addColumn("Value", String.class);
    }

    public boolean isCellEditable(int row, int column) {
        // Decided by name, not index, so this holds however the columns are ordered; Name stays
        // read-only.
        return "Value".equals(getColumnName(column));
    }
}
