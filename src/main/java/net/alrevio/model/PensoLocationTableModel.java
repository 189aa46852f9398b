/*
 * Swing table model that holds an ordered list of scale locations and shows each one as a row of
 * nine read-only columns. The add and remove methods change the list and fire table events so an
 * attached JTable refreshes, and getValueAt builds each cell on demand. Most cells are derived
 * from the location's list of record summaries. The helper methods scan that list from the last
 * entry backwards and take the first entry that is enabled, is not a test and has the needed
 * value. Column headings come from the running application's resource map, and the column classes
 * tell the table how to render each cell.
 */
package net.alrevio.model;

import java.awt.Image;
import java.lang.instrument.Instrumentation;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import net.alrevio.PensoApp;

import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A content model for the app's main table, wrapping a list of
 * {@link PensoLocation}s.
 * 
 */
public class PensoLocationTableModel extends AbstractTableModel {
	/**
	 * Column indices used by every switch below; they must stay within 0..8 and in step with
	 * columnNum, or cells and headings shift to the wrong columns.
	 */
	public static final int IMAGE_COLUMN = 0;
	public static final int ID_COLUMN = 1;
	public static final int GUEST_CODE_COLUMN = 2;
	public static final int PHONE_COLUMN = 3;
	public static final int RECORDS_COLUMN = 4;
	public static final int LAST_UPDATED_COLUMN = 5;
	public static final int WEIGHT_COLUMN = 6;
	public static final int WEIGHT_DIFF_COLUMN = 7;
	public static final int FILE_COLUMN = 8;

	/**
	 * Pixel size that getImage scales location images to.
	 */
	public static final int IMAGE_WIDTH = 22;
	public static final int IMAGE_HEIGHT = 22;
	
	// the list of scale locations we show in this table model
	private List<PensoLocation> pensoLocationList;
	/**
	 * Set to 9 by the constructor, matching the nine column constants.
	 */
	protected int columnNum;
	protected DecimalFormat df = new DecimalFormat("0.0");
	protected DecimalFormat df2 = new DecimalFormat("0.00");
	
	// java.lang.instrument instance
	private static Instrumentation instrumentation;
	
	public PensoLocationTableModel() {
		this.pensoLocationList = new ArrayList<PensoLocation>();
		this.columnNum = 9;
	}

	/**
	 * Adds a single {@link PensoLocation} to this model.
	 * 
	 * @param pl
	 */
	public void add(PensoLocation pl) {
		// Null is ignored; otherwise listeners get a full data-changed event, so the table
		// repaints all rows.
		if (pl != null) {
			pensoLocationList.add(pl);
			this.fireTableDataChanged();
		}
	}

	/**
	 * Adds all {@link PensoLocation}s in the list to this model.
	 * 
	 * @param plList
	 */
	public void add(List<PensoLocation> plList) {
		// A null list throws NullPointerException, null entries are skipped, and a single change
		// event is fired for the whole batch.
		for (PensoLocation pl : plList) {
			if (pl != null) {
				pensoLocationList.add(pl);
			}
		}
		this.fireTableDataChanged();
	}

	/**
	 * Removes all {@link PensoLocation}s in the list.
	 *
	 * @param plList
	 */
	public void remove(List<PensoLocation> plList) {
		// List.remove drops only the first element equal to each given location and ignores absent
		// ones; the event fires even when nothing was removed.
		if (plList != null) {
			for (PensoLocation pl : plList) {
				pensoLocationList.remove(pl);
			}
			this.fireTableDataChanged();
		}
	}

	/**
	 * Removes a single {@link PensoLocation}.
	 * 
	 * @param pl
	 */
	public void remove(PensoLocation pl) {
		if (pl != null) {
			pensoLocationList.remove(pl);
			this.fireTableDataChanged();
		}
	}

