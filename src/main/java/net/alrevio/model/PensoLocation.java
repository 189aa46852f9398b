/*
 * Holds one location's settings (name, description, scale and guest pins, POP3 mail settings,
 * image bytes, notes, guest time window) together with its list of record summaries, and tells
 * registered observers about edits by calling setChanged and then notifyObservers with a
 * PropertyChange tag. Field annotations drive XML binding, and fields marked @XmlTransient, such
 * as id, file, message and guestAccess, stay out of the XML. The same object serves drag and drop
 * as a Transferable, handing out either itself or a one-element list holding its file. Locations
 * sort by name through compareTo. Copies come either from clone, which also clones the summaries,
 * or from copy, which makes a round trip through Java serialization.
 */
package net.alrevio.model;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import javax.imageio.ImageIO;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlInlineBinaryData;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FIELD access makes JAXB read and write the fields directly, so getters that reshape a value,
 * such as getScaleId, do not change what goes into the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "PensoLocation")
public class PensoLocation  extends Observable implements Serializable, Cloneable, Transferable, Comparable <PensoLocation>  {

    /**
     * copy() serializes and then deserializes this class, so this value must match on both sides
     * of that round trip.
     */
    private final static long serialVersionUID = 78245892531L;
    private final static int DEFAULT_PRECISION = 100;

    /**
     * The payload of the file-list drag flavor in getTransferData.
     */
    @XmlTransient
    private File file;
    
