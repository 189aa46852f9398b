/*
 * A group of PensoLocation files compared together, with a readable description built alongside.
 * Files are the identity: add skips a location whose file is already listed, and equals compares
 * file sets regardless of order. With field access, JAXB writes both the description and each file
 * as a "PensoLocationFile" element.
 */
package net.alrevio.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "PensoCompareHistoryItem")
public class PensoCompareHistoryItem {

  /**
   * The description grows in step with the files, e.g. adding "Home" then "Office" yields "Home,
   * Office".
   */
  private String description = "";

  @XmlElement(name = "PensoLocationFile")
  private List<File> pensoLocationFiles = new ArrayList<File>();

  public List<File> getPensoLocationFiles() {
    return pensoLocationFiles;
  }

  public void setPensoLocationFiles(List<File> files) {
    pensoLocationFiles = files;
  }

  public void add(PensoLocation pensoLocation) {
    // Duplicates are detected by File.equals, which compares paths; the name is appended only when
    // the file is new.
    if (pensoLocation != null && !pensoLocationFiles.contains(pensoLocation.getFile())) {
      pensoLocationFiles.add(pensoLocation.getFile());
      StringBuilder sb = new StringBuilder(description);
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(pensoLocation.getName());
      description = sb.toString();

    }
  }

  /**
   * Applies the single-item rule to each element in order, so a file repeated within the same list
   * is added and named only once.
   */
  public void add(List<PensoLocation> pensoLocations) {

    if (pensoLocations != null) {
      for (PensoLocation pl : pensoLocations) {

        if (!pensoLocationFiles.contains(pl.getFile())) {
          pensoLocationFiles.add(pl.getFile());
          StringBuilder sb = new StringBuilder(description);
          if (sb.length() > 0)
            sb.append(", ");
          sb.append(pl.getName());
          description = sb.toString();
        }
      }
    }

  }

  @Override
  public String toString() {
    
    if(description!=null)
      return description;
    else
      return "";
 
  }

  /**
   * This overloads rather than overrides Object.equals, so it is reached only when the argument's
   * static type is PensoCompareHistoryItem. The result is true when the sizes match and every file
   * here appears there; for example, [a, b] equals [b, a]. The argument must not be null.
   */
  public boolean equals(PensoCompareHistoryItem item) {
    if(pensoLocationFiles.size() != item.size())
      return false;
    
    for(File f1 : pensoLocationFiles) {
        Boolean found = false;
          for(File f2 : item.getPensoLocationFiles())
            if(f1.equals(f2))
              found=true;
        if(!found)
          return false;
    }
    
    return true;
  }
  
  public boolean contains(PensoLocation pensoLocation) {
    return pensoLocationFiles.contains(pensoLocation.getFile());
  }

  public boolean isEmpty() {
    return pensoLocationFiles.isEmpty();
  }
 
  public int size() {
    return pensoLocationFiles.size();
  }
  
  public void clear() {
    // The files are removed and the description is emptied.
    pensoLocationFiles.clear();
    description = "";
  }
  
  public String getDescription() {
    return description;
  }
  
  /**
   * Only the text changes; the file list is left as it is.
   */
  public void setDescription(String description) {
    this.description = description;
  }

}
