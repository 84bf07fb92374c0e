/*
 * Cell editor that lets a user pick a handler class from a combo box listing the keys of the given
 * map, and returns the mapped Class as the cell value. The combo box is built on first edit.
 * Choosing an item tells every registered listener that editing stopped, which lets the table read
 * getCellEditorValue.
 */
package com.belritro.services.business.dsp.impl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public class HandlerCellEditor implements TableCellEditor {

	@SuppressWarnings("unchecked")
	Map<String, Class<?>> map;
	@SuppressWarnings("unchecked")
	List<CellEditorListener> listeners = new ArrayList<CellEditorListener> ();
	JComboBox comboBox;
	@SuppressWarnings("unchecked")
	public HandlerCellEditor(Map<String, Class<?>> map) {
		this.map = map;
	}
	public void removeRow(int row){
	}
	@SuppressWarnings("unchecked")
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// Items are fixed at first use; keys added to the map later do not appear.
		if(comboBox == null){
			comboBox = new JComboBox();
			Iterator i = map.keySet().iterator();
			while (i.hasNext()) {
				Object key = i.next();
				comboBox.addItem(key);
			}
			comboBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					for (int i = 0; i < listeners.size(); i++) {
						listeners.get(i).editingStopped(new ChangeEvent(comboBox));
					}
				}});
		}
		// The incoming value must be a Class and is matched to items by simple name; with no match
		// the previous selection stays.
		Class currentValue = (Class)value;
		String v = "";
		if(currentValue != null){
			v = currentValue.getSimpleName();
		}
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			if(comboBox.getItemAt(i).equals(v)){
				comboBox.setSelectedIndex(i);
			}
		}
		// Editing a cell also selects its row in the table.
		table.getSelectionModel().setSelectionInterval(row, row);
		return comboBox;
	}

	public void addCellEditorListener(CellEditorListener cellEditorListener) {
		listeners.add(cellEditorListener);
	}

	public void cancelCellEditing() {
	}

	public Object getCellEditorValue() {
		// Turns the selected key back into its Class through the map.
		return map.get(comboBox.getSelectedItem());
	}

	public boolean isCellEditable(EventObject eventObject) {
		return true;
	}

	public void removeCellEditorListener(CellEditorListener cellEditorListener) {
		// Removes only the first registered listener equal to the given one.
		int indexToRemove = -1;
		for (int i = 0; i < listeners.size(); i++) {
			if(listeners.get(i).equals(cellEditorListener)){
				indexToRemove = i;
				break;
			}
		}
		if(indexToRemove >= 0){
			listeners.remove(indexToRemove);
		}
	}

	public boolean shouldSelectCell(EventObject eventObject) {
		return false;
	}

	public boolean stopCellEditing() {
		return true;
	}

}
