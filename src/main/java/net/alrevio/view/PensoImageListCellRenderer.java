package net.alrevio.view;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Shows an image file of the template combo box by its name and a small preview.
 */
public class PensoImageListCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	private final Map<File, ImageIcon> icons = new HashMap<File, ImageIcon>();

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof File) {
			File file = (File) value;
			label.setText(file.getName());
			// Previews are scaled to 22 by 22 pixels like the location icons, once per file.
			label.setIcon(icons.computeIfAbsent(file, f -> new ImageIcon(new ImageIcon(f.getPath()).getImage()
					.getScaledInstance(22, 22, Image.SCALE_SMOOTH))));
		}
		return label;
	}
}
