package net.alrevio.experimental;

import javax.swing.JPanel;

import org.jdesktop.swingx.WrapLayout;

/**
 * A panel that wraps its components into rows.
 */
public class PensoFlowPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public PensoFlowPanel() {
		super(new WrapLayout());
	}
}
