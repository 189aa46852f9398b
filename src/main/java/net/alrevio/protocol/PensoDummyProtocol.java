/*
 * Protocol whose two parse methods both throw UnsupportedOperationException, so it neither reads
 * nor writes summaries.
 */
package net.alrevio.protocol;

import java.util.List;

import net.alrevio.model.PensoRecordsSummary;

public class PensoDummyProtocol extends PensoProtocol {


  
    @Override
    public String parse(List<PensoRecordsSummary> input) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<PensoRecordsSummary> parse(String input) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
