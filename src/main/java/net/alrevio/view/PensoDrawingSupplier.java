package net.alrevio.view;

import java.awt.Paint;

import org.jfree.chart.ChartColor;
import org.jfree.chart.plot.DefaultDrawingSupplier;

/**
 * This class supplies drawing sequences using the Penso paint sequence.
 *
 */
public class PensoDrawingSupplier extends DefaultDrawingSupplier {

    /** The default paint sequence. */
    public static final Paint[] PENSO_PAINT_SEQUENCE =
		ChartColor.createDefaultPaintArray();

	public PensoDrawingSupplier() {
		// Only the series paint sequence is replaced. Fill, outline, stroke and shape sequences
		// keep the JFreeChart defaults.
		super(PENSO_PAINT_SEQUENCE,
				DEFAULT_FILL_PAINT_SEQUENCE,
				DEFAULT_OUTLINE_PAINT_SEQUENCE,
				DEFAULT_STROKE_SEQUENCE,
				DEFAULT_OUTLINE_STROKE_SEQUENCE,
				DEFAULT_SHAPE_SEQUENCE);
	}

}
