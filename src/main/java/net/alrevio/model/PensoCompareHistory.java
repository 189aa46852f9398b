/*
 * Keeps an ordered list of comparison items that JAXB writes as a root element with one
 * "PensoHistoryItems" element per item. add skips nulls and items already present, and contains
 * decides "present" through the item's own equals overload, which compares file sets regardless of
 * order.
 */
package net.alrevio.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "PensoCompareHistory")
public class PensoCompareHistory {
  
  public static final int MAX_ITEMS = 5;

  @XmlElement(name = "PensoHistoryItems")
  private List<PensoCompareHistoryItem> items = new ArrayList<PensoCompareHistoryItem>();
  
  /**
   * New items go to the end; an item with the same set of files as an existing one, in any order,
   * is not added again.
   */
  public void add(PensoCompareHistoryItem item) {
    
    if(item != null && !contains(item)) {
        items.add(item);
    } 
  }
  
  /**
   * A linear scan; the argument must not be null, because the overloaded equals reads its size,
   * and add checks for null before calling.
   */
  public boolean contains(PensoCompareHistoryItem item) {
    
    Logger logger = LoggerFactory.getLogger(this.getClass());
    for(PensoCompareHistoryItem existingItem : items) {
      logger.debug("Comparing existing HistoryItem...");
      if(existingItem.equals(item))
       return true;
    }
    
    return false;
  }
  
  /**
   * The live list is returned, so changes made through it change this history.
   */
  public List<PensoCompareHistoryItem> getHistoryItems() {
    return items;
  }
  
  public void setHistoryItems(List<PensoCompareHistoryItem> items) {
    this.items = items;
  }
  
  public int size() {
    return items.size();
  }
  
  public void clear() {
    items.clear();
  }
    
}
