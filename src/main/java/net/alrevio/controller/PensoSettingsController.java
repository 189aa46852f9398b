package net.alrevio.controller;

import java.io.File;
import java.util.Properties;

import net.alrevio.PensoApp;

import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration parameters.
 * <p>
 * Default values are read from the PensoApp resource map; values set at runtime override them.
 */
public class PensoSettingsController{
  
  // singleton instance
  private static PensoSettingsController instance = null;

  Properties properties;
  Properties defaultProperties = new Properties();

  /**
   * Runtime values live in properties and shadow the entries in defaultProperties, which act only
   * as the fallback for unset keys.
   */
  private PensoSettingsController() {
    properties = new Properties(defaultProperties);
    loadDefault();
  }

  /**
   * The instance is created on the first call. The constructor reads the application resource map,
   * so the application context must exist by then.
   */
  public static PensoSettingsController getInstance() {
    if (instance == null){
      instance = new PensoSettingsController();
    }
    return instance;
  }

  /**
   * This is final because the constructor calls it. Calling it again refreshes the defaults but
   * keeps values set through setProperty.
   */
  public final void loadDefault(){
    ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoApp.class);
    Logger logger = LoggerFactory.getLogger(this.getClass());
    logger.debug("Loading resources from: {}", resourceMap.getResourcesDir());

    // the user's home directory
    defaultProperties.setProperty("home.path", System.getProperty("user.home"));
    // ... and the current directory
    defaultProperties.setProperty("penso.path", System.getProperty("user.dir")); 
    // flag whether to use the home directory
    defaultProperties.setProperty("use.home", resourceMap.getString("default.use.home"));
    // base path
    defaultProperties.setProperty("root.path", resourceMap.getString("default.root.path"));
    // path to data
    defaultProperties.setProperty("data.path", resourceMap.getString("default.data.path"));
    // path to archive
    defaultProperties.setProperty("archive.path", resourceMap.getString("default.archive.path"));
    // filename for the history file
    defaultProperties.setProperty("history.file", resourceMap.getString("default.history.file"));
    // path to the directory with image data
    defaultProperties.setProperty("images.path", System.getProperty("user.dir")+
        File.separator+resourceMap.getString("default.images.path"));
  }

  public String getProperty(String prop){
    return this.properties.getProperty(prop);
  }

  /**
   * This overrides the default for the key, and getProperty returns this value from then on.
   */
  public void setProperty(String key, String value){
    this.properties.setProperty(key, value);
  }

  /** @param prop The property name to check.**/
  public boolean getBoolean(String prop){
    // Only "true" in any letter case yields true. A missing key or any other text yields false.
    if (this.properties.getProperty(prop, "false").equalsIgnoreCase("true"))
      return true;
    else
      return false;
  }
}
