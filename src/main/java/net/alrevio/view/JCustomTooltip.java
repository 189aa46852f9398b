package net.alrevio.view;

import javax.swing.JToolTip;

/**
 * Tooltip of a location tile.
 */
public class JCustomTooltip extends JToolTip {

	private static final long serialVersionUID = 1L;
}
