/*
 * Holds one scale measurement, namely its date, weight, temperatures, humidity, precipitation,
 * velocity, weight correction and remark, and binds it to XML through its fields. Records are
 * ordered by date, and validate clears readings that equal fixed maximum values as well as
 * negative precipitation. An older free-text remarks string is turned into a remark object with a
 * visibility flag, both when that string is set and after JAXB unmarshalling, where the old string
 * is then dropped.
 */
package net.alrevio.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import net.alrevio.protocol.PensoProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.FIELD)
public class PensoRecord implements Serializable, Cloneable, Comparable<PensoRecord> {

	@XmlTransient
	private static final long serialVersionUID = 674367024567L;
	/**
	 * Readings exactly equal to these limits are treated by validate as no reading.
	 */
	@XmlTransient
	private static BigDecimal WEIGHT_MAX = new BigDecimal("409.5");
	@XmlTransient
	private static BigDecimal TEMPERATURE_MAX = new BigDecimal("204.8");
	@XmlTransient
	private static BigDecimal PRECIPITATION_MAX = new BigDecimal("81.0");

	// date
	private Date date;

	// weight
	private BigDecimal weight;

	// temperature
	private BigDecimal temperature;
	
	// brood chamber temperature
	private BigDecimal broodChamberTemperature;

    // humidity
    private Integer humidity;

	// precipitation
	private BigDecimal precipitation;
	
	// velocity
	private Integer velocity;

	// weight correction
	private BigDecimal weightCorrection;

	// remarks (hidden field)
	@Deprecated
	private String remarks;
	
	// remark
	private PensoRecordRemark remark;

	// from where temperature originates
	private PensoProtocol.TemperatureSource temperatureSource = PensoProtocol.TemperatureSource.AMBIENT_SENSOR;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

    public Integer getHumidity() {
        // Negative humidity is stored and returned as null, so -1 reads back as null.
        return humidity == null || humidity < 0 ? null : humidity;
    }

    public void setHumidity(Integer humidity) {
        this.humidity = humidity == null || humidity < 0 ? null : humidity;
    }

    public BigDecimal getPrecipitation() {
		return precipitation;
	}

	public void setPrecipitation(BigDecimal precipitation) {
		this.precipitation = precipitation;
	}

	public BigDecimal getTemperature() {
		return temperature;
	}

	public void setTemperature(BigDecimal temperature) {
		this.temperature = temperature;
	}

	public BigDecimal getBroodChamberTemperature() {
		return broodChamberTemperature;
	}

	public void setBroodChamberTemperature(BigDecimal broodChamberTemperature) {
		this.broodChamberTemperature = broodChamberTemperature;
	}
	
	public Integer getVelocity() {
		return velocity;
	}
	
	public void setVelocity(Integer velocity) {
		this.velocity = velocity;
	}

    public BigDecimal getWeight() {
		return weight;
	}

	public void setWeight(BigDecimal weight) {
		this.weight = weight;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		// Keeps the raw string and also derives the remark object: a leading "!" marks it visible
		// and is stripped, so "! Full" gives visible text "Full", while "Full " gives hidden text
		// "Full". A null string leaves the existing remark untouched.
		Logger logger = LoggerFactory.getLogger(getClass());
		this.remarks = remarks;
		if (remarks != null) {
			logger.debug("setRemarks to {}", remarks);
			PensoRecordRemark prr = new PensoRecordRemark();
			if (remarks.startsWith("!")) {
				prr.setVisible(true);
				prr.setText(remarks.substring(1, remarks.length()).trim());
			} else {
				prr.setVisible(false);
				prr.setText(remarks.trim());
			}
			this.remark = prr;
		}
	}

	public BigDecimal getWeightCorrection() {
		return weightCorrection;
	}

	public void setWeightCorrection(BigDecimal weightCorrection) {
		this.weightCorrection = weightCorrection;
	}

	public PensoProtocol.TemperatureSource getTemperatureSource() {
		return temperatureSource;
	}

