/*
 * Runs a console check of the parse-then-filter path. main builds one string of fifteen
 * newline-terminated JSON records and hands it to a PensoJsonProtocol, used through the
 * PensoProtocol interface. The resulting list of PensoRecordsSummary objects goes to a
 * PensoMostRecentFilter, used through the PensoFilter interface. It then logs the two list sizes
 * and the date and type of each item the filter returns. Nothing is asserted, and every result is
 * a debug log line, so those lines appear only when logging enables debug for this class. Parsing
 * must complete first, because the filter consumes the parsed list.
 */
package net.alrevio;

import java.util.List;

import net.alrevio.filter.PensoFilter;
import net.alrevio.filter.PensoMostRecentFilter;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.protocol.PensoJsonProtocol;
import net.alrevio.protocol.PensoProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the static entry point. No instance is created and no state is shared between steps,
 * so each run starts from the fixed input below.
 */
public class PensoTest {
	private static final long serialVersionUID = 1L;
	/**
	 * Ignores args, because the input is fixed in the source and changing the test cases means
	 * editing the string literal. parse and filter can only throw unchecked exceptions here, since
	 * main declares none. Any such exception is not caught and ends the run with a stack trace
	 * before the later log lines are written.
	 */
	public static void main(String[] args) {
		// Obtained inside main rather than held in a static field. Its category is the class name,
		// so the log configuration for this class decides whether any of the debug lines below are
		// shown.
		Logger logger = LoggerFactory.getLogger(PensoTest.class);
		
		// Test JSON parsing
		String input = "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"day\",\"date\":\"2016-02-26\",\"time\":\"21\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":4,\"bat\":11.76,\"up\":145,\"resync\":0,\"s_bat\":null,\"s_cell\":2,\"s_sig\":1,\"w_bat\":2.77,\"w_sig\":2,\"w\":[52.64,52.64,52.65,52.66,52.67,52.68,52.7,52.71,52.72,52.73,52.74,52.76,52.65,52.53,52.46,52.46,52.36,52.35,52.29,52.31,52.33,52.34,52.35,52.35,52.39],\"t\":[0.7,0.6,0.1,-0.3,-0.9,-1.4,-1.9,-2.4,-2.4,-2.7,-2.9,-3.3,1.2,5.8,8.1,6,6.3,6.8,6.5,5.8,4.8,3.8,3.1,2,1],\"r\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0.5,0,0,0,0],\"h\":[86,87,88,88,89,89,89,89,89,88,89,89,89,90,88,74,68,57,58,60,63,67,72,76,80],\"gsm_sig\":17,\"gsm_reg_time\":20,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,2],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.86,\"server_time\":\"2016-02-26 21:00:41\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"part\",\"date\":\"2016-02-27\",\"time\":\"14\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":4,\"bat\":11.8,\"up\":162,\"resync\":0,\"s_bat\":3,\"s_cell\":2,\"s_sig\":1,\"w_bat\":2.77,\"w_sig\":3,\"w\":[52.39,52.39,52.4,52.41,52.41,52.41,52.42,52.43,52.45,52.43,52.45,52.46,52.39,52.33,52.24,52.19,52.11,52.08],\"t\":[1,0.2,0,-0.4,-0.9,-1.2,-1.4,-2,-2.3,-2.4,-2.5,-2.8,0.5,3.2,5.3,6.7,7.2,7.7],\"r\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"h\":[80,80,80,83,83,83,86,87,87,87,87,87,86,83,82,80,77,78],\"gsm_sig\":19,\"gsm_reg_time\":20,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,2],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.85,\"server_time\":\"2016-02-27 14:00:40\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"part\",\"date\":\"2016-02-27\",\"time\":\"17\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":4,\"bat\":11.8,\"up\":165,\"resync\":0,\"s_bat\":3,\"s_cell\":2,\"s_sig\":2,\"w_bat\":2.77,\"w_sig\":3,\"w\":[52.39,52.39,52.4,52.41,52.41,52.41,52.42,52.43,52.45,52.43,52.45,52.46,52.39,52.33,52.24,52.19,52.11,52.08,52.02,52.03,52.05],\"t\":[1,0.2,0,-0.4,-0.9,-1.2,-1.4,-2,-2.3,-2.4,-2.5,-2.8,0.5,3.2,5.3,6.7,7.2,7.7,8.2,8.5,7.2],\"r\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"h\":[80,80,80,83,83,83,86,87,87,87,87,87,86,83,82,80,77,78,73,75,79],\"gsm_sig\":19,\"gsm_reg_time\":18,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,2],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.88,\"server_time\":\"2016-02-27 17:00:32\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"day\",\"date\":\"2016-02-27\",\"time\":\"21\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":4,\"bat\":11.76,\"up\":169,\"resync\":0,\"s_bat\":null,\"s_cell\":2,\"s_sig\":1,\"w_bat\":2.77,\"w_sig\":3,\"w\":[52.39,52.39,52.4,52.41,52.41,52.41,52.42,52.43,52.45,52.43,52.45,52.46,52.39,52.33,52.24,52.19,52.11,52.08,52.02,52.03,52.05,52.06,52.11,52.13,52.15],\"t\":[1,0.2,0,-0.4,-0.9,-1.2,-1.4,-2,-2.3,-2.4,-2.5,-2.8,0.5,3.2,5.3,6.7,7.2,7.7,8.2,8.5,7.2,5.5,3.6,2.8,2.2],\"r\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"h\":[80,80,80,83,83,83,86,87,87,87,87,87,86,83,82,80,77,78,73,75,79,83,87,86,88],\"gsm_sig\":18,\"gsm_reg_time\":22,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,2],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.82,\"server_time\":\"2016-02-27 21:00:37\"}\n" +
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"test\",\"date\":\"2016-02-27\",\"time\":\"21\",\"time_restore\":1,\"hw\":12,\"sw\":60,\"start\":5,\"bat\":11.66,\"up\":0,\"resync\":0,\"s_bat\":null,\"s_cell\":0,\"s_sig\":0,\"w_bat\":2.77,\"w_sig\":2,\"w\":[null],\"t\":[null],\"r\":[0],\"h\":[88],\"gsm_sig\":19,\"gsm_reg_time\":18,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,2],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.72,\"server_time\":\"2016-02-27 21:36:41\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"part\",\"date\":\"2016-02-28\",\"time\":\"13\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":5,\"bat\":11.74,\"up\":16,\"resync\":1,\"s_bat\":null,\"s_cell\":2,\"s_sig\":2,\"w_bat\":2.77,\"w_sig\":3,\"w\":[52.16,52.16,null,null,null,52.21,52.22,52.21,52.22,52.23,52.21,52.19,52.17,52.13,52.1,52.09],\"t\":[1.6,1.6,null,null,null,-0.3,-0.7,-0.7,-0.9,-1.2,-0.8,-0.3,0.5,1.6,3,3.7],\"r\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"h\":[88,88,88,87,88,88,88,88,88,88,87,86,83,78,74,73],\"gsm_sig\":21,\"gsm_reg_time\":16,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,3],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.79,\"server_time\":\"2016-02-28 13:00:44\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"part\",\"date\":\"2016-02-28\",\"time\":\"16\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":5,\"bat\":11.77,\"up\":19,\"resync\":1,\"s_bat\":3,\"s_cell\":2,\"s_sig\":2,\"w_bat\":2.77,\"w_sig\":3,\"w\":[52.16,52.16,null,null,null,52.21,52.22,52.21,52.22,52.23,52.21,52.19,52.17,52.13,52.1,52.09,52.04,52.05,52.04],\"t\":[1.6,1.6,null,null,null,-0.3,-0.7,-0.7,-0.9,-1.2,-0.8,-0.3,0.5,1.6,3,3.7,3.8,4.3,4.7],\"r\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"h\":[88,88,88,87,88,88,88,88,88,88,87,86,83,78,74,73,76,74,75],\"gsm_sig\":21,\"gsm_reg_time\":20,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,3],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.79,\"server_time\":\"2016-02-28 16:00:36\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"day\",\"date\":\"2016-02-28\",\"time\":\"21\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":5,\"bat\":11.73,\"up\":24,\"resync\":1,\"s_bat\":null,\"s_cell\":2,\"s_sig\":2,\"w_bat\":2.77,\"w_sig\":3,\"w\":[52.16,52.16,null,null,null,52.21,52.22,52.21,52.22,52.23,52.21,52.19,52.17,52.13,52.1,52.09,52.04,52.05,52.04,52.03,52.03,52,52.03,52.03],\"t\":[1.6,1.6,null,null,null,-0.3,-0.7,-0.7,-0.9,-1.2,-0.8,-0.3,0.5,1.6,3,3.7,3.8,4.3,4.7,4.7,4.1,3.5,3.3,3],\"r\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"h\":[88,88,88,87,88,88,88,88,88,88,87,86,83,78,74,73,76,74,75,77,80,80,79,82],\"gsm_sig\":20,\"gsm_reg_time\":18,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,3],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.85,\"server_time\":\"2016-02-28 22:00:33\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"part\",\"date\":\"2016-03-01\",\"time\":\"13\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":5,\"bat\":11.73,\"up\":40,\"resync\":0,\"s_bat\":null,\"s_cell\":2,\"s_sig\":2,\"w_bat\":2.77,\"w_sig\":3,\"w\":[52.03,52.03,52.06,52.05,52.06,52.03,52.04,52.04,52,52.04,52.03,52.03,52.02,52.02,52.02,52.02,52.02],\"t\":[3,2.6,2.2,2.1,2,2,2.1,2.1,2.2,2.2,2.2,2.5,2.7,2.8,2.7,2.7,2.6],\"r\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"h\":[82,82,83,84,84,85,84,85,86,86,86,86,85,86,86,87,87],\"gsm_sig\":19,\"gsm_reg_time\":22,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,2],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.81,\"server_time\":\"2016-02-29 13:00:50\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"part\",\"date\":\"2016-03-01\",\"time\":\"16\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":5,\"bat\":11.73,\"up\":43,\"resync\":0,\"s_bat\":3,\"s_cell\":2,\"s_sig\":2,\"w_bat\":2.77,\"w_sig\":3,\"w\":[52.03,52.03,52.06,52.05,52.06,52.03,52.04,52.04,52,52.04,52.03,52.03,52.02,52.02,52.02,52.02,52.02,52.02,52,51.99],\"t\":[3,2.6,2.2,2.1,2,2,2.1,2.1,2.2,2.2,2.2,2.5,2.7,2.8,2.7,2.7,2.6,2.8,2.8,3],\"r\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"h\":[82,82,83,84,84,85,84,85,86,86,86,86,85,86,86,87,87,86,85,87],\"gsm_sig\":19,\"gsm_reg_time\":16,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,2],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.8,\"server_time\":\"2016-02-29 16:00:30\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"day\",\"date\":\"2016-03-01\",\"time\":\"21\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":5,\"bat\":11.73,\"up\":48,\"resync\":0,\"s_bat\":3,\"s_cell\":2,\"s_sig\":2,\"w_bat\":2.77,\"w_sig\":3,\"w\":[52.03,52.03,52.06,52.05,52.06,52.03,52.04,52.04,52,52.04,52.03,52.03,52.02,52.02,52.02,52.02,52.02,52.02,52,51.99,51.98,52,52.02,52.03,52.09],\"t\":[3,2.6,2.2,2.1,2,2,2.1,2.1,2.2,2.2,2.2,2.5,2.7,2.8,2.7,2.7,2.6,2.8,2.8,3,2.8,2.5,2.1,1.7,0.8],\"r\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"h\":[82,82,83,84,84,85,84,85,86,86,86,86,85,86,86,87,87,86,85,87,86,84,85,88,89],\"gsm_sig\":19,\"gsm_reg_time\":18,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,2],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.81,\"server_time\":\"2016-02-29 21:00:35\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"day\",\"date\":\"2016-03-01\",\"time\":\"21\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":5,\"bat\":11.73,\"up\":72,\"resync\":0,\"s_bat\":3,\"s_cell\":2,\"s_sig\":2,\"w_bat\":2.77,\"w_sig\":3,\"w\":[52.09,52.11,52.12,52.12,52.12,52.13,52.12,52.11,52.11,52.11,52.11,52.11,52.08,51.97,51.92,51.88,51.8,51.76,51.73,51.72,51.67,51.68,51.69,51.69,51.72],\"t\":[0.8,0.3,0.1,-0.2,-0.2,-0.3,-0.3,-0.3,-0.2,-0.2,-0.2,-0.7,0.6,5.1,5.1,6,7.6,8.6,8.7,8.1,7,6,5.3,4.8,4],\"r\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"h\":[89,89,89,89,89,89,89,88,88,88,88,88,87,84,81,79,77,75,72,71,73,78,78,80,85],\"gsm_sig\":17,\"gsm_reg_time\":20,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,2],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.84,\"server_time\":\"2016-03-01 21:00:46\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"part\",\"date\":\"2016-03-02\",\"time\":\"13\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":5,\"bat\":11.76,\"up\":88,\"resync\":0,\"s_bat\":null,\"s_cell\":2,\"s_sig\":2,\"w_bat\":2.77,\"w_sig\":1,\"w\":[51.72,51.8,51.92,51.93,51.92,51.92,51.96,51.93,51.91,51.88,51.88,51.87,51.91,51.99,52.04,51.96,52.24],\"t\":[4,3.1,2.5,2.2,2.3,2.7,3.1,4.1,4.8,5,5.2,5.2,6,6.3,6.8,8,7.2],\"r\":[0,0,0.5,0,0,0,0,0,0,0,0,0,0.5,0,1,0,2],\"h\":[85,89,90,90,90,90,90,91,90,90,89,89,90,91,90,89,89],\"gsm_sig\":17,\"gsm_reg_time\":24,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,2],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.82,\"server_time\":\"2016-03-02 13:00:42\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"part\",\"date\":\"2016-03-02\",\"time\":\"16\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":5,\"bat\":11.72,\"up\":91,\"resync\":0,\"s_bat\":null,\"s_cell\":2,\"s_sig\":1,\"w_bat\":2.77,\"w_sig\":1,\"w\":[51.72,51.8,51.92,51.93,51.92,51.92,51.96,51.93,51.91,51.88,51.88,51.87,51.91,51.99,52.04,51.96,52.24,52.37,52.52,52.59],\"t\":[4,3.1,2.5,2.2,2.3,2.7,3.1,4.1,4.8,5,5.2,5.2,6,6.3,6.8,8,7.2,6,4.2,2.7],\"r\":[0,0,0.5,0,0,0,0,0,0,0,0,0,0.5,0,1,0,2,1.5,2,1],\"h\":[85,89,90,90,90,90,90,91,90,90,89,89,90,91,90,89,89,89,89,89],\"gsm_sig\":16,\"gsm_reg_time\":26,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,3],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.84,\"server_time\":\"2016-03-02 16:00:54\"}\n" + 
					   "{\"id\":\"0065\",\"fakeorgid\":\"0265\",\"pin\":\"0000\",\"type\":\"day\",\"date\":\"2016-03-02\",\"time\":\"21\",\"time_restore\":0,\"hw\":12,\"sw\":60,\"start\":5,\"bat\":11.72,\"up\":96,\"resync\":0,\"s_bat\":3,\"s_cell\":2,\"s_sig\":1,\"w_bat\":2.77,\"w_sig\":2,\"w\":[51.72,51.8,51.92,51.93,51.92,51.92,51.96,51.93,51.91,51.88,51.88,51.87,51.91,51.99,52.04,51.96,52.24,52.37,52.52,52.59,52.53,52.47,52.45,52.46,52.45],\"t\":[4,3.1,2.5,2.2,2.3,2.7,3.1,4.1,4.8,5,5.2,5.2,6,6.3,6.8,8,7.2,6,4.2,2.7,2.5,2.6,2.5,2.1,1.7],\"r\":[0,0,0.5,0,0,0,0,0,0,0,0,0,0.5,0,1,0,2,1.5,2,1,0.5,0,0,0,0],\"h\":[85,89,90,90,90,90,90,91,90,90,89,89,90,91,90,89,89,89,89,89,89,89,89,89,89],\"gsm_sig\":15,\"gsm_reg_time\":24,\"gsm_retry\":0,\"gsm_name\":\"o2 - de\",\"gsm_net\":[26207,50944,19614,2],\"gsm_num\":\"\",\"gsm_sw\":\"10.00.158\",\"gsm_bat\":10.8,\"server_time\":\"2016-03-02 21:00:45\"}\n";
		// The literal joins fifteen JSON objects, each followed by a newline, so the protocol
		// receives one record per line rather than one JSON array. The records mix the type values
		// day, part and test. Several share a date, with later ones carrying longer w, t, r and h
		// arrays. Some have nulls inside those arrays or in s_bat, and gsm_num is empty. Two day
		// records have matching date and time fields but different up and server_time values. This
		// gives the parser and filter repeated, partial and sparse entries to work through.
		PensoProtocol pp = new PensoJsonProtocol();
		// The size of this list is what the next line logs. Comparing it with the fifteen records
		// in the literal shows whether each line produced one summary. If parse returned null, the
		// size() call would throw a NullPointerException and stop the run before filtering.
		List<PensoRecordsSummary> prsList = pp.parse(input);
		// The {} placeholder is filled by SLF4J only when debug is enabled for this logger. size()
		// is still evaluated either way, because it is an ordinary argument.
		logger.debug("Size of parsed JSON items: {}", prsList.size());
		
		// Test Filtering
		PensoFilter filter = new PensoMostRecentFilter();
		// The filter receives the whole parsed list and returns a list of its own. The loop below
		// reads only the returned list, so whatever the filter keeps is all that gets reported
		// item by item. A null return would fail at the size() call on the next line.
		List<PensoRecordsSummary> prsFiltered = filter.filter(prsList);
		// The difference between this size and the earlier one is the number of summaries the
		// filter removed. That makes it the quickest check that filtering took effect on the
		// repeated dates in the input.
		logger.debug("Size of filtered JSON items: {}", prsFiltered.size());
		
		// Iterates in the order the filter returned, so the log shows that order directly. An
		// empty result logs nothing here, leaving the two size lines as the only output of the
		// run.
		for(PensoRecordsSummary prs : prsFiltered) {
			// Date and type are the two values logged to identify which records survived. Several
			// input records share a date, so the type is what tells them apart in the output. Both
			// go through placeholders, so a null date or type is written as the text null rather
			// than throwing.
			logger.debug("Item date: {} type: {}", prs.getDate(), prs.getType());
		}
		
	}
}
