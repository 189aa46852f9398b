/*
 * Holds one update notice that JAXB binds under the PensoUpdate root element; FIELD access means
 * the private fields themselves are read and written, not the getters. Message text is stored per
 * language code, and getMessage picks the entry for the running user.
 */
package net.alrevio.model;

import java.util.Date;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "PensoUpdate")
public class PensoUpdate {

    /**
     * Language that getMessage falls back to when there is no text for the user's language.
     */
    public static final String DEFAULT_LOCALE="en";
    
    private Date date;
    private String version;
    /**
     * Maps language code to message text; setting the same code again replaces the earlier text.
     */
    private HashMap<String,String> messages=new HashMap<>();
    private String link;
    private Boolean important=false;


    public PensoUpdate() {
    }

    /**
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(Date date) {
        this.date = date;
    }

   
    public String getVersion() {
        return version;
    }

    public void setVersion(String version){
        this.version=version;
    }

 
    /**
     * Looks up the user.language system property first, then DEFAULT_LOCALE; returns null when
     * neither key is present, e.g. user language de with only an fr entry.
     */
    public String getMessage() {
        // try the user locale first
        String locale=System.getProperty("user.language");
        if(messages.containsKey(locale)){
            return messages.get(locale);
        } else if(messages.containsKey(DEFAULT_LOCALE)){
            // try default locale
            return messages.get(DEFAULT_LOCALE);
        } else {
            // otherwise fail
            return null;
        }
    }

    public void setMessage(String message, String locale){
        messages.put(locale, message);
    }

    /**
     * @return the link
     */
    public String getLink() {
        return link;
    }

    /**
     * @param link the link to set
     */
    public void setLink(String link) {
        this.link = link;
    }

    
    public Boolean isImportant(){
        return important;
    }
    
    public void setImportant(Boolean i){
        important=i;
    }
}
