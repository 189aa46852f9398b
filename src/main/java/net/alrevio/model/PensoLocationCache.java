/*
 * Takes a snapshot of part of a PensoLocation (name, description, scale id and pin, guest pin,
 * archive and guest flags, image bytes) once, in the constructor. Later setter calls on the source
 * do not reach the snapshot. It carries no record summaries, observers or POP3 settings, and its
 * XML root element has the same PensoLocation name as the full class.
 */
package net.alrevio.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlInlineBinaryData;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "PensoLocation")
public class PensoLocationCache  implements Serializable  {
    @XmlTransient
    private static final long serialVersionUID = 2L;
   
    private String name;
    private String description;
    private String scaleId;
    private String scalePin;
    private String guestPin;
    private Boolean archive = false;
    private Boolean guest = false;

    @XmlInlineBinaryData
    private byte[] imageData;

    /**
     * Reads through the source's getters, so scaleId arrives upper-cased while other values are
     * copied as they are. The image array reference is shared with the source, not copied. A null
     * pl fails at the first call.
     */
    public PensoLocationCache(PensoLocation pl) {
        setName(pl.getName());
        setDescription(pl.getDescription());
        setScaleId(pl.getScaleId());
        setScalePin(pl.getScalePin());
        setArchive(pl.isArchive());
        setGuest(pl.isGuest());
        setGuestPin(pl.getGuestPin());
        setImageData(pl.getImageData());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getScaleId() {
        return scaleId;
    }

    public void setScaleId(String scaleId) {
        this.scaleId = scaleId;
    }

    public String getScalePin() {
        return scalePin;
    }

    public void setScalePin(String scalePin) {
        this.scalePin = scalePin;
    }

    public String getGuestPin() {
        return guestPin;
    }

    public void setGuestPin(String guestPin) {
        this.guestPin = guestPin;
    }

    public Boolean isArchive() {
        return archive;
    }

    public void setArchive(Boolean archive) {
        this.archive = archive;
    }

    public Boolean isGuest() {
        return guest;
    }

    public void setGuest(Boolean guest) {
        this.guest = guest;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }
}
