/*
 * Renders table cells using the row's highlight entry as the background, reading the row map from
 * the table model, which must be a CustomTableModel. Handler type cells holding a Class show only
 * the part of the class name after the last dot. Each highlight key is resolved to a colour once
 * and then cached.
 */
package com.belritro.services.business.dsp.impl;

import com.belritro.services.business.dsp.DSPTool;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class HandlerCellRenderer extends DefaultTableCellRenderer {
	
	private static final long serialVersionUID = 1L;
	private Map<Object,Color> colorCache = new HashMap<Object,Color>();
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Map<String,Object> rowData = ((CustomTableModel)table.getModel()).getRow(row);
		Color defaultBGColor = null;
		Color defaultFGColor = null;
		if(isSelected){
			defaultBGColor = table.getSelectionBackground();
			defaultFGColor = table.getSelectionForeground();
		}
		if(column == DSPTool.HANDLER_TYPE_COLUMN_NO && value instanceof Class){
			// For a.b.BinaryHandler this gives BinaryHandler; a name with no dot is shown whole,
			// since lastIndexOf returns -1.
			String className = ((Class)value).getName();
			return getColoredComponent(new JLabel(className.substring(className.lastIndexOf(".") + 1, className.length())),rowData,defaultBGColor, defaultFGColor);
		}
		return getColoredComponent(super.getTableCellRendererComponent(
					table, value, isSelected, hasFocus, row, column),rowData,defaultBGColor, defaultFGColor);
	}
	
	Component getColoredComponent(Component c,  Map<String,Object> rowData, Color defaultBGColor, Color defaultFGColor){
		Object highlight = rowData.get(DSPTool.HIGHLIGHT_KEY);
		Color color = getColor(highlight);
		// Made opaque so that the chosen background is actually painted.
		if (c instanceof JComponent){
			((JComponent)c).setOpaque(true);
		}
		// With no highlight, the background is the selection colour when selected and null
		// otherwise; the foreground follows selection in both cases.
		if (color != null){
			c.setBackground(color);
			c.setForeground(defaultFGColor);
		}else{
			c.setBackground(defaultBGColor);
			c.setForeground(defaultFGColor);			
		}
		return c;
	}
	private Color getColor(Object key) {
		// A Color key is used as is, and a String is read as hex, so FF0000 becomes red. A string
		// that fails to decode is cached as null and not retried; other key types give null.
		if(colorCache.containsKey(key))return colorCache.get(key);
		if (key != null){
			if(key instanceof Color){
				colorCache.put(key, (Color)key);
				return (Color)key;
			}else if (key instanceof String){
				Color decoded = null;
				try{
					decoded = Color.decode("0x" + key.toString());
				}catch(NumberFormatException ex){}
				colorCache.put(key, decoded);
				return decoded;
			}
		}
		return null;
	}

}
