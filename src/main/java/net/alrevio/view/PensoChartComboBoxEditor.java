/*
 * Makes the combo box's visible editor a borderless JButton with the item's text and the chart
 * icon. The value the combo reads back is the item object itself.
 */
package net.alrevio.view;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import net.alrevio.PensoApp;

import org.jdesktop.application.ResourceMap;

/**
 * Shows the selected item as a borderless button with the chart icon. getEditorComponent
 * returns that button; getItem returns the item itself.
 */
public class PensoChartComboBoxEditor extends BasicComboBoxEditor implements ActionListener {

	JButton selectedButton = new JButton();
	ActionListener currentActionListener;
	Object selectedItem;
	
	@Override
	public Object getItem() {
		return selectedItem;
	}

	@Override
	public void setItem(Object item) {
		// Stored as given, so getItem returns the same object rather than the text on the button.
		selectedItem = item;
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
		
		// A null item leaves the text null, which shows a button with no label.
		String text = null;
		if (item != null) {
			text = item.toString();
		}
		selectedButton.setText(text);
		selectedButton.setHorizontalAlignment(SwingConstants.LEADING);
		selectedButton.setVerticalAlignment(SwingConstants.CENTER);
		selectedButton.setBorder(new EmptyBorder(0,0,0,0));
		
		// Looked up on every call from this class's resource map under the key chartButton.icon.
		ImageIcon icon = resourceMap.getImageIcon("chartButton.icon");		
		selectedButton.setIcon(icon);
		
	}

	@Override
	public Component getEditorComponent() {
		return selectedButton;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Forwards the event to currentActionListener.
		currentActionListener.actionPerformed(ae);
	}
}