    /**
     * Made public so code outside the class can mark the object changed; java.util.Observable's
     * notifyObservers does nothing unless setChanged was called first.
     */
    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }

    public enum MessageType {
        TEST, NEWDATA, NONEWDATA, NOTFOUND, LOWBATTERY, WEAKSIGNAL, ERROR, SYNCING, DOWNLOADING, UPLOADING, POP3LOGIN, SYNC_COMPLETE, PURGED
    };

    /**
     * Each setter that notifies passes one of these as the notifyObservers argument so observers
     * can tell what changed; setLastSynced reports LASTRECORD, and remove and purge both report
     * DATA.
     */
    public enum PropertyChange {
        ID, NAME, DESCRIPTION, SCALEID, SCALEPIN , GUESTPIN, GUESTACCESS, IMAGE, GUEST, ARCHIVE, CREATE, UPDATE, INSERT, DELETE, MESSAGE, MESSAGETYPE, LASTRECORD, PHONE, DATA, PURGE
    };

    public enum AccessType {
        OWNER, GUEST, EMAIL
    };

    /**
     * Whether this location was loaded manually. Not exported to XML.
     */
    @XmlTransient
    private Boolean manuallyLoaded = false;

    /**
     * Not written to XML, yet equals compares it, so two locations read back from XML compare on
     * the other fields.
     */
    @XmlTransient
    private String id;

    private AccessType accessType = AccessType.OWNER;
   
    private String name;
    private String description;
    private String scaleId;
    private String scalePin;
    private String guestPin;
    private Boolean purgeGuests = false;
    private Boolean archive = false;
    private Boolean guest = false;
    private String currency = null;

    /**
     * Makes JAXB write the bytes inline as base64 text inside the element.
     */
    @XmlInlineBinaryData
    private byte[] imageData;

    @XmlTransient
    private String message = null;
    @XmlTransient
    private MessageType messageType = null;
    private Date lastSynced;

    private Date startOn;

    
    private Boolean pop3Enabled = false;
    private String pop3Server = null;
    private String pop3Login = null;
    private String pop3Password = null;
    private Boolean pop3KeepMails = false;
    private Boolean pop3SSL = false;

    /**
     * Each summary is written as a repeated PensoRecordsSummary element.
     */
    @XmlElement(name="PensoRecordsSummary")
    private List<PensoRecordsSummary> pensoRecordsSummaryList = new ArrayList<>();
    /**
     * Starts true; isDirty and setDirty both treat null as false, and setting it never notifies
     * observers.
     */
    private Boolean dirty = true;
    private String version;

    /**
     * Index that places the location at a position in the list. Initialized to 0.
     */
    private int position = 0;
    private String notes = null;
    private boolean shareNotes = true;
    @XmlTransient
    private boolean newNotes = false;
    private int precision = PensoLocation.DEFAULT_PRECISION;
   
    private Date guestStartAt;
    private Date guestEndAt;

    /**
     * Has no default, so isOffline returns null until setOffline is called.
     */
    private Boolean offline;
   
    @XmlTransient
    private PensoGuestAccess guestAccess;

    /**
     * The first flavor's representation class is PensoLocation and javaFileListFlavor's is
     * java.util.List; getTransferData picks its result by that class.
     */
    @XmlTransient
    private DataFlavor[] dataFlavors = {new DataFlavor(PensoLocation.class, "PensoLocation"), DataFlavor.javaFileListFlavor};
   
    public List<PensoRecordsSummary> getPensoRecordsSummaryList() {
        return pensoRecordsSummaryList;
    }

    /**
     * Builds a new list, so callers can change it without touching the stored one. With
     * includeTest false it keeps only summaries whose isTest is false; three summaries with one
     * test entry give a list of two. includeTest is unboxed, so it must not be null.
     */
    public List<PensoRecordsSummary> getPensoRecordsSummaryList(Boolean includeTest) {
        List<PensoRecordsSummary> prsList = new ArrayList<>();

        for (PensoRecordsSummary prs : pensoRecordsSummaryList) {
            if (includeTest) {
                prsList.add(prs);
            } else if (prs.isTest() == false) {
                prsList.add(prs);
            }
        }

        return prsList;
    }

    /**
     * Keeps the given list itself and sorts it in place, without notifying observers.
     */
    public void setPensoRecordsSummaryList(List<PensoRecordsSummary> prsList) {
        this.pensoRecordsSummaryList = prsList;
        sort();
    }

    public Boolean isArchive() {
        return archive;
    }

    /**
     * Stores the value and notifies ARCHIVE only when the != check sees a change, so setting the
     * current value again stays silent.
     */
    public void setArchive(Boolean b) {
        if (archive != b) {
            archive = b;

            setChanged();
            notifyObservers(PropertyChange.ARCHIVE);


        }
    }

    public Boolean isGuest() {
        return guest;
    }

    public void setGuest(Boolean b) {
        if (guest != b) {
            guest = b;
            setChanged();
            notifyObservers(PropertyChange.GUEST);
        }
    }

    public byte[] getImageData() {
        return imageData;
    }

    /**
     * Keeps the caller's array reference and notifies IMAGE on every call, even if the bytes are
     * unchanged.
     */
    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
        setChanged();
        notifyObservers(PropertyChange.IMAGE);
    }

    /**
     * Decodes the bytes again on each call. It returns null when there is no data, when reading
     * throws an IOException, or when ImageIO has no reader for the format.
     */
    @XmlTransient
    public BufferedImage getImage() {
        if (imageData != null) {
            BufferedImage img = null;
            InputStream in = new ByteArrayInputStream(imageData);
            try {
                img = ImageIO.read(in);
            } catch (IOException e) {
            }
            return img;
        }
        return null;
    }

    /**
     * Encodes the image as JPEG and stores the bytes through setImageData. A null image leaves the
     * stored data alone, and a write failure is thrown to the caller.
     */
    public void setImage(BufferedImage img) throws IOException {
        Logger logger = LoggerFactory.getLogger(this.getClass());

        if (img != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpeg", out);
            setImageData(out.toByteArray());

            setChanged();
            notifyObservers(PropertyChange.IMAGE);
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;

        setChanged();
        notifyObservers(PropertyChange.DESCRIPTION);
    }

    @XmlTransient
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;

        setChanged();
        notifyObservers(PropertyChange.ID);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;

        setChanged();
        notifyObservers(PropertyChange.NAME);
    }

    /**
     * Upper-cases only on read; the stored field and the XML keep the caller's case, so a stored
     * "ab12" comes back as "AB12".
     */
    public String getScaleId() {
        if (scaleId != null) {
            return scaleId.toUpperCase();
        }
        return scaleId;
    }

    public void setScaleId(String scaleId) {
        this.scaleId = scaleId;

        setChanged();
        notifyObservers(PropertyChange.SCALEID);
    }

    public String getScalePin() {
        return scalePin;
    }

    public String getGuestPin() {
        return guestPin;
    }

    public void setGuestPin(String pin) {
        this.guestPin = pin;

        setChanged();
        notifyObservers(PropertyChange.GUESTPIN);

    }

    public void setScalePin(String pin) {
        this.scalePin = pin;

        setChanged();
        notifyObservers(PropertyChange.SCALEPIN);

    }

    /**
     * Ids must match, both null or equal. Name and description are compared only when both sides
     * are non-null, and the summary lists only by size. For example, two locations with the same
     * id, where one name is null and both have five summaries, count as equal.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PensoLocation)) {
            return false;
        }
        PensoLocation other = (PensoLocation) object;
        if ((this.id == null && other.getId()!= null) || (this.id != null && !this.id.equals(other.getId()))) {
            return false;
        }
        if (name != null && other.getName() != null) {
             if (!name.equals(other.getName())) {
                return false;
             }
        }
        if (description != null && other.getDescription() != null) {
            if (!description.equals(other.getDescription())) {
                return false;
            }
        }
        if (pensoRecordsSummaryList != null && other.getPensoRecordsSummaryList() != null) {
            if (pensoRecordsSummaryList.size() != other.getPensoRecordsSummaryList().size()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses only the name; a null name counts as 0. Example: hash = 19 * 5 + name.hashCode() =
     * 95 + name.hashCode().
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 19 * hash + (this.name == null ? 0 : this.name.hashCode());
        return hash;
    }

    /**
     * Returns null when no name is set.
     */
    @Override
    public String toString() {
        return getName();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;

        setChanged();
        notifyObservers(PropertyChange.MESSAGE);
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;

        setChanged();
        notifyObservers(PropertyChange.MESSAGETYPE);
    }

    public Date getLastSynced() {
        return lastSynced;
    }

    public void setLastSynced(Date date) {
        this.lastSynced = date;

        setChanged();
        notifyObservers(PropertyChange.LASTRECORD);
    }

    /**
     * A null flag reads as not dirty.
     */
    public Boolean isDirty() {
        if (this.dirty == null) {
            return false;
        }
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        if (dirty == null) {
            this.dirty = false;
        } else {
            this.dirty = dirty;
        }
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Date getGuestStartAt() {
        return guestStartAt;
    }

    public void setGuestStartAt(Date guestStartAt) {
        this.guestStartAt = guestStartAt;
    }

    public Date getGuestEndAt() {
        return guestEndAt;
    }

    public void setGuestEndAt(Date guestEndAt) {
        this.guestEndAt = guestEndAt;
    }

    /**
     * Passes validation on to each summary in list order.
     */
    public void validate() {
        for (PensoRecordsSummary prs : pensoRecordsSummaryList) {
            prs.validate();
        }
    }

    /**
     * Clears pins, POP3 credentials and unshared notes.
     */
    public void mask() {
        setScalePin(null);
        if (!shareNotes) {
            setNotes(null);
            setShareNotes(false);
        }
        setShareNotes(false);
        setPop3Enabled(false);
        setPop3Login(null);
        setPop3Password(null);
        setPop3Server(null);
        setGuestPin(null);
       
    }

    /**
     * Shallow clone with cloned record summaries.
     */
    @Override
    public Object clone() {
        PensoLocation pl = null;

        try {
            pl = (PensoLocation) super.clone();
            List<PensoRecordsSummary> cloneList = new ArrayList<>();
            for (PensoRecordsSummary prs : pensoRecordsSummaryList) {
                cloneList.add((PensoRecordsSummary) prs.clone());
            }
            pl.setPensoRecordsSummaryList(cloneList);


        } catch (CloneNotSupportedException e) {
        }
        
        return pl;
    }

    // deep copy via serialization; returns null on failure
    public Object copy() {
        Object obj = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);
            out.flush();
            out.close();

            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            obj = in.readObject();
        } catch (IOException | ClassNotFoundException e) {
        }
        return obj;
    }

    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Counts the entries of prsList that the stored list contains, a test based on the summaries'
     * equals. With fakeDelete false the entry is removed; otherwise it stays and is disabled.
     * Given three summaries of which two are stored, it returns 2 and sends one DATA notice; a
     * null list returns 0 with no notice. fakeDelete is unboxed, so it must not be null.
     */
    public synchronized int remove(List<PensoRecordsSummary> prsList, Boolean fakeDelete) {
        int removed = 0;

        if (prsList == null) {
            return 0;
        }

        for (PensoRecordsSummary prs : prsList) {
            if (pensoRecordsSummaryList.contains(prs)) {
                if (fakeDelete == false) {
                    pensoRecordsSummaryList.remove(prs);
                } else {
                    prs.setEnabled(false);
                }
                removed++;
            }
        }

        if (removed > 0) {
            setChanged();
            notifyObservers(PropertyChange.DATA);
            

        }

        return removed;
    }

    /**
     * Empties the summaries, or creates an empty list if there was none, and resets startOn to
     * now. Observers get DATA, not PURGE.
     */
    public void purge() {
        if (pensoRecordsSummaryList != null) {
            pensoRecordsSummaryList.clear();
        } else {
            pensoRecordsSummaryList = new ArrayList<>();
        }
        setStartOn(new Date());

        setChanged();
        notifyObservers(PropertyChange.DATA);

    }

    /**
     * Uses PensoRecordsSummary's natural ordering.
     */
    public void sort() {
        Collections.sort(pensoRecordsSummaryList);
    }
    
    public Boolean isPop3Enabled() {
        return pop3Enabled;
    }

    public void setPop3Enabled(Boolean b) {
        this.pop3Enabled = b;
    }

    public String getPop3Server() {
        return pop3Server;
    }

    public void setPop3Server(String pop3Server) {
        this.pop3Server = pop3Server;
    }

    public String getPop3Login() {
        return pop3Login;
    }

    public void setPop3Login(String pop3Login) {
        this.pop3Login = pop3Login;
    }

    public String getPop3Password() {
        return pop3Password;
    }

    public void setPop3Password(String pop3Password) {
        this.pop3Password = pop3Password;
    }

    public Boolean isPop3KeepMails() {
        return pop3KeepMails;
    }

    public void setPop3KeepMails(Boolean pop3KeepMails) {
        this.pop3KeepMails = pop3KeepMails;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Boolean isManuallyLoaded() {
        return manuallyLoaded;
    }

    public void setManuallyLoaded(Boolean manuallyLoaded) {
        this.manuallyLoaded = manuallyLoaded;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isShareNotes() {
        return shareNotes;
    }

    public void setShareNotes(boolean shareNotes) {
        this.shareNotes = shareNotes;
    }

    public boolean isNewNotes() {
        return newNotes;
    }

    public void setNewNotes(boolean b) {
        this.newNotes = b;
    }

    /**
     * A List request returns a one-element list holding file, which is null when no file was set.
     * A PensoLocation request returns this object itself, not a copy.
     */
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        Logger logger = LoggerFactory.getLogger(this.getClass());

         logger.debug ("getTransferData() DataFlavor: {}", flavor);

         if (flavor.getRepresentationClass() == List.class) {
             logger.debug ("getTransferData() requests java.util.List");
             List l = new ArrayList();
             l.add(file);
             return l;
         }
        if (flavor.getRepresentationClass() == PensoLocation.class) {
            logger.debug("getTransferData() requests PensoLocation");
            return this;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return dataFlavors;
    }

    /**
     * DataFlavor.equals compares MIME type and representation class, so only the two flavors in
     * dataFlavors match.
     */
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor df : dataFlavors) {
            if (df.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    public Boolean isPurgeGuests() {
        return purgeGuests;
    }

    public void setPurgeGuests(Boolean b) {
        this.purgeGuests = b;
    }

    public int getPrecision() {
        return precision;
    }

    /**
     * Accepted as given, with no range check.
     */
    public void setPrecision(int precision) {
        this.precision  = precision;
    }

    /**
     * sort locations by name, locations without a name last
     * @param b
     * @return
     */
    @Override
    public int compareTo(PensoLocation b) {
        if (b.getName() == null && getName() == null) {
            return 0;
        }

        if (getName() == null) {
            return 1;
        }
        if (b.getName() == null) {
            return -1;
        }

        return getName().compareTo(b.getName());
    }

    public Date getStartOn() {
        return startOn;
    }

    /**
     * purge also sets this to the current time.
     */
    public void setStartOn(Date startOn) {
        this.startOn = startOn;
    }

    public Boolean isOffline() {
        return offline;
    }

    public void setOffline(Boolean b) {
        offline = b;
    }

    public PensoGuestAccess getGuestAccess() {
        return guestAccess;
    }

    /**
     * Notifies GUESTACCESS even though the field is not written to XML.
     */
    public void setGuestAccess(PensoGuestAccess guestAccess) {
        this.guestAccess = guestAccess;

        setChanged();
        notifyObservers(PropertyChange.GUESTACCESS);
    }

    public Boolean isPop3SSL() {
        return pop3SSL;
    }

    public void setPop3SSL(Boolean pop3SSL) {
        this.pop3SSL = pop3SSL;
    }

}
