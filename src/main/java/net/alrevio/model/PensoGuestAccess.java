/*
 * A guest-access record holding a seven-digit code, a random hex uid and a date, which JAXB maps
 * to XML; the status is local only. generateGuestCode packs a hex id and random bits into the
 * code, and generateUid makes the uid. fetch downloads a record from a URL template in the
 * application's resource map and derives a status by comparing the record's uid with this
 * computer's uid. enable posts this record as XML, and disable calls the disable URL and marks the
 * status OPEN.
 */
package net.alrevio.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.alrevio.PensoApp;
import net.alrevio.io.PensoHttpReader;
import net.alrevio.io.PensoHttpWriter;

import org.apache.commons.codec.binary.Hex;
import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "PensoGuestAccess")
public class PensoGuestAccess implements Serializable {

  private static final long serialVersionUID = 4234345654138767L;

  /**
   * PRIMARY means the fetched uid matches this computer and a code exists, or enable succeeded.
   * OPEN means a 404, a matching uid with no code, or disable succeeded. SECONDARY means another
   * uid. UNKNOWN is the default and the result of 403 or failures.
   */
  public static enum GuestAccessStatus {

    UNKNOWN, OPEN, PRIMARY, SECONDARY
  }
  /**
   * This pattern pads with leading zeros to seven digits, e.g. 4160 becomes "0004160".
   */
  private static String GUEST_CODE_FORMAT = "0000000";
  private static String UID_ALGORITHM = "MD5";
  private String code = null;
  /**
   * Status is left out of the XML, so an unmarshalled record starts as UNKNOWN until fetch sets
   * it.
   */
  @XmlTransient
  private GuestAccessStatus status = GuestAccessStatus.UNKNOWN;
  private String uid = null;
  private Date date = new Date();

  /**
   * The id is parsed as hexadecimal, and the method returns the stored code. A null id clears the
   * code, while an id that is too large or not hex leaves the earlier code unchanged.
   */
  public String generateGuestCode(String id) {
    Logger logger = LoggerFactory.getLogger(this.getClass());

    if (id == null) {
      logger.error("generateGuestCode requires valid Penso ID!");
      setCode(null);
    } else {


      Random generator = new SecureRandom();
      int rand = 0;
      int idNumber;

      try {

        idNumber = Integer.parseInt(id, 16);
        logger.debug("parsed id into integer: {}", idNumber);
        // The id shifted left by 6 must stay within seven digits, which allows id values up to
        // 156249 (156249 * 64 = 9999936). The long cast keeps the shift from overflowing for large
        // ints.
        if (((long) idNumber << 6) > 9999999) {
          logger.error("id too large for a seven-digit guest code: {}", id);
          return getCode();
        }
        // Starting above the limit makes the loop run at least once.
        int generatedCode = 10000000;
        logger.debug("guest code before generating: {}", generatedCode);
        // retry until the code fits into seven digits
        while (generatedCode > 9999999) {
          rand = generator.nextInt(63);
          // rand ranges from 0 to 62, and sums above 9999999 are drawn again. For example, id "10"
          // (16) with rand 5 gives 5*262144 + 16*64 + 5 = 1311749.
          generatedCode = (rand << 18) + (idNumber << 6) + (rand & 31);
        }

        DecimalFormat df = new DecimalFormat(GUEST_CODE_FORMAT);

        setCode(df.format(generatedCode));
        logger.debug("generated guest code: {}", getCode());

      } catch (NumberFormatException e) {
        logger.error("could not generate guest code: ", e.getMessage());
      }

    }

    return getCode();
  }

  /**
   * Hashes 16 random bytes with MD5 and stores the 32 lowercase hex characters as the uid.
   */
  public String generateUid() {
    Logger logger = LoggerFactory.getLogger(this.getClass());

    byte[] seed = new byte[16];

    try {
      new SecureRandom().nextBytes(seed);
      MessageDigest md = MessageDigest.getInstance(UID_ALGORITHM);
      byte[] bytes = md.digest(seed);

      String hexString = new String(Hex.encodeHex(bytes));
      setUid(hexString);

    } catch (NoSuchAlgorithmException e) {
      logger.error("generateUid() error: Algorithm {} not available!", UID_ALGORITHM);
      // The fallback skips hashing and hex-encodes 16 random bytes, which gives the same
      // 32-character length.
      setUid(generateUidFallback());
    }

    logger.debug("generated new uid: {}", getUid());

    return getUid();
  }

  private String generateUidFallback() {
    Logger logger = LoggerFactory.getLogger(this.getClass());
    String s = null;
    logger.debug("generating uid by fallback method.");
    Random generator = new SecureRandom();
    byte[] bytes = new byte[16];
    generator.nextBytes(bytes);
    String hexString = new String(Hex.encodeHex(bytes));
    return hexString;
  }

