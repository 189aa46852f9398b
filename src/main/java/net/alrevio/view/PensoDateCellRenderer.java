/*
 * Shows date cells of a table as a small panel: a weekday label on the left, the date, time or
 * both in the middle, and a status icon on the right. Each call to getTableCellRendererComponent
 * builds new components and stores them in the fields, so setBackground only reaches the panel
 * from the most recent call. When the table's model is a PensoRecordsSummaryTableModel, the row's
 * summary flags choose the icon and whether a time tooltip is shown. Sundays are shown with the
 * bold style toggled. Values that are not dates are shown with toString alone.
 */
package net.alrevio.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.model.PensoRecordsSummaryTableModel;

import org.jdesktop.application.ResourceMap;

/**
 * Renders a formatted date or a panel with string and icon.
 *
 */
public class PensoDateCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Abbreviated weekday followed by a comma, e.g. "Mon," in an English default locale; the other
	 * two patterns give a day.month.year date and a 24-hour time.
	 */
	private static final String DEFAULT_WEEKDAY_FORMAT = "E,";
	private static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";
	private static final String DEFAULT_TIME_FORMAT = "HH:mm";

	//the components
	private JPanel panel;
	private JLabel dateLabel;
	private JLabel weekdayLabel;
	private JLabel iconLabel;

	/**
	 * Chooses what goes into the middle label: the date pattern, the time pattern, or both joined
	 * by one space.
	 */
	public enum Format {
		DATE,
		TIME,
		DATE_AND_TIME
	}

	//the date formats
	private DateFormat weekdayFormat = new SimpleDateFormat(DEFAULT_WEEKDAY_FORMAT, Locale.getDefault());
	private DateFormat dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.getDefault());
	private DateFormat timeFormat = new SimpleDateFormat(DEFAULT_TIME_FORMAT, Locale.getDefault());

	private Format format = Format.DATE;

	/**
	 * Creates a new date cell renderer.
	 */
	public PensoDateCellRenderer() {
	}

	/**
	 * Returns a new panel on every call, so nothing from one cell's styling can leak into the
	 * next; the four flags default to false when the model is of another type or has no summary
	 * for the row.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {

		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());

		//the colors
		Color fg = null;
		Color bg = null;

		//recreate components
		panel = new JPanel();
		// New labels per call matter here because the Sunday branch derives a new font and the
		// icon label may get an icon; reusing labels would carry both into later cells.
		weekdayLabel = new JLabel();
		dateLabel = new JLabel();
		iconLabel = new JLabel();

		Boolean newData = false;
		Boolean updatedData = false;
		Boolean deletedData = false;
		Boolean isTest = false;

		TableModel m = table.getModel();
		if (m instanceof PensoRecordsSummaryTableModel) {
			PensoRecordsSummaryTableModel prstm = (PensoRecordsSummaryTableModel)m;
			//convert row index to model
			int r = table.convertRowIndexToModel(row);
			// The row has already been converted to a model index, so a sorted or filtered view
			// still finds its own summary; a null summary keeps every flag false.
			PensoRecordsSummary prs = prstm.getRow(r);
			if (prs != null) {
				updatedData = prs.hasUpdatedData();
				newData = prs.hasNewData();
				deletedData = !prs.isEnabled();
				isTest = prs.isTest();
			}
		}

		// The three checks run in this order and each one replaces the icon and tooltip set before
		// it, so deleted wins over updated, and updated wins over new; a row that is both new and
		// disabled shows the deleted icon.
		if (newData) {
			Icon icon = resourceMap.getIcon("info.new.data.icon");
			iconLabel.setIcon(icon);
			iconLabel.setToolTipText(resourceMap.getString("info.new.data.text"));
		}

		if (updatedData) {
			Icon icon = resourceMap.getIcon("info.updated.data.icon");
			iconLabel.setIcon(icon);
			iconLabel.setToolTipText(resourceMap.getString("info.updated.data.text"));
		}

		if (deletedData) {
			Icon icon = resourceMap.getIcon("info.deleted.data.icon");
			iconLabel.setIcon(icon);
			iconLabel.setToolTipText(resourceMap.getString("info.deleted.data.text"));
		}

		//set layout
		panel.setLayout(new BorderLayout());
		//add borders to layout
		panel.setBorder(new EmptyBorder(1, 2, 1, 0));

		//update colors
		if (isSelected) {
			panel.setBackground(table.getSelectionBackground());
			dateLabel.setForeground(table.getSelectionForeground());
			weekdayLabel.setForeground(table.getSelectionForeground());
		} else {
			panel.setBackground(table.getBackground());
			dateLabel.setForeground(table.getForeground());
			weekdayLabel.setForeground(table.getForeground());
		}

		if (value instanceof Date) {

			//get the date
			Date d = (Date)value;
			String weekday = getWeekdayFormat().format(d);
			String dateStr = getDateFormat().format(d);
			String timeStr = getTimeFormat().format(d);

			// Only test rows get the formatted time as a panel tooltip; other rows get no panel
			// tooltip.
			if (isTest) {
				panel.setToolTipText(timeStr);
			}

			//update weekday label
			weekdayLabel.setText(weekday);
			weekdayLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			// Fixes the weekday column to 30 pixels wide so the dates line up; BorderLayout
			// stretches a WEST component to the panel's height, so the height given here does not
			// decide the row height.
			weekdayLabel.setPreferredSize(new Dimension(30, weekdayLabel.getHeight()));

			//update text
			StringBuilder text = new StringBuilder();
			// A DATE_AND_TIME cell reads as "dd.MM.yyyy HH:mm" with the default patterns.
			switch (format) {
				case DATE:
					text.append(dateStr);
					break;
				case TIME:
					text.append(timeStr);
					break;
				case DATE_AND_TIME:
					text.append(dateStr);
					text.append(" ");
					text.append(timeStr);
					break;
				default:
					text.append(dateStr);
			}
			dateLabel.setText(text.toString());

			// The Calendar uses the default time zone, which is also what the default
			// SimpleDateFormat instances use, so the Sunday check agrees with the shown weekday.
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);

			//toggle bold style on sundays
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				Font fw = weekdayLabel.getFont();
				// XOR toggles rather than sets bold: a PLAIN font (0) becomes BOLD (0 ^ 1 = 1),
				// while an already bold font becomes plain (1 ^ 1 = 0).
				weekdayLabel.setFont(fw.deriveFont(fw.getStyle() ^ Font.BOLD));
				Font fd = dateLabel.getFont();
				dateLabel.setFont(fd.deriveFont(fd.getStyle() ^ Font.BOLD));
			}

			//add components
			panel.add(weekdayLabel, BorderLayout.WEST);
			panel.add(dateLabel, BorderLayout.CENTER);
			panel.add(iconLabel, BorderLayout.EAST);
		} else {
			// A null value leaves the label empty; in either case, adding without a constraint
			// puts the label in BorderLayout's center, and no weekday or icon is shown.
			if (value != null) {
				dateLabel.setText(value.toString());
			}
			panel.add(dateLabel);
		}

		//return the surrounding panel
		return panel;
	}

	@Override
	public void setBackground(Color c) {
		super.setBackground(c);

		//the panel might not be initialized (since this is called too early)
		if (panel != null) {
			// Only the panel from the latest render call is updated, because every render replaces
			// the field.
			panel.setBackground(c);
		}
	}

	/**
	 * @return the weekdayFormat
	 */
	public DateFormat getWeekdayFormat() {
		return weekdayFormat;
	}

	/**
	 * @param weekdayFormat the weekdayFormat to set
	 */
	public void setWeekdayFormat(DateFormat weekdayFormat) {
		// Replaced formats take effect on the next render call, since each call reads them through
		// the getters.
		this.weekdayFormat = weekdayFormat;
	}

	/**
	 * @return the dateFormat
	 */
	public DateFormat getDateFormat() {
		return dateFormat;
	}

	/**
	 * @param dateFormat the dateFormat to set
	 */
	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * @return the timeFormat
	 */
	public DateFormat getTimeFormat() {
		return timeFormat;
	}

	/**
	 * @param timeFormat the timeFormat to set
	 */
	public void setTimeFormat(DateFormat timeFormat) {
		this.timeFormat = timeFormat;
	}

	/**
	 * @return the format
	 */
	public Format getFormat() {
		return format;
	}

	/**
	 * @param format the format to set
	 */
	public void setFormat(Format format) {
		this.format = format;
	}
}
