/*
 * Fills a location table model with two locations built only from dated summaries with weights,
 * and checks what the weight, last-update, phone and weight-diff columns return. Row 0 has a
 * single summary, so its values appear directly; row 1 has two, so its weight diff is 41.2 − 40.0
 * = 1.2.
 */
package net.alrevio.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The table view's weight, weight diff, last update and phone columns reach the oldest summary.
 */
class PensoLocationTableModelTest {

	@Test
	void columnsReadTheOldestSummary() {
		PensoRecordsSummary only = summary(1000L, "42.3");
		only.setPhoneNumber("+49171");
		PensoLocationTableModel model = new PensoLocationTableModel();
		model.add(location(only));
		model.add(location(summary(1000L, "40.0"), summary(2000L, "41.2")));

		assertEquals(new BigDecimal("42.3"), model.getValueAt(0, PensoLocationTableModel.WEIGHT_COLUMN));
		assertEquals(new Date(1000L), model.getValueAt(0, PensoLocationTableModel.LAST_UPDATED_COLUMN));
		assertEquals("+49171", model.getValueAt(0, PensoLocationTableModel.PHONE_COLUMN));
		assertEquals(new BigDecimal("1.2"), model.getValueAt(1, PensoLocationTableModel.WEIGHT_DIFF_COLUMN));
	}

	private static PensoRecordsSummary summary(long time, String weight) {
		PensoRecordsSummary prs = new PensoRecordsSummary();
		prs.setDate(new Date(time));
		prs.setWeight(new BigDecimal(weight));
		return prs;
	}

	private static PensoLocation location(PensoRecordsSummary... prs) {
		PensoLocation pl = new PensoLocation();
		// The varargs are copied into an ArrayList so that the location holds a list that can be
		// changed.
		pl.setPensoRecordsSummaryList(new ArrayList<>(List.of(prs)));
		return pl;
	}
}