	public void setTemperatureSource(PensoProtocol.TemperatureSource temperatureSource) {
		this.temperatureSource = temperatureSource;
	}

	/**
	 * Compares all values and returns true, if all values equal.
	 * 
	 * @param pr
	 * @return True, if each value equals in both records.
	 */
	public Boolean equals(PensoRecord pr) {
		// Compares only date, weight, temperature, weight correction and remarks. This overload
		// does not override Object.equals, so collections still compare records by identity, and
		// pr must not be null.
		if (!Objects.equals(this.getDate(), pr.getDate())) {
			return false;
		} else if (!Objects.equals(this.getWeight(), pr.getWeight())) {
			return false;
		} else if (!Objects.equals(this.getTemperature(), pr.getTemperature())) {
			return false;
		} else if (!Objects.equals(this.getWeightCorrection(),
				pr.getWeightCorrection())) {
			return false;
		} else if (!Objects.equals(this.getRemarks(), pr.getRemarks())) {
			return false;
		}
		return true;
	}

	/*
	 * Checks if some values are invalid.
	 */
	public void validate() {
		// Each check uses BigDecimal.equals, which also compares scale, so a weight of 409.5 is
		// cleared but 409.50 is kept.
		Logger logger = LoggerFactory.getLogger(getClass());

		if (this.getWeight() != null
				&& this.getWeight().equals(PensoRecord.WEIGHT_MAX)) {
			logger.debug("weight has max value, setting to null");
			this.setWeight(null);
		}
		if (this.getTemperature() != null
				&& this.getTemperature().equals(PensoRecord.TEMPERATURE_MAX)) {
			logger.debug("temperature has max value, setting to null");
			this.setTemperature(null);
		}
		if (this.getPrecipitation() != null
				&& this.getPrecipitation().equals(PensoRecord.PRECIPITATION_MAX)) {
			logger.debug("precipitation has max value, setting to null");
			this.setPrecipitation(null);
		}
		if (this.getPrecipitation() != null
				&& this.getPrecipitation().compareTo(BigDecimal.ZERO) < 0) {
			logger.debug("precipitation has negative value, setting to null");
			this.setPrecipitation(null);
		}
	}

	@Override
	public Object clone() {
		// Because the class implements Cloneable, super.clone succeeds; the copy is shallow and
		// shares the Date, BigDecimal and remark objects with this record.
		PensoRecord pr = null;
		try {
			pr = (PensoRecord) super.clone();
		} catch (CloneNotSupportedException e) {
			System.err.println("Error on cloning "
					+ "PensoRecordsSummary: " + e.getMessage());
		}
		return pr;
	}

	public int compareTo(PensoRecord pr) {
		// Orders records by date alone; this record's date must not be null.
		return this.date.compareTo(pr.getDate());
	}

	public PensoRecordRemark getRemark() {
		return remark;
	}

	public void setRemark(PensoRecordRemark remark) {
		this.remark = remark;
	}
	
	/**
	 * Builds the remark with the same "!" rule as setRemarks, then clears remarks so the converted
	 * value is kept only in the remark object.
	 */
	private void convert320To400() {
		Logger logger = LoggerFactory.getLogger(getClass());
		// check, if remark fields must be converted
		if (this.remarks != null) {
			// then really convert to "remark" field
			logger.debug("Converting fields...");
			PensoRecordRemark prr = new PensoRecordRemark();
			if (remarks.startsWith("!")) {
				prr.setVisible(true);
				prr.setText(remarks.substring(1, remarks.length()).trim());
			} else {
				prr.setVisible(false);
				prr.setText(remarks.trim());
			}
			this.remark = prr;
			remarks = null;
		}
	}

	/**
	 * JAXB calls this after filling the fields from XML, so a legacy remarks element is converted
	 * on every load.
	 */
	public void afterUnmarshal(Unmarshaller u, Object parent) {
		this.convert320To400();
	}
}
