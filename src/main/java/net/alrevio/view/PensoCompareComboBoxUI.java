/*
 * Combo box UI whose popup can be wider than the combo box itself, and whose arrow button is
 * small. createUI is the static factory that Swing's UI lookup calls.
 */
package net.alrevio.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoCompareComboBoxUI extends BasicComboBoxUI {
	public static ComboBoxUI createUI(JComponent c) {
		return new PensoCompareComboBoxUI();
	}

	@Override
	protected ComboPopup createPopup() {
		BasicComboPopup popup = new BasicComboPopup(comboBox) {
			@Override
			protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
				Logger logger = LoggerFactory.getLogger(getClass());

				int widestItem = ((PensoCompareComboBox) comboBox).getWidestItemWidth();
				logger.debug("Widest item: {}", widestItem);
				return super.computePopupBounds(px, py, Math.max(widestItem, pw), ph);
			}
		};
		popup.getAccessibleContext().setAccessibleParent(comboBox);

		return popup;
	}

	@Override
	protected JButton createArrowButton() {
		BasicArrowButton ab = new BasicArrowButton(BasicArrowButton.SOUTH, Color.cyan, Color.magenta, Color.yellow,
				Color.blue);

		// The arrow takes its colours from the look-and-feel combo button keys, and the overrides
		// report 6×6 as its preferred and maximum size.
		BasicArrowButton b = new BasicArrowButton(BasicArrowButton.SOUTH, UIManager
				.getColor("ComboBox.buttonBackground"), UIManager.getColor("ComboBox.buttonShadow"), UIManager
				.getColor("ComboBox.buttonDarkShadow"), UIManager.getColor("ComboBox.buttonHighlight")) {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(6, 6);
			}

			@Override
			public Dimension getMaximumSize() {
				return new Dimension(6, 6);
			}
		};
		b.setPreferredSize(new Dimension(5, 5));
		b.setSize(new Dimension(5, 5));
		b.setMaximumSize(new Dimension(5, 5));
		// The thick line border in the button background colour fills the space around the arrow,
		// so it blends with the button face.
		LineBorder border = new LineBorder(UIManager.getColor("ComboBox.buttonBackground"), 10);
		b.setBorder(border);
		return b;
	}

}
