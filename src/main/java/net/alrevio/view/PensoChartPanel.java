package net.alrevio.view;

import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.Range;

/**
 * Override some methods of the Chart Panel
 */
public class PensoChartPanel extends ChartPanel {
	
	/**
	 * Keyed per axis, so getUnzoomRange returns null for an axis that was never stored.
	 */
	protected Map<ValueAxis, Range> unzoomRange = new HashMap<ValueAxis, Range>();
	
	public PensoChartPanel(JFreeChart chart) {
		super(chart);
	}

	/**
	 * Does nothing, so the axis bounds are not restored to their
	 * automatic ranges.
	 */
	@Override
	public void restoreAutoRangeBounds() {
	}

	/**
	 * Stores the original bounds of the given axis.
	 */
	public void setUnzoomRange(ValueAxis axis, Range r) {
		// Stores a range that replaces any earlier one for the same axis.
		unzoomRange.put(axis, r);
	}

	/**
	 * Gets the original bounds of the given axis.
	 */
	public Range getUnzoomRange(ValueAxis axis) {
		return unzoomRange.get(axis);
	}	
}