	/**
	 * Returns a {@link PensoLocation} row selected in the table.
	 * 
	 * @param index
	 * @return The location, or null if the index is out of range
	 */
	public PensoLocation getPensoLocation(int index) {
		// Bounds-checked lookup for selection indices: unlike getRow, an index such as -1 from an
		// empty selection yields null instead of an exception.
		if (index >= 0 && index < pensoLocationList.size()) {
			return pensoLocationList.get(index);
		}
		return null;
	}
	
	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return this.columnNum;
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return pensoLocationList.size();
	}

	/**
	 * Returns a {@link PensoLocation} row.
	 * 
	 * @param row
	 * @return A row
	 * 
	 */
	public PensoLocation getRow(int row) {
		// Throws IndexOutOfBoundsException for an index outside 0..size-1.
		return pensoLocationList.get(row);
	}

	/**
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(int column) {
		// JTable picks cell renderers by this class, so the image column reports PensoLocation and
		// a renderer registered for that type receives the whole location.
		switch (column) {
		case IMAGE_COLUMN:
			return PensoLocation.class;
		case ID_COLUMN:
			return String.class;
		case GUEST_CODE_COLUMN:
			return String.class;
		case PHONE_COLUMN:
			return String.class;
		case RECORDS_COLUMN:
			return Integer.class;
		case LAST_UPDATED_COLUMN:
			return Date.class;
		case WEIGHT_COLUMN:
			return BigDecimal.class;
		case WEIGHT_DIFF_COLUMN:
			return BigDecimal.class;
		case FILE_COLUMN:
			return String.class;
		}
		return super.getColumnClass(column);
	}

	/**
	 * Returns the column name for the given column.
	 * 
	 * @param column
	 * @return Column name
	 * 
	 */

	public String getColumnName(int column) {
		// Headings are looked up in the application's resource map on every call; an unknown
		// column index yields null.
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
		switch (column) {
		case IMAGE_COLUMN:
			return resourceMap.getString("column.scale.name.title");
		case ID_COLUMN:
			return resourceMap.getString("column.scale.id.title");
		case GUEST_CODE_COLUMN:
			return resourceMap.getString("column.guest.code.title");
		case PHONE_COLUMN:
			return resourceMap.getString("column.phone.title");
		case RECORDS_COLUMN:
			return resourceMap.getString("column.records.title");
		case LAST_UPDATED_COLUMN:
			return resourceMap.getString("column.last.updated.title");
		case WEIGHT_COLUMN:
			return resourceMap.getString("column.weight.title");
		case WEIGHT_DIFF_COLUMN:
			return resourceMap.getString("column.weight.diff.title");
		case FILE_COLUMN:
			return resourceMap.getString("column.file.name.title");
		}
		return null;
	}

	/**
	 * Returns a column value for the given row and column.
	 * 
	 * @param row
	 * @param column
	 * @return Column value
	 * 
	 */

	public Object getValueAt(int row, int column) {
		// The row must be in range, or ArrayList.get throws.
		PensoLocation pl = pensoLocationList.get(row);
		if (pl == null) {
			return null;
		} else {
			switch (column) {
			case IMAGE_COLUMN:
				// The whole location is returned so the renderer for this column can draw it.
				return pl;
			case ID_COLUMN:
				// Guest locations are identified by their guest PIN instead of the scale id.
				if (pl.isGuest()) {
					return pl.getGuestPin();
				} else {
					return pl.getScaleId();
				}
			case GUEST_CODE_COLUMN:
				// Guest and archive rows show no guest code; other rows show the guest access code
				// only when both the access and its code exist.
				if (pl.isGuest() || pl.isArchive()) {
					return null;
				} else {
					if (pl.getGuestAccess() != null && pl.getGuestAccess().getCode() != null) {
						return pl.getGuestAccess().getCode();
					} else {
						return null;
					}
				}
			case PHONE_COLUMN:
				// Guest rows show no phone number.
				if (pl.isGuest()) {
					return null;
				} else {
					return this.getLastPhoneNumber(pl);
				}
			case RECORDS_COLUMN:
				return this.getRecordsNum(pl);
			case LAST_UPDATED_COLUMN:
				return this.getLastUpdated(pl);
			case WEIGHT_COLUMN:
				return this.getWeight(pl);
			case WEIGHT_DIFF_COLUMN:
				return this.getWeightDiff(pl);
			case FILE_COLUMN:
				if (pl.getFile() != null) {
					return pl.getFile().getName();
				} else {
					return null;
				}
			default:
				break;
			}
			return null;
		}
	}
	
	/**
	 * Returns the location's image scaled smoothly to 22x22 pixels, or null when the location has
	 * no image; pl must not be null.
	 */
	public ImageIcon getImage(PensoLocation pl) {
		ImageIcon image = null;
		if (pl.getImage() != null) {
			Image scaledImage = pl.getImage().getScaledInstance(IMAGE_WIDTH, IMAGE_HEIGHT, java.awt.Image.SCALE_SMOOTH);
			image = new ImageIcon(scaledImage);
		}
		return image;
	}

	/**
	 * Scans the summaries newest first and returns the weight of the first enabled, non-test entry
	 * that has one, plus its correction if set. For example, with entries [A weight 10, B weight
	 * 12 correction 0.5, C no weight], C is skipped and B yields 12.5. Returns null when pl, the
	 * list or every candidate is missing.
	 */
	public BigDecimal getWeight(PensoLocation pl) {
		BigDecimal weight = null;
		if (pl != null) {
			List<PensoRecordsSummary> prsList = pl.getPensoRecordsSummaryList();
			if (prsList != null && prsList.size() > 0) {
				for (int i=1; i<=prsList.size(); i++) {
					PensoRecordsSummary prs = prsList.get(prsList.size() - i);
					if (prs != null && prs.getWeight() != null && prs.isEnabled() && !prs.isTest()) {
						weight = prs.getWeight();
						if (prs.getWeightCorr() != null) {
							weight = weight.add(prs.getWeightCorr());
						}
						break;
					}
				}
			}
		}
		return weight;
	}
	
	/**
	 * Uses the same newest-first filter to find the two most recent usable weights, each with its
	 * correction, and returns last minus previous. With the entries from getWeight, B gives 12.5
	 * and A gives 10, so the result is 2.5. If fewer than two entries qualify, the result is null.
	 */
	public BigDecimal getWeightDiff(PensoLocation pl) {
		BigDecimal weightDiff = null;
		if (pl != null) {
			List<PensoRecordsSummary> prsList = pl.getPensoRecordsSummaryList();
			BigDecimal lastWeight = null;
			BigDecimal prevWeight = null;
			if (prsList != null && prsList.size() > 0) {
				for (int i=1; i<=prsList.size(); i++) {
					PensoRecordsSummary prs = prsList.get(prsList.size() - i);
					if (prs != null && prs.getWeight() != null && prs.isEnabled() && !prs.isTest()) {
						if (lastWeight == null) {
							lastWeight = prs.getWeight();
							if (prs.getWeightCorr() != null) {
								lastWeight = lastWeight.add(prs.getWeightCorr());
							}					
						} else if (prevWeight == null) {
							prevWeight = prs.getWeight();
							if (prs.getWeightCorr() != null) {
								prevWeight = prevWeight.add(prs.getWeightCorr());
							}
						} else break;
					}
				}
				if (lastWeight != null && prevWeight != null) {
					// Starting from 0.0 gives the result at least one decimal place: 12 minus 10
					// yields 2.0, because BigDecimal addition keeps the larger scale.
					weightDiff = new BigDecimal("0.0");
					weightDiff = weightDiff.add(lastWeight);
					weightDiff = weightDiff.subtract(prevWeight);
				}
			}
		}
		return weightDiff;
	}
	
	/**
	 * Counts every summary entry, including disabled and test ones; the result is null when the
	 * list is null and 0 when it is empty.
	 */
	public Integer getRecordsNum(PensoLocation pl) {
		Integer records = null;
		if (pl != null) {
			List<PensoRecordsSummary> prsList = pl.getPensoRecordsSummaryList();
			if (prsList != null) {
				records = prsList.size();
			}
		}
		return records;
	}
	
	/**
	 * Same newest-first scan as getWeight, returning the date of the newest enabled, non-test
	 * entry that has a date.
	 */
	public Date getLastUpdated(PensoLocation pl) {
		Date lastUpdated = null;
		if (pl != null) {
			List<PensoRecordsSummary> prsList = pl.getPensoRecordsSummaryList();
			if (prsList != null && prsList.size() > 0) {
				for (int i=1; i<=prsList.size(); i++) {
					PensoRecordsSummary prs = prsList.get(prsList.size() - i);
					if (prs != null && prs.getDate() != null && prs.isEnabled() && !prs.isTest()) {
						lastUpdated = prs.getDate();
						break;
					}
				}
			}
		}
		return lastUpdated;
	}

	/**
	 * Same newest-first scan, returning the phone number of the newest enabled, non-test entry
	 * that has one.
	 */
	public String getLastPhoneNumber(PensoLocation pl) {
		String phone = null;
		if (pl != null) {
			List<PensoRecordsSummary> prsList = pl.getPensoRecordsSummaryList();
			if (prsList != null && prsList.size() > 0) {
				for (int i=1; i<=prsList.size(); i++) {
					PensoRecordsSummary prs = prsList.get(prsList.size() - i);
					if (prs != null && prs.getPhoneNumber() != null && prs.isEnabled() && !prs.isTest()) {
						phone = prs.getPhoneNumber();
						break;
					}
				}
			}
		}
		return phone;
	}
	
	/**
	 * Returns true if the cell at <code>rowIndex</code> and
	 * <code>columnIndex</code> is editable. Otherwise, invoking
	 * <code>setValueAt</code> on the cell will have no effect.
	 * 
	 * @param row
	 * @param col
	 * @return True, if this cell is editable.
	 */
	public boolean isCellEditable(int row, int col) {
		// No column is editable, so JTable never starts an editor and setValueAt is reached only
		// by direct calls.
		switch (col) {
		case IMAGE_COLUMN:
			return false;
		case ID_COLUMN:
			return false;
		case GUEST_CODE_COLUMN:
			return false;
		case PHONE_COLUMN:
			return false;
		case RECORDS_COLUMN:
			return false;
		case LAST_UPDATED_COLUMN:
			return false;
		case WEIGHT_COLUMN:
			return false;
		case WEIGHT_DIFF_COLUMN:
			return false;
		case FILE_COLUMN:
			return false;
		default:
			return false;
		}
	}

	/**
	 * Sets the value at the specified row and column.
	 * 
	 * @param value
	 * @param row
	 * @param col
	 */
	public void setValueAt(Object value, int row, int col) {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		logger.debug("setValueAt: row={} col={}", row, col);
		logger.debug("setValueAt: value={}", value);
		
		PensoLocation pl = pensoLocationList.get(row);
		switch (col) {
		case IMAGE_COLUMN:
			try {
				NumberFormat.getInstance();

				String valueStr = (String) value;
				if (valueStr.length() > 0) {
				}

			} catch (Exception e) {
				logger.error("could not parse input: {}", e);
			}
			break;
		default:
			break;
		}
		// Listeners are told the row changed for any column, even when nothing was stored.
		fireTableRowsUpdated(row, row);
	}
	
}
