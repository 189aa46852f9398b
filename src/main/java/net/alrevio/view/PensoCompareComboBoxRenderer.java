/*
 * Renders combo box list entries according to their type. A JSeparator is returned unchanged. A
 * JLabel entry is recoloured to match the selection state. A PensoCompareHistoryItem becomes a new
 * label listing the names of the locations resolved from its files, and any other value yields
 * null.
 */
package net.alrevio.view;

import java.awt.Component;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoCompareHistoryItem;
import net.alrevio.model.PensoLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoCompareComboBoxRenderer implements ListCellRenderer {

	private static final int MAXIMUM_WIDTH = 80;
	private static final int MAXIMUM_HEIGHT = 16;
	private static final int MAXIMUM_LENGTH = 70;

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		PensoApp.getInstance().getContext().getResourceMap(getClass());
		Logger logger = LoggerFactory.getLogger(getClass());

		// Separators are returned without selection colours so they draw as plain divider rows.
		if (value != null && value instanceof JSeparator) {
			JSeparator sep = (JSeparator) value;
			return sep;
		}
		if (value != null && value instanceof JLabel) {
			JLabel clearLabel = (JLabel) value;
			if (isSelected) {
				clearLabel.setBackground(list.getSelectionBackground());
				clearLabel.setForeground(list.getSelectionForeground());
				// The label is opaque only when selected; unselected, the list background shows
				// through it.
				clearLabel.setOpaque(true);
			} else {
				clearLabel.setBackground(list.getBackground());
				clearLabel.setForeground(list.getForeground());
				clearLabel.setOpaque(false);
			}
			return clearLabel;
		}
		if (value != null && value instanceof PensoCompareHistoryItem) {
			PensoCompareHistoryItem historyItem = (PensoCompareHistoryItem) value;
			StringBuilder sb = new StringBuilder();
			JLabel label = new JLabel();
			label.setOpaque(true); // Need to set it as opaque to get the background color.
			label.setBorder(new EmptyBorder(2, 2, 2, 2));

			// Files that resolve to locations "A" and "B" give "A, B". A file with no location is
			// logged and skipped, and it adds no stray comma, since a separator is written only
			// after existing text. An item with no files gives empty text.
			for (File f : historyItem.getPensoLocationFiles()) {
				PensoLocation pl = PensoApp.getApplication().getPensoLocationController().getPensoLocation(f);
				if (pl != null) {
					if (sb.length() > 0) {
						sb.append(", ");
					}

					sb.append(pl.getName());
				} else {
					logger.error("Could not find PensoLocation by file: {}", f);
				}
			}
			label.setText(sb.toString());

			if (isSelected) {
				label.setBackground(list.getSelectionBackground());
				label.setForeground(list.getSelectionForeground());
			} else {
				label.setBackground(list.getBackground());
				label.setForeground(list.getForeground());
			}
			return label;
		}

		return null;
	}
}
