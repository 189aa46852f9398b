/*
 * Holds one device report as a set of device readings (scale, GSM unit, weather sensor) plus an
 * ordered list of PensoRecord entries. It derives summary values (temperature and humidity range,
 * precipitation and weight-correction sums, latest weight, brood-chamber average) from that list.
 * The list is recomputed by calculateSummary whenever it is replaced or appended to through this
 * class, and again after validate has let each record validate itself. isEqual compares two
 * reports field by field and logs the first difference at debug level. copy and clone give deep
 * copies. The class binds to XML through its fields and orders by date.
 */
package net.alrevio.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FIELD access makes JAXB read and write the fields directly instead of the getters, so the
 * upper-casing in getScaleId and the date copy in getDate do not apply to XML output; fields
 * marked XmlTransient are left out of XML but are still written by Java serialization in copy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PensoRecordsSummary implements Serializable, Cloneable, Comparable<PensoRecordsSummary> {

    @XmlTransient
    private static final long serialVersionUID = 9675367426342L;
    
    /**
     * Excluded from XML, as are updatedData and scalePin; these three are changed only through
     * their setters.
     */
    @XmlTransient
    private Boolean newData = false;
    
    @XmlTransient
    private Boolean updatedData = false;
    
    @XmlTransient
    public static enum WeatherStatus { NODATA, RAINSENSOR, WEATHERSTATION, COMBOSENSOR, NODEVICE };
    @XmlTransient
    public static enum Type { NONE, PART, DAY, TEST };
    
    /**
     * Matched by BigDecimal.equals in validate, which also checks scale, so a deposit of 16.20
     * does not match this 16.2 and is kept.
     */
    @XmlTransient
    private static final BigDecimal GSM_DEPOSIT_DISABLED = new BigDecimal("16.2");
    
    /**
     * A version above zero in the other report turns on the raw-data and weight checks in isEqual;
     * isTest also applies different rules below 6.
     */
    private int version;
    
    private Date date;
    
    private Integer firmwareVersion;
    
    private Integer boxStarts;
    
    /**
     * Set by calculateSummary to the weight of the last record that has one, not to a sum or
     * average.
     */
    private BigDecimal weight;
    
    /**
     * Sum of all non-null record weight corrections; null when no record carries one.
     */
    private BigDecimal weightCorr;
    
    private BigDecimal minTemperature;
    private BigDecimal maxTemperature;
    /**
     * Average of the records' brood-chamber temperatures, rounded to one decimal place by
     * calculateSummary.
     */
    private BigDecimal broodChamberTempertature;
    
    private Integer minHumidity;
    private Integer maxHumidity;
    
    /**
     * Sum of record precipitation values; null, not zero, when no record has one.
     */
    private BigDecimal precipitation;
    
    /**
     * Neither velocity bound is touched by calculateSummary; they are only set from outside and
     * compared in isEqual.
     */
    private Integer minVelocity;
    private Integer maxVelocity;
    
    private String scaleId;
    
    /**
     * Kept out of XML only; Java serialization in copy still carries it.
     */
    @XmlTransient
    private String scalePin;
    
    private BigDecimal scaleBattery;
    
    private int scaleQuality;
    
    private int scaleRssi;
    
    private int gsmId;
    
    private BigDecimal gsmBattery;
    
    private BigDecimal gsmBatteryLoad;
    
    private int gsmRetries;
    
    private int gsmRssi;
    
    private BigDecimal gsmDeposit;
    
    private int weatherQuality;
    
    private int weatherRssi; 
    
    private BigDecimal weatherBattery;
    
    private Boolean enabled = true;
    
    private Integer variant;
    
    /**
     * Defaults to NODEVICE, and type defaults to NONE, so a new instance is never null in either
     * field.
     */
    private WeatherStatus weatherStatus = WeatherStatus.NODEVICE;
    
    /**
     * When both sides have raw data and the other report's version is above zero, isEqual compares
     * this string first and returns false on any difference.
     */
    private String rawData;
    
    private String phoneNumber = null;
    
    /**
     * Bit 0 marks a test report for version 6 and later, as read by isTest.
     */
    private int flags;
    
    private Type type = Type.NONE;
    
    private int scaleCells;
    
    /**
     * Each element is written as a PensoRecord XML element; the order matters because first, last
     * and the latest-weight rule in calculateSummary depend on it.
     */
    @XmlElement(name = "PensoRecord")
    private List<PensoRecord> pensoRecords;
    
    /**
     * Starts with an empty list so that add, first, last and validate can run without a null
     * check.
     */
    public PensoRecordsSummary() {
        pensoRecords = new ArrayList<PensoRecord>();
    }
    
    /**
     * Returns the live list; changing it directly does not recompute the summary values, so call
     * calculateSummary afterwards.
     */
    public List<PensoRecord> getPensoRecords() {
        return pensoRecords;
    }
    
    /**
     * Keeps the given list object rather than a copy, then recomputes; a null or empty list leaves
     * the earlier summary values in place because calculateSummary skips both cases.
     */
    public void setPensoRecords(List<PensoRecord> pensoRecordsList) {
        pensoRecords = pensoRecordsList;
        calculateSummary();
    }
    
    /**
     * A null record is ignored; every accepted record triggers a full recompute over the whole
     * list, so adding n records one at a time walks the list n times.
     */
    public void add(PensoRecord pensoRecord) {
        if (pensoRecord != null) {
            pensoRecords.add(pensoRecord);
            calculateSummary();
        }
    }
    
    /**
     * Removes the first element that is equal to the record and does not recompute the summary
     * values, so callers call calculateSummary when they need current aggregates.
     */
    public void remove(PensoRecord pensoRecord) {
        if (pensoRecord != null) {
            pensoRecords.remove(pensoRecord);
        }
    }
    
    public void calculateWeightCorrection() {
        int count = 0;
        for (PensoRecord pr : pensoRecords) {
        }
    }
    
    /**
     * Runs only for a non-empty list. It clears the min, max, sum and weight fields first, then
     * scans the records once, so results never mix with earlier values. The brood-chamber value is
     * overwritten only when at least one record has one.
     */
    public void calculateSummary() {
        if (this.pensoRecords != null && this.pensoRecords.size() > 0) {
            int count = 0;
            boolean showRemarksInChart = false;
            BigDecimal broodChamberTempSum = null;
            int broodChamberTempCount = 0;
            
            // The brood-chamber field is not cleared here, so if no record has a brood-chamber
            // temperature the previous average stays.
            setMinTemperature(null);
            setMaxTemperature(null);
            setMinHumidity(null);
            setMaxHumidity(null);
            setPrecipitation(null);
            setWeight(null);
            setWeightCorr(null);
            
            // Seeding each min and max from the first non-null reading before the comparisons
            // below keeps the comparisons from seeing a null bound. For temperatures 12.5, null
            // and 9.0, both bounds start at 12.5 and the third record lowers the minimum to 9.0.
            for (PensoRecord pr : this.pensoRecords) {
                
                if (getMinTemperature() == null && pr.getTemperature() != null)
                    setMinTemperature(pr.getTemperature());
                if (getMaxTemperature() == null && pr.getTemperature() != null)
                    setMaxTemperature(pr.getTemperature());
                
                if (getMinHumidity() == null && pr.getHumidity() != null)
                    setMinHumidity(pr.getHumidity());
                if (getMaxHumidity() == null && pr.getHumidity() != null)
                    setMaxHumidity(pr.getHumidity());
                
                // values
                if (pr.getTemperature() != null && getMinTemperature().compareTo(pr.getTemperature()) > 0)
                    setMinTemperature(pr.getTemperature());
                if (pr.getTemperature() != null && getMaxTemperature().compareTo(pr.getTemperature()) < 0)
                    setMaxTemperature(pr.getTemperature());
                
                // Auto-unboxing is safe here because the seeding above has already set both
                // humidity bounds whenever this record has a humidity.
                if (pr.getHumidity() != null && getMinHumidity() > pr.getHumidity())
                    setMinHumidity(pr.getHumidity());
                if (pr.getHumidity() != null && getMaxHumidity() < pr.getHumidity())
                    setMaxHumidity(pr.getHumidity());
                
                // Only records with a value count toward the divisor, so records without a
                // brood-chamber temperature do not pull the average down.
                if (pr.getBroodChamberTemperature() != null) {
                    if (broodChamberTempSum == null)
                        broodChamberTempSum = new BigDecimal("0.0");
                    broodChamberTempSum = broodChamberTempSum.add(pr.getBroodChamberTemperature());
                    broodChamberTempCount++;
                }
                
                // The first value is taken as is and later ones are added to it, so the sum stays
                // null until a record has precipitation.
                if (pr.getPrecipitation() != null) {
                    if (getPrecipitation() == null) {
                        setPrecipitation(pr.getPrecipitation());
                    } else {
                        BigDecimal bd = getPrecipitation().add(pr.getPrecipitation());
                        setPrecipitation(bd);
                    }
                }
                
                // A later record overwrites an earlier one, so the result is the weight of the
                // last record with a non-null weight.
                if (pr.getWeight() != null)
                    setWeight(pr.getWeight());
                
                // Summed the same way as precipitation; for corrections 0.3, null and -0.1 the
                // result is 0.2.
                if (pr.getWeightCorrection() != null) {
                    if (getWeightCorr() == null) {
                        setWeightCorr(pr.getWeightCorrection());
                    } else {
                        BigDecimal bd = getWeightCorr().add(pr.getWeightCorrection());
                        setWeightCorr(bd);
                    }
                }
                
                count++;
            }
            if (broodChamberTempSum != null && broodChamberTempCount > 0) {
                // Divides to one decimal place with HALF_UP rounding; for 34.2, 34.5 and 34.4 the
                // sum 103.1 divided by 3 gives 34.366..., which is stored as 34.4.
                BigDecimal broodChamberTempAvg = broodChamberTempSum.divide(BigDecimal.valueOf(broodChamberTempCount), 1, RoundingMode.HALF_UP);
                setBroodChamberTemperature(broodChamberTempAvg);
            }
        }
    }

    public int getVersion() {
        return version;
    }
    
    public void setVersion(int version) {
        this.version = version;
    }
    
    /**
     * Returns a new Date each time, so callers cannot change the stored date through the result;
     * setDate, however, stores the caller's object itself.
     */
    public Date getDate() {
        if (this.date == null)
            return null;
        return new Date(this.date.getTime());
    }
    
    public void setDate(Date date) {
        this.date = date;
    }
    
    public Integer getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(Integer value) {
        firmwareVersion = value;
    }
    
    public BigDecimal getGsmBattery() {
        return gsmBattery;
    }

    public void setGsmBattery(BigDecimal gsmBattery) {
        this.gsmBattery = gsmBattery;
    }

    public BigDecimal getGsmDeposit() {
        return gsmDeposit;
    }

    public void setGsmDeposit(BigDecimal gsmDeposit) {
        this.gsmDeposit = gsmDeposit;
    }

    public int getGsmId() {
        return gsmId;
    }
    
    public void setGsmId(int gsmId) {
        this.gsmId = gsmId;
    }

    public int getGsmRssi() {
        return gsmRssi;
    }
    
    public void setGsmRssi(int gsmRssi) {
        this.gsmRssi = gsmRssi;
    }
    
    public int getGsmRetries () {
        return gsmRetries;
    }
    
    public void setGsmRetries(int retries) {
        this.gsmRetries = retries;
    }
    
    public Integer getMaxHumidity() {
        return maxHumidity;
    }

    public void setMaxHumidity(Integer maxHumidity) {
        this.maxHumidity = maxHumidity;
    }

    public Integer getMinHumidity() {
        return minHumidity;
    }

    public void setMinHumidity(Integer minHumidity) {
        this.minHumidity = minHumidity;
    }
    
    public BigDecimal getPrecipitation() {
        return precipitation;
    }

    public void setPrecipitation(BigDecimal precipitation) {
        this.precipitation = precipitation;
    }
    
    public String getRawData() {
        return this.rawData;
    }
    
    public void setRawData(String rawData) {
        this.rawData = rawData;
    }
    
    /**
     * Builds a new list on every call, taking only remarks that have text, in record order; it
     * returns null only when the record list itself is null.
     */
    public List<PensoRecordRemark> getRemarks() {
        if (this.pensoRecords != null) {
            List<PensoRecordRemark> remarks = new ArrayList<PensoRecordRemark>();
            for (PensoRecord pr : this.pensoRecords) {
                if (pr.getRemark() != null && pr.getRemark().getText() != null)
                    remarks.add(pr.getRemark());
            }
            return remarks;
        }
        return null;
    }
    
    /**
     * Upper-cases on every read while the stored value keeps its case, so "ab12" is stored as
     * given and returned as "AB12".
     */
    public String getScaleId() {
        if (scaleId != null)
            return scaleId.toUpperCase();
        return scaleId;
    }
    
    public void setScaleId(String scaleId) {
        this.scaleId = scaleId;
    }
    
    public String getScalePin() {
        return this.scalePin;
    }
    
    public void setScalePin(String scalePin) {
        this.scalePin = scalePin;
    }
    
    public BigDecimal getScaleBattery() {
        return scaleBattery;
    }

    public void setScaleBattery(BigDecimal scaleBattery) {
        this.scaleBattery = scaleBattery;
    }
    
    public int getScaleQuality() {
        return scaleQuality;
    }

    public void setScaleQuality(int scaleQuality) {
        this.scaleQuality = scaleQuality;
    }
    
    public int getScaleRssi() {
        return scaleRssi;
    }

    public void setScaleRssi(int scaleRssi) {
        this.scaleRssi = scaleRssi;
    }
    
    public BigDecimal getMaxTemperature() {
        return maxTemperature;
    }

    public void setMaxTemperature(BigDecimal maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public BigDecimal getMinTemperature() {
        return minTemperature;
    }

    public void setMinTemperature(BigDecimal minTemperature) {
        this.minTemperature = minTemperature;
    }
    
    public BigDecimal getBroodChamberTemperature() {
        return broodChamberTempertature;
    }
    
    public void setBroodChamberTemperature(BigDecimal broodChamberTemperature) {
        this.broodChamberTempertature = broodChamberTemperature;
    }
    
    public Integer getMaxVelocity() {
        return maxVelocity;
    }

    public void setMaxVelocity(Integer maxVelocity) {
        this.maxVelocity = maxVelocity;
    }

    public Integer getMinVelocity() {
        return minVelocity;
    }

    public void setMinVelocity(Integer minVelocity) {
        this.minVelocity = minVelocity;
    }
    
    public int getWeatherQuality() {
        return weatherQuality;
    }
    
    public void setWeatherQuality(int weatherQuality) {
        this.weatherQuality = weatherQuality;
    }
    
    public int getWeatherRssi() {
        return weatherRssi;
    }
    
    public void setWeatherRssi(int weatherRssi) {
        this.weatherRssi = weatherRssi;
    }
    
    public BigDecimal getWeatherBattery() {
        return weatherBattery;
    }
    
    public void setWeatherBattery(BigDecimal weatherBattery) {
        this.weatherBattery = weatherBattery;
    }
    
    public BigDecimal getWeight() {
        return this.weight;
    }
    
    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }
    
    public BigDecimal getWeightCorr() {
        return this.weightCorr;
    }
    
    public void setWeightCorr(BigDecimal weightCorr) {
        this.weightCorr = weightCorr;
    }
    
    /**
     * Returns null for an empty list instead of throwing.
     */
    public PensoRecord first() {
        if (pensoRecords.isEmpty())
            return null;
        return pensoRecords.get(0);
    }
    
    /**
     * Returns null for an empty list, otherwise the element at size minus one.
     */
    public PensoRecord last() {
        if (pensoRecords.isEmpty())
            return null;
        return pensoRecords.get(pensoRecords.size() - 1);
    }
    
    /**
     * Returns false at the first field that differs and logs which one at debug level. Pairs of
     * nullable fields count as equal only when both are null or both are equal. For firmware
     * version and box starts, a null on this side skips the check.
     */
    public Boolean isEqual(PensoRecordsSummary prs, Boolean shallow) {
        Logger logger = LoggerFactory.getLogger(getClass());
        
        // The raw-data comparison runs only when the other report has a version above zero and
        // both sides carry raw data; otherwise the method goes straight to the field checks.
        if (prs != null && prs.getVersion() > 0 && getRawData() != null && prs.getRawData() != null) {
            if ( !getRawData().equals(prs.getRawData()) ) {
                logger.debug("isEqual(): raw data is not equal!");
                logger.debug("isEqual(): raw data orig: {}", getRawData());
                logger.debug("isEqual(): raw data diff: {}", prs.getRawData());
                return false;
            }
            if (getType() != prs.getType()) {
                logger.debug("isEqual(): type is different: {} != {}", getType(), prs.getType());
                return false;
            }
            // With shallow set, matching raw data and type is enough and the field checks are
            // skipped; without shallow, the field checks still run after a raw-data match.
            if (shallow == true)
                return true;
        }
        
        // The version is compared on every path that reaches this point, including after a
        // raw-data match.
        if (getVersion() != prs.getVersion()) {
            logger.debug("isEqual(): protocol version is not equal: {} => {}", getVersion(), prs.getVersion());
            return false;
        }

        // Only checked when this side has a firmware version; if this side is null and the other
        // is not, the reports still count as equal here.
        if (getFirmwareVersion() != null && !getFirmwareVersion().equals(prs.getFirmwareVersion())) {
            logger.debug("isEqual(): firmware version is not equal ({} != {})!", getFirmwareVersion(), prs.getFirmwareVersion());
            return false;
        }
        
        if (getBoxStarts() != null && !getBoxStarts().equals(prs.getBoxStarts())) {
            logger.debug("isEqual(): box starts is not equal!");
            return false;
        }
        
        if (getType() != prs.getType()) {
            logger.debug("isEqual(): type is not equal: {} => {}", getType(), prs.getType());
            return false;
        }
        
        // The three branches together reject a date that is null on one side only; both null
        // counts as equal.
        if (getDate() != null && prs.getDate() != null ) {
            if (!getDate().equals(prs.getDate())) {
                logger.debug("isEqual(): date is not equal!");
                return false;
            }
        } else if (getDate() == null && prs.getDate() != null) {
            logger.debug("isEqual(): date is not equal!");
            return false;
        } else if (getDate() != null && prs.getDate() == null) {
            logger.debug("isEqual(): date is not equal!");
            return false;
        }
        
        // Weight is compared only when the other report's version is above zero; otherwise a
        // difference in weight does not make the reports unequal.
        if (prs != null && prs.getVersion() > 0) {
            if (getWeight() != null && prs.getWeight() != null ) {
                if (!getWeight().equals(prs.getWeight())) {
                    logger.debug("isEqual(): weight is not equal!");
                    return false;
                }
            } else if (getWeight() == null && prs.getWeight() != null) {
                logger.debug("isEqual(): weight is not equal!");
                return false;
            } else if (getWeight() != null && prs.getWeight() == null) {
                logger.debug("isEqual(): weight is not equal!");
                return false;
            }
        }
        
        // The inner null test repeats the outer one, so this branch compares the two corrections
        // with BigDecimal.equals, which also checks scale: 0.20 and 0.2 differ.
        if (getWeightCorr() != null && prs.getWeightCorr() != null ) {
            if (getWeightCorr() != null && !getWeightCorr().equals(prs.getWeightCorr())) {
                logger.debug("isEqual(): weight correction is not equal!");
                return false;
            }
        } else if (getWeightCorr() == null && prs.getWeightCorr() != null) {
            logger.debug("isEqual(): weight correction is not equal!");
            return false;
        } else if (getWeightCorr() != null && prs.getWeightCorr() == null) {
            logger.debug("isEqual(): weight correction is not equal!");
            return false;
        }
        
        if (getMinTemperature() != null && prs.getMinTemperature() != null ) {
            if (!getMinTemperature().equals(prs.getMinTemperature())) {
                logger.debug("isEqual(): min temperature is not equal ({} != {})!", getMinTemperature(), prs.getMinTemperature());
                return false;
            }
        } else if (getMinTemperature() == null && prs.getMinTemperature() != null) {
            logger.debug("isEqual(): min temperature is not equal!");
            return false;
        } else if (getMinTemperature() != null && prs.getMinTemperature() == null) {
            logger.debug("isEqual(): min temperature is not equal!");
            return false;
        }
        
        if (getMaxTemperature() != null && prs.getMaxTemperature() != null ) {
            if (!getMaxTemperature().equals(prs.getMaxTemperature())) {
                logger.debug("isEqual(): max temperature is not equal!");
                return false;
            }
        } else if (getMaxTemperature() == null && prs.getMaxTemperature() != null) {
            logger.debug("isEqual(): max temperature is not equal!");
            return false;
        } else if (getMaxTemperature() != null && prs.getMaxTemperature() == null) {
            logger.debug("isEqual(): max temperature is not equal!");
            return false;
        }
        
        
        if (getMinHumidity() != null && prs.getMinHumidity() != null ) {
            if (!getMinHumidity().equals(prs.getMinHumidity())) {
                logger.debug("isEqual(): min humidity is not equal!");
                return false;
            }
        } else if (getMinHumidity() == null && prs.getMinHumidity() != null) {
            logger.debug("isEqual(): min humidity is not equal!");
            return false;
        } else if (getMinHumidity() != null && prs.getMinHumidity() == null) {
            logger.debug("isEqual(): min humidity is not equal!");
            return false;
        }
        
        if (getMaxHumidity() != null && prs.getMaxHumidity() != null ) {
            if (!getMaxHumidity().equals(prs.getMaxHumidity())) {
                logger.debug("isEqual(): max humidity is not equal!");
                return false;
            }
        } else if (getMaxHumidity() == null && prs.getMaxHumidity() != null) {
            logger.debug("isEqual(): max humidity is not equal!");
            return false;
        } else if (getMaxHumidity() != null && prs.getMaxHumidity() == null) {
            logger.debug("isEqual(): max humidity is not equal!");
            return false;
        }
        
        
        if (getMinVelocity() != null && prs.getMinVelocity() != null ) {
            if (!getMinVelocity().equals(prs.getMinVelocity())) {
                logger.debug("isEqual(): min velocity is not equal ({} != {})!", getMinVelocity(), prs.getMinVelocity());
                return false;
            }
        } else if (getMinVelocity() == null && prs.getMinVelocity() != null) {
            logger.debug("isEqual(): min velocity is not equal ({} != {})!", getMinVelocity(), prs.getMinVelocity());
            return false;
        } else if (getMinVelocity() != null && prs.getMinVelocity() == null) {
            logger.debug("isEqual(): min velocity is not equal ({} != {})!", getMinVelocity(), prs.getMinVelocity());
            return false;
        }
        
        if (getMaxVelocity() != null && prs.getMaxVelocity() != null ) {
            if (!getMaxVelocity().equals(prs.getMaxVelocity())) {
                logger.debug("isEqual(): max velocity is not equal!");
                return false;
            }
        } else if (getMaxVelocity() == null && prs.getMaxVelocity() != null) {
            logger.debug("isEqual(): max velocity is not equal!");
            return false;
        } else if (getMaxVelocity() != null && prs.getMaxVelocity() == null) {
            logger.debug("isEqual(): max velocity is not equal!");
            return false;
        }
        
        
        if (getGsmDeposit() != null && prs.getGsmDeposit() != null ) {
            if (!getGsmDeposit().equals(prs.getGsmDeposit())) {
                logger.debug("isEqual(): gsm deposit is not equal!");
                return false;
            }
        } else if (getGsmDeposit() == null && prs.getGsmDeposit() != null) {
            logger.debug("isEqual(): gsm deposit is not equal!");
            return false;
        } else if (getGsmDeposit() != null && prs.getGsmDeposit() == null) {
            logger.debug("isEqual(): gsm deposit is not equal!");
            return false;
        }
        
        
        // Both remark lists are built fresh from the records and compared element by element with
        // List.equals, so order and count both matter.
        if (getRemarks() != null && prs.getRemarks() != null ) {
            if (!getRemarks().equals(prs.getRemarks())) {
                logger.debug("isEqual(): remarks are not equal!");
                return false;
            }
        } else if (getRemarks() == null && prs.getRemarks() != null) {
            logger.debug("isEqual(): remarks are not equal!");
            return false;
        } else if (getRemarks() != null && prs.getRemarks() == null) {
            logger.debug("isEqual(): remarks are not equal!");
            return false;
        }
        
        logger.debug("isEqual(): everything is equal!");
        return true;
    }
    
    public Boolean hasNewData() {
        return newData;
    }
    
    public void setNewData(Boolean newData) {
        this.newData = newData;
    }
    
    public Boolean hasUpdatedData() {
        return updatedData;
    }
    
    public void setUpdatedData(Boolean updatedData) {
        this.updatedData = updatedData;
    }
    
    /**
     * For versions below 6 only the version number decides and type and flags are ignored:
     * versions 2 and 4 are tests, and 1, 3 and 5 are not.
     */
    public Boolean isTest() {
        if (getVersion() < 6) {
            switch (getVersion()) {
            case 2:
            case 4:
                return true;
            default:
                return false;
            }
        }
        
        if (this.type == Type.TEST)
            return true;
        
        // Tests only the lowest bit: flags 5 (binary 101) gives 1 and counts as a test, flags 4
        // (binary 100) gives 0 and does not.
        if ((getFlags() & 0x1) == 1) {
            return true;
        }
        
        return false;
    }
    
    public Boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * The order matters: the deposit check, then per-record validation, then the recompute, so the
     * summary values come from the corrected records.
     */
    public void validate() {
        // fix gsm deposit
        if (getGsmDeposit() != null && getGsmDeposit().equals(GSM_DEPOSIT_DISABLED)) {
            // A deposit equal to the marker value is dropped, so isEqual later treats it as absent
            // on this side.
            setGsmDeposit(null);
        }
        
        for (PensoRecord pr : this.pensoRecords) {
            pr.validate();
        }
        
        // Recomputes only when the list is non-empty, as calculateSummary skips an empty list.
        calculateSummary();
    }
    
    /**
     * Deep copy by writing this object to an in-memory byte stream and reading it back, so the
     * records and the date are new objects. Any IOException or ClassNotFoundException, including a
     * record that cannot be serialized, is discarded and the method returns null.
     */
    public Object copy() {
        Object obj = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);
            out.flush();
            out.close();

            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            // The result is typed as Object, so callers must cast it to PensoRecordsSummary.
            obj = in.readObject();
        } catch (IOException | ClassNotFoundException e) {
        }
        return obj;
    }

    /**
     * Object.clone copies every field by reference; only the record list is then rebuilt with
     * cloned records, so other reference fields such as the date and raw data are shared with the
     * original.
     */
    @Override
    public Object clone() {
        PensoRecordsSummary prs = null;
        try {
            // The class implements Cloneable, so this call does not throw in practice; the catch
            // block returns null.
            prs = (PensoRecordsSummary) super.clone();
            
            // deep copy of penso records
            if (prs != null) {
                List<PensoRecord> cloneList = new ArrayList<PensoRecord>();
                for (PensoRecord pr : this.pensoRecords) {
                    cloneList.add((PensoRecord)pr.clone());
                }
                // Going through the setter gives the clone its own list and recomputes its summary
                // values from the cloned records.
                prs.setPensoRecords(cloneList);
            }
            
        } catch(CloneNotSupportedException e) {
            // Reports to standard error and leaves the result null.
            System.err.println("Error on cloning PensoRecordsSummary: " + e.getMessage());
        }
        return prs;
    }
    
    /**
     * Orders by date alone, reading the field directly; both reports must have a non-null date,
     * and two reports with the same date compare as 0 even if other fields differ.
     */
    @Override
    public int compareTo(PensoRecordsSummary prs) {
        return this.date.compareTo(prs.getDate());
    }
    
    public Integer getBoxStarts() {
        return boxStarts;
    }
    
    public void setBoxStarts(Integer boxStarts) {
        this.boxStarts = boxStarts;
    }
    
    public WeatherStatus getWeatherStatus() {
        return weatherStatus;
    }
    
    public void setWeatherStatus(WeatherStatus weatherStatus) {
        this.weatherStatus = weatherStatus;
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
    public void setPhoneNumber(String phone) {
        this.phoneNumber = phone;
    }
    
    public int getFlags() {
        return flags;
    }
    
    public void setFlags(int flags) {
        this.flags = flags;
    }
    
    public BigDecimal getGsmBatteryLoad() {
        return gsmBatteryLoad;
    }
    
    public void setGsmBatteryLoad(BigDecimal gsmBatteryLoad) {
        this.gsmBatteryLoad = gsmBatteryLoad;
    }
    
    public Integer getVariant() {
        return variant;
    }
    
    public void setVariant(Integer variant) {
        this.variant = variant;
    }
    
    public Type getType() {
        return type;
    }
    
    public void setType(Type type) {
        this.type = type;
    }
    
    /**
     * Matches "test", "part" and "day" in any letter case; any other text, including "none" or
     * null, leaves the current type unchanged.
     */
    public void setType(String type) {
        if ("test".equalsIgnoreCase(type)) {
            this.type = Type.TEST;
        } else if ("part".equalsIgnoreCase(type)) {
            this.type = Type.PART;
        } else if ("day".equalsIgnoreCase(type)) {
            this.type = Type.DAY;
        }
    }

    public int getScaleCells() {
        return this.scaleCells;
    }

    public void setScaleCells(int cells) {
        this.scaleCells = cells;
    }
}
