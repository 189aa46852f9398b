/*
 * Shows the combo box's current value as a single button instead of a text field, and both getItem
 * and getEditorComponent return that button. setItem shows a history item's entry count in a blue
 * label at the button's east edge; any other value restores the default text and icon. Mouse
 * events the editor receives as a listener are rebuilt with the button as their source and
 * dispatched to it, so the button reacts as if it were used directly. Action events are passed on
 * to currentActionListener.
 */
package net.alrevio.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoCompareHistoryItem;

import org.jdesktop.swingx.HorizontalLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoCompareComboBoxEditor extends BasicComboBoxEditor implements ActionListener, MouseListener, FocusListener {

	private static final int WIDTH = 100;
	private static final int HEIGHT = 22;
	JButton selectedButton = new JButton();
	ActionListener currentActionListener;
	LayoutManager layout = new FlowLayout(FlowLayout.RIGHT, -10, 0);
	/**
	 * Both borders are one pixel wide, so swapping them on hover does not shift a label's
	 * contents.
	 */
	Border defaultBorder;
	Border highlightBorder;
	private String defaultText;
	private Icon defaultIcon;
	
	private JLabel numLabel;
	
	/**
	 * BorderLayout places only child components such as numLabel, while the button still paints
	 * its own text and icon, so the count sits at the east edge beside the default text.
	 */
	public PensoCompareComboBoxEditor() {
		layout = new HorizontalLayout(2);
		layout = new BorderLayout(0, 0);
		selectedButton.setLayout(layout);
		selectedButton.setHorizontalAlignment(SwingConstants.CENTER);
		selectedButton.setVerticalAlignment(SwingConstants.CENTER);
        selectedButton.setIcon(null);
        defaultBorder = new EmptyBorder(1, 1, 1, 1);
        highlightBorder = new LineBorder(Color.RED, 1);
        
        numLabel = new JLabel();
    	numLabel.setForeground(Color.BLUE);
    	selectedButton.add(numLabel, BorderLayout.EAST);
        
	}

	public JButton getButton() {
		return selectedButton;
	}
	
	@Override
	public Object getItem() {
		return selectedButton;
	}

	@Override
	public void setItem(Object item) {
		Logger logger = LoggerFactory.getLogger(getClass());
		PensoApp.getInstance().getContext().getResourceMap(getClass());
		String text = null;
		if (item != null && item instanceof String) {
			text = item.toString();
		}
		if (item != null && item instanceof PensoCompareHistoryItem) {
			// a history item shows the number of its entries
			PensoCompareHistoryItem historyItem = (PensoCompareHistoryItem) item;
			logger.debug("Render object is PensoCompareHistoryItem!");

			// An empty item clears the label rather than showing "0". An item of size 3 shows "3",
			// because concatenating with "" turns the int into text.
			if (historyItem != null && historyItem.size() > 0) {
				numLabel.setText(historyItem.size() + "");
			} else {
				numLabel.setText(null);
			}
		} else {
			selectedButton.setText(defaultText);
			selectedButton.setIcon(defaultIcon);
			numLabel.setText(null);
		}

		// Alignment and layout are set again after every update so the button keeps the same
		// arrangement for each value shown.
		selectedButton.setVerticalAlignment(SwingConstants.CENTER);
		selectedButton.setLayout(layout);
	}

	@Override
	public Component getEditorComponent() {
		return selectedButton;
	}

 	@Override
	public void actionPerformed(ActionEvent ae) {
		Logger logger = LoggerFactory.getLogger(getClass());
		logger.debug("Editor actionPerformed: {}", ae);
		// currentActionListener must be set before an action event arrives here.
		currentActionListener.actionPerformed(ae);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// The copy keeps the event id, time, modifiers, position and click count, with
		// popupTrigger false; only the source changes, so the coordinates stay relative to the
		// original source component.
		MouseEvent me = new MouseEvent(selectedButton, e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
				e.getClickCount(), false);
		selectedButton.dispatchEvent(me);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		MouseEvent me = new MouseEvent(selectedButton, e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
				e.getClickCount(), false);

		selectedButton.dispatchEvent(me);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		MouseEvent me = new MouseEvent(selectedButton, e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
				e.getClickCount(), false);

		selectedButton.dispatchEvent(me);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// A JLabel that is the event source gets the red border while the pointer is over it, and
		// mouseExited puts the empty border back.
		if (e.getSource() instanceof JLabel) {
			JLabel label = (JLabel) e.getSource();
			label.setBorder(highlightBorder);
		}
		MouseEvent me = new MouseEvent(selectedButton, e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
				e.getClickCount(), false);

		selectedButton.dispatchEvent(me);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (e.getSource() instanceof JLabel) {
			JLabel label = (JLabel) e.getSource();
			label.setBorder(defaultBorder);
		}
		MouseEvent me = new MouseEvent(selectedButton, e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
				e.getClickCount(), false);

		selectedButton.dispatchEvent(me);
	}

	public String getDefaultText() {
		return defaultText;
	}

	/**
	 * The text is shown at once and is also what setItem restores for non-history values.
	 */
	public void setDefaultText(String defaultText) {
		this.defaultText = defaultText;
		selectedButton.setText(this.defaultText);
	}

	public Icon getDefaultIcon() {
		return defaultIcon;
	}

	public void setDefaultIcon(Icon defaultIcon) {
		this.defaultIcon = defaultIcon;
		selectedButton.setIcon(this.defaultIcon);
	}
}
