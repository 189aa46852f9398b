/*
 * Draws each combo list entry as a new JButton with the entry's text, the chart icon from this
 * class's resource map, the list's font, and the list's selection or normal colors.
 */
package net.alrevio.view;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import net.alrevio.PensoApp;

import org.jdesktop.application.ResourceMap;

public class PensoChartComboBoxRenderer implements ListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// Fetched on every call, because no state is kept between cells.
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
		
		
		// A null value (no selection or an empty model) is shown as empty text.
		JButton button = new JButton(value == null ? "" : value.toString());
		
		button.setHorizontalAlignment(SwingConstants.LEADING);
		button.setVerticalAlignment(SwingConstants.CENTER);
		
		// Copies the list's own colors so that selected and unselected rows match the rest of the
		// list.
		if (isSelected) {
			button.setBackground(list.getSelectionBackground());
			button.setForeground(list.getSelectionForeground());
		} else {
			button.setBackground(list.getBackground());
			button.setForeground(list.getForeground());
		}
		
		ImageIcon icon = resourceMap.getImageIcon("chartButton.icon");		
		button.setIcon(icon);
		button.setFont(list.getFont());
		
		
		// A new button is built for every cell, and nothing is cached between calls.
		return button;
	}

}
