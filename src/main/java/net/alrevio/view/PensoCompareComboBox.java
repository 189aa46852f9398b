package net.alrevio.view;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The compare box of the home tab, whose popup is as wide as its widest item.
 */
public class PensoCompareComboBox extends JComboBox<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the largest preferred width of the rendered items.
	 */
	@SuppressWarnings("unchecked")
	public int getWidestItemWidth() {
		int widest = 0;
		JList<Object> list = new JList<Object>();
		ListCellRenderer<Object> renderer = (ListCellRenderer<Object>) getRenderer();
		for (int i = 0; i < getItemCount(); i++) {
			Component c = renderer.getListCellRendererComponent(list, getItemAt(i), i, false, false);
			if (c != null) {
				widest = Math.max(widest, c.getPreferredSize().width);
			}
		}
		return widest;
	}
}