  /**
   * The URL template is formatted with id, then pin. The method returns null for a non-HTTP
   * connection, returns a record for 200, 403 and 404, and throws IOException for other responses
   * and transport failures.
   */
  public static PensoGuestAccess fetch(String id, String pin) throws IOException,
    IllegalAccessException, FileNotFoundException {

    Logger logger = LoggerFactory.getLogger(PensoGuestAccess.class);
    ResourceMap resourceMap =
      PensoApp.getInstance().getContext().getResourceMap(PensoGuestAccess.class);
    PensoGuestAccess pga = new PensoGuestAccess();

    String urlStr = String.format(resourceMap.getString("http.guest.access.get.url"), id, pin);
    URL url = new URL(urlStr);
    URLConnection uconn = url.openConnection();

    if (!(uconn instanceof HttpURLConnection)) {
      logger.error("Error: IllegalArgumentException (protocol must be HTTP!)");
      return null;
    }

    HttpURLConnection conn = (HttpURLConnection) uconn;

    // set properties
    conn.setConnectTimeout(10000);
    // The connect and read timeouts are each 10 seconds.
    conn.setReadTimeout(10000);
    conn.setInstanceFollowRedirects(true);
    conn.setRequestProperty("User-agent", PensoApp.getApplication().getUserAgent());

    // establish connection
    Long startTime = System.currentTimeMillis();
    logger.debug("connecting...");
    conn.connect();

    // grab meta info:
    conn.getHeaderFields();
    int responseCode = conn.getResponseCode();
    String responseMessage = conn.getResponseMessage();
    logger.debug("response code: {} {}", responseCode, responseMessage);
    URL responseURL = conn.getURL();
    logger.debug("response url: {} ", responseURL);
    int contentLength = conn.getContentLength();
    String contentType = conn.getContentType();
    logger.debug("content type: {} ", contentType);
    logger.debug("content length: {} ", contentLength);
    logger.debug("content encoding: {}", conn.getContentEncoding());

    if (responseCode == HttpURLConnection.HTTP_OK) {

      logger.debug("reading stream...");
      InputStream in = conn.getInputStream();

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8096];
      int amount = 0;
      try {
        // The first pass writes zero bytes, then each read is written on the next pass; the loop
        // ends at -1 without writing it.
        while (amount != -1) {
          out.write(buffer, 0, amount);
          amount = in.read(buffer);
        }
      } catch (IOException e) {
        // On a read error the connection is dropped before rethrowing, and the finally block still
        // closes the stream.
        conn.disconnect();
        throw e;
      } finally {
        in.close();
      }

      byte[] result = out.toByteArray();
      out.close();

      Long stopTime = System.currentTimeMillis();

      if (result != null) {
        logger.debug("fetched {} Bytes in {} ms", result.length, (stopTime - startTime));
        ByteArrayInputStream bis = new ByteArrayInputStream(result);

        try {
          JAXBContext jc = JAXBContext.newInstance(PensoGuestAccess.class);
          Unmarshaller u = jc.createUnmarshaller();
          // The unmarshalled record replaces the empty one; if unmarshalling fails, the empty
          // record with UNKNOWN status is returned.
          pga = (PensoGuestAccess) u.unmarshal(bis);
          logger.debug("Unmarshaller successfully!");

          // handle uid and status
          logger.debug("UID: {}", pga.getUid());
          logger.debug("Code: {}", pga.getCode());

          // The status is only assigned when this computer has a uid. A record without a uid gets
          // a fresh random one from getUid, which then mismatches and gives SECONDARY.
          if (PensoApp.getApplication().getUid() != null) {
            logger.debug("This computers UID: {}", PensoApp.getApplication().getUid());
            if (pga.getUid().equals(PensoApp.getApplication().getUid())) {
              logger.debug("uid matches this computer.");
              // update status
              if (pga.getCode() != null) {
                pga.setStatus(GuestAccessStatus.PRIMARY);
              } else {
                pga.setStatus(GuestAccessStatus.OPEN);
              }
            } // uid mismatch
            else {
              logger.debug("uid mismatch!");
              pga.setStatus(GuestAccessStatus.SECONDARY);
            }
          }


        } catch (Exception e) {
          logger.error("Could not convert from XML: {}", e.getMessage());
        }

      } else {
        logger.error("fetching result is null!");
      }

    } // non-OK responses:
    else {
      // A 403 keeps UNKNOWN and a 404 means no record exists (OPEN); both return without throwing.
      if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
        pga.setStatus(GuestAccessStatus.UNKNOWN);
        conn.disconnect();
      } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        pga.setStatus(GuestAccessStatus.OPEN);
        conn.disconnect();
      } else {
        pga.setStatus(GuestAccessStatus.UNKNOWN);
        conn.disconnect();
        // Other codes throw with the resource-map error text followed by the server's response
        // message.
        throw new IOException(resourceMap.getString("HTTP.error.text") + " " + responseMessage);

      }

    }

    logger.debug("disconnecting");
    conn.disconnect();

    return pga;
  }

  /**
   * Succeeds by reading the disable URL, formatted with id and pin, and then sets the status to
   * OPEN. A malformed URL is rethrown wrapped in an IOException.
   */
  public void disable(String id, String pin) throws IOException, IllegalAccessException {

    Logger logger = LoggerFactory.getLogger(PensoGuestAccess.class);
    ResourceMap resourceMap =
      PensoApp.getInstance().getContext().getResourceMap(PensoGuestAccess.class);
    String urlStr = String.format(resourceMap.getString("http.guest.access.disable.url"), id, pin);
    PensoHttpReader reader = new PensoHttpReader();

    try {

      reader.read(new URL(urlStr));
      logger.debug("Disabled guest access.");
      this.status = GuestAccessStatus.OPEN;

    } catch (MalformedURLException e) {
      logger.error("URL error: {}", e.getMessage());
      throw new IOException(e);
    }

  }

  /**
   * Posts id, pin and this record, marshalled as formatted UTF-8 XML under "content", to the
   * enable URL. The status becomes PRIMARY after the write returns, while URL and JAXB errors are
   * only logged and leave the status unchanged.
   */
  public void enable(String id, String pin) throws IOException, IllegalArgumentException {

    Logger logger = LoggerFactory.getLogger(PensoGuestAccess.class);
    ResourceMap resourceMap =
      PensoApp.getInstance().getContext().getResourceMap(PensoGuestAccess.class);
    PensoHttpWriter writer = new PensoHttpWriter();
    Map<String, String> map = new HashMap<String, String>();
    map.put("id", id);
    map.put("pin", pin);

    try {

      JAXBContext jc = JAXBContext.newInstance(PensoGuestAccess.class);
      Marshaller m = jc.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
      StringWriter sw = new StringWriter();
      // Field access means JAXB reads the uid field directly, so a null uid is not generated here
      // but simply left out.
      m.marshal(this, sw);
      map.put("content", sw.toString());
      String urlStr = resourceMap.getString("http.guest.access.enable.url");
      URL url = new URL(urlStr);
      writer.write(url, map);
      this.setStatus(GuestAccessStatus.PRIMARY);

    } catch (MalformedURLException e) {
      logger.error("URL error: {}", e.getMessage());
    } catch (JAXBException e) {
      logger.error("JAXB error: ", e);
    }

  }

  /**
   * Writes a sample record to "guestaccess.xml" in the working directory, with a code from id
   * "0000", a fresh uid and the current date. The instance itself is not written, and FileWriter
   * uses the platform default charset.
   */
  public void createXml() {

    Logger logger = LoggerFactory.getLogger(this.getClass());
    File file = new File("guestaccess.xml");
    Writer w = null;
    PensoGuestAccess pga = new PensoGuestAccess();
    pga.setDate(new Date());
    pga.generateGuestCode("0000");
    pga.generateUid();

    try {

      JAXBContext jc = JAXBContext.newInstance(PensoGuestAccess.class);
      Marshaller m = jc.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

      w = new FileWriter(file);
      logger.debug("writing PensoGuestAccess XML to: {}", file.getAbsolutePath());
      m.marshal(pga, w);

    } catch (JAXBException e) {
      logger.error("Error creating PensoGuestAccess XML: ", e);
    } catch (IOException e) {
      logger.error("Error creating PensoGuestAccess XML: ", e);
    } finally {
      try {
        if (w != null) {
          w.close();
        }


      } catch (IOException e) {
      }

    }
  }

  /**
   * @return the guestCode
   */
  public String getCode() {
    return code;
  }

  /**
   * @param guestCode the guestCode to set
   */
  public void setCode(String guestCode) {
    this.code = guestCode;
  }

  /**
   * @return the status
   */
  public GuestAccessStatus getStatus() {
    return status;
  }

  /**
   * @param status the status to set
   */
  public void setStatus(GuestAccessStatus status) {
    this.status = status;
  }

  /**
   * @return the uid
   */
  public String getUid() {

    // The uid is generated lazily on first read, and both generation paths set it, so this getter
    // never returns null.
    if (uid == null) {
      generateUid();
    }

    return uid;
  }

  /**
   * @param uid the uid to set
   */
  public void setUid(String uid) {
    this.uid = uid;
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

  /**
   * Uses the same three fields as equals; the date takes no part.
   */
  @Override
  public int hashCode() {
    int hash = 3;
    hash = 29 * hash + (this.code != null ? this.code.hashCode() : 0);
    hash = 29 * hash + (this.status != null ? this.status.hashCode() : 0);
    hash = 29 * hash + (this.uid != null ? this.uid.hashCode() : 0);
    return hash;
  }

  @Override
  public boolean equals(Object o) {

    // A null argument also ends here, since instanceof is false for null.
    if (!(o instanceof PensoGuestAccess)) {
      return false;
    }

    // Equality rests on code, status and uid; differing hashes reject early.
    if (o.hashCode() != this.hashCode()) {
      return false;
    }

    PensoGuestAccess other = (PensoGuestAccess) o;
    return Objects.equals(this.code, other.code) && this.status == other.status
        && Objects.equals(this.uid, other.uid);
  }
}
