package net.alrevio.model;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;

/**
 * Offers the image files of a folder, sorted by name, as templates for a location's image.
 */
public class PensoImageComboBoxModel extends DefaultComboBoxModel<File> {

	private static final long serialVersionUID = 1L;

	/**
	 * A missing folder gives an empty model.
	 */
	public PensoImageComboBoxModel(String dir) {
		File[] files = new File(dir).listFiles((d, name) -> {
			int dot = name.lastIndexOf('.');
			return dot > 0 && Arrays.asList(ImageIO.getReaderFileSuffixes())
					.contains(name.substring(dot + 1).toLowerCase());
		});
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				addElement(f);
			}
		}
	}
}
