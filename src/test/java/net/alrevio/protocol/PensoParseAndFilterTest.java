/*
 * Feeds SMS frames to the parser that the program calls, and a JSON report to the JSON parser,
 * then checks the summaries and records they yield. A last test checks which summaries the filter
 * for the most recent report keeps.
 */
package net.alrevio.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.alrevio.filter.PensoMostRecentFilter;
import net.alrevio.model.PensoRecord;
import net.alrevio.model.PensoRecordsSummary;

import org.junit.jupiter.api.Test;

/**
 * SMS frames through the parser the program calls, and the filter the sync puts JSON reports
 * through.
 */
class PensoParseAndFilterTest {

	@Test
	void zapacFrameGivesOneSummary() {
		assertEquals(1, new PensoSMSProtocol().parse(PensoSMSProtocolZapac.SMS_ZAPAC_DUMMY0).size());
	}

	@Test
	void zapacRecordWithAPlaceholderIsSkippedAndTheLaterOnesAreReadInPlace() {
		// the second record's weight is the encoder's placeholder for a missing value
		String frame = PensoSMSProtocolZapac.SMS_ZAPAC_DUMMY0.replace("1201+0600888", "1201+060XXXX");
		// After the replacement the frame still gives one summary, and the four weights that
		// remain are still read at their own positions.
		List<PensoRecordsSummary> prsList = new PensoSMSProtocol().parse(frame);
		assertEquals(1, prsList.size());
		List<BigDecimal> weights = new ArrayList<BigDecimal>();
		for (PensoRecord pr : prsList.get(0).getPensoRecords()) {
			weights.add(pr.getWeight());
		}
		assertEquals(List.of(new BigDecimal("89"), new BigDecimal("88.3"), new BigDecimal("88.2"),
				new BigDecimal("88.2")), weights);
	}

	@Test
	void broodChamberAverageCountsOnlyRecordsThatHaveOne() {
		// The brood chamber list holds one value and one null; averaging only the present value
		// gives 34.0, not 17.0.
		String json = "{\"id\":\"0C2D\",\"date\":\"2016-02-27\",\"time\":\"20\",\"w\":[40.0,40.5],\"b\":[34.0,null]}";
		List<PensoRecordsSummary> prsList = new PensoJsonProtocol().parse(json);
		assertEquals(new BigDecimal("34.0"), prsList.get(0).getBroodChamberTemperature());
	}

	@Test
	void protocol7ReadsGsmBatteryAtOffset11() {
		// A 147-char frame that is all '$' except for the '#' delimiters and the fields set below,
		// each value written as the SMS_CHARS char at that index.
		char[] frame = new char[147];
		Arrays.fill(frame, '$');
		frame[0] = frame[146] = '#';
		frame[1] = PensoProtocol.SMS_CHARS.charAt(7); // version
		frame[4] = PensoProtocol.SMS_CHARS.charAt(10); // day
		frame[5] = PensoProtocol.SMS_CHARS.charAt(3); // month
		frame[6] = PensoProtocol.SMS_CHARS.charAt(16); // year
		frame[11] = PensoProtocol.SMS_CHARS.charAt(70); // gsm battery: 70 * 3 + 400 = 6.1 V
		frame[12] = PensoProtocol.SMS_CHARS.charAt(21); // gsm signal
		List<PensoRecordsSummary> prsList = new PensoSMSProtocol().parse(new String(frame));
		// This version-7 frame is expected to give 7 summaries, and the first one carries the
		// battery voltage.
		assertEquals(7, prsList.size());
		assertEquals(new BigDecimal("6.1"), prsList.get(0).getGsmBattery());
	}

	@Test
	void laterTestReportKeepsTheDaysReport() {
		PensoRecordsSummary day = summary(PensoRecordsSummary.Type.DAY, 20);
		PensoRecordsSummary test = summary(PensoRecordsSummary.Type.TEST, 22);
		// A DAY report at hour 20 and a TEST report at hour 22 of the same day are both kept, in
		// their given order.
		assertEquals(List.of(day, test), new PensoMostRecentFilter().filter(List.of(day, test)));
	}

	private static PensoRecordsSummary summary(PensoRecordsSummary.Type type, int hour) {
		PensoRecordsSummary prs = new PensoRecordsSummary();
		prs.setVersion(20);
		prs.setType(type);
		prs.setDate(new GregorianCalendar(2016, Calendar.FEBRUARY, 27, hour, 0).getTime());
		return prs;
	}
}
