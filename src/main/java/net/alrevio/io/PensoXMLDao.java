/*
 * Reads and writes PensoLocation objects as JAXB XML, either to files or to in-memory byte arrays,
 * with optional gzip compression. For files, the name suffix picks the format: ".xml" gives plain
 * UTF-8 XML, while ".gz" or any other suffix gives gzip. For byte arrays, a caller-supplied flag
 * picks it. The writing paths validate a non-null location before marshalling. The reading paths
 * validate after unmarshalling, and the file reader also stamps the source file and its name onto
 * the result. Each call builds its own JAXBContext and streams, so the class keeps no state
 * between calls.
 */
package net.alrevio.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.alrevio.model.PensoLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoXMLDao {

  public PensoXMLDao() {
  }

  public void persist(PensoLocation pensoLocation, File file) throws PensoDaoException {

    Logger logger = LoggerFactory.getLogger(this.getClass());
    // Compression is the default, so a name matching neither suffix check, such as "loc.dat" or
    // "LOC.XML" (endsWith is case-sensitive), is written gzip-compressed.
    Boolean compress = true;

    // Validation only runs for a non-null location; a null one goes straight to the marshaller.
    if(pensoLocation != null) {
      pensoLocation.validate();
    }

    if(file.getName().endsWith(".xml")) {
      logger.debug("Persist to XML: generating uncompressed XML file.");
      compress=false;
    }

    if(file.getName().endsWith(".gz")) {
      logger.debug("Persist to XML: using gzip compression.");
      compress=true;
    }
            
    logger.debug("Persist to XML file: {}", file.getName());
    
    try {

      // A JAXBException is logged and passed to the caller as PensoDaoException.
      JAXBContext jc = JAXBContext.newInstance(PensoLocation.class);
      Marshaller m = jc.createMarshaller();
      // Indented output is used in both the plain and the gzip branch.
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

      Writer w = null;
      GZIPOutputStream gzout = null;

      try {

        if(compress) {
          // The marshaller writes bytes into the gzip stream using JAXB's default encoding, UTF-8,
          // so both branches produce UTF-8 XML.
          gzout = new GZIPOutputStream(new FileOutputStream(file));
          m.marshal(pensoLocation, gzout);
          // This close finishes the gzip data, and any IOException it raises is still caught below
          // and turned into a PensoDaoException.
          gzout.close();
        }
        else {
          // The plain branch names UTF-8 explicitly, matching the encoding of the gzip branch.
          w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
          m.marshal(pensoLocation, w);
          w.close();
        }

      }
      catch(IOException ioe) {
        logger.error("XML export exception: ", ioe);
        // Only the localized message travels to the caller; the full IOException with its stack
        // trace is kept in the log alone.
        throw new PensoDaoException(ioe.getLocalizedMessage());
      }
      finally {
        // Closing the gzip stream writes the gzip trailer. Errors from this cleanup close are
        // ignored; the normal close after marshalling reports its errors.
        try {
          // This runs on every path, including after a successful close above; it matters when
          // marshal threw first and the stream was never closed.
          if (w!=null) w.close();
          if(gzout!=null) gzout.close();
        }
        catch(Exception e) {
        }

      }
    } 
    catch (JAXBException e) {
      logger.error("JAXB error: ",e);
      throw new PensoDaoException(e.getLocalizedMessage());
    } 
  }
  
  /**
   * A ".gz" suffix selects gzip decoding; every other name is read as plain XML. JAXB and IO
   * failures are logged rather than thrown, and an unmarshal failure leaves the result null.
   */
  public PensoLocation parse(File file)  {
    
    Logger logger = LoggerFactory.getLogger(this.getClass());
    PensoLocation pensoLocation = null;
    GZIPInputStream gzin = null;
      
    try {
      JAXBContext jc = JAXBContext.newInstance(PensoLocation.class);
      Unmarshaller u = jc.createUnmarshaller();
      
      if(file.getName().endsWith(".gz")) {
        gzin = new GZIPInputStream(new FileInputStream(file));
        pensoLocation = (PensoLocation)u.unmarshal(gzin);
      }
      else {
        // try-with-resources closes the plain stream here, while the gzip stream is closed in the
        // finally block below.
        try (FileInputStream in = new FileInputStream(file)) {
          pensoLocation = (PensoLocation)u.unmarshal(in);
        }
      }
      
      if(pensoLocation != null) {
        pensoLocation.setFile(file);
        // The id becomes the bare file name, e.g. "home.xml.gz", replacing whatever the XML
        // carried.
        pensoLocation.setId(file.getName());
      }
      
      pensoLocation.validate();  
    } 
    catch (JAXBException e) {
      logger.error("JAXB error: ",e);  
    } 
    catch (IOException e) {
      logger.error("IO error: ",e);
    }
    finally {
      
      if(gzin != null) {
        try {
          // Errors while closing the gzip stream are ignored; the parsed object is already in
          // hand.
          gzin.close();
        
        } catch (IOException e) {
        }
      }
    }
    
    return pensoLocation;

    
  }
  
  /** Parses a PensoLocation from the given bytes.
   * 
   * @param input the XML data, optionally gzip-compressed
   * @param compressed whether the input is gzip-compressed
   * @return the parsed pensoLocation
   */
  public PensoLocation parse(byte[] input, Boolean compressed) {
    // The flag, not the content, chooses gzip decoding; compressed is unboxed at the branch below,
    // so it must not be null.
    Logger logger = LoggerFactory.getLogger(this.getClass());
    PensoLocation pensoLocation = null;
    ByteArrayInputStream is = null;    
    GZIPInputStream gzin = null;

    is = new ByteArrayInputStream(input);
            
    try {
        
        JAXBContext jc = JAXBContext.newInstance(PensoLocation.class);
        Unmarshaller u = jc.createUnmarshaller();
        
        if(compressed) {
          // The gzip branch wraps its own stream over the same array; the plain stream created
          // above is only read in the else branch.
          gzin = new GZIPInputStream(new ByteArrayInputStream(input));
          pensoLocation = (PensoLocation) u.unmarshal(gzin);
        }
        else {
          pensoLocation = (PensoLocation) u.unmarshal(is);
        }

      } 
      catch (JAXBException e) {
        logger.error("JAXB exception on parsing input: ", e);
      } 
      catch (IOException e) {
        logger.error("IOException exception on parsing input: ", e);
      }
      
      // On a JAXB or IO failure the result stays null and is returned without validation;
      // byte-array streams hold no resources, so nothing needs closing.
      if(pensoLocation != null) {
        pensoLocation.validate();
      }
      return pensoLocation;
  }
  
  /**
   * Marshals into memory and returns the XML bytes, gzip-compressed when compress is true (it is
   * unboxed, so it must not be null). JAXB and IO errors are swallowed, and null is then returned.
   */
  public byte[] toByte(PensoLocation pensoLocation, Boolean compress) {

    byte[] result = null;
    ByteArrayOutputStream bos = null;
    BufferedOutputStream bufos = null;
    
    if(pensoLocation != null) {
      pensoLocation.validate();
    }
    
    try {
      
      JAXBContext jc = JAXBContext.newInstance(PensoLocation.class);
      Marshaller m = jc.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      bos = new ByteArrayOutputStream();
      
      if(compress) {
        bufos = new BufferedOutputStream(new GZIPOutputStream(bos));
      }
      else {
        bufos = new BufferedOutputStream(bos);
      }
    
      m.marshal(pensoLocation, bufos);
      // Closing the buffered stream flushes it and, in the gzip case, writes the trailer into bos;
      // toByteArray must come after this, or the output would lack buffered bytes and the trailer.
      bufos.close();
      result = bos.toByteArray();
      bos.close();
    } 
          
    catch (JAXBException e) {

    } 
    catch (IOException e) {

    }
    
    finally {
      try {
        // These repeat closes on the finally path ignore any IOException.
        if(bos!=null) bos.close();
      } catch (IOException e) {
      }
      try {
        if(bufos!=null) bufos.close();
      } catch (IOException e) {
      }
    }

    return result;
  }
  
  
}
