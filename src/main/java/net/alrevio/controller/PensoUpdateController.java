/*
 * Checks for a newer program version on a remote server and tells observers when one exists. run()
 * first asks checkRequired() whether checks are enabled in user preferences and whether the
 * configured number of days has passed since the stored last-check time. If so, get() downloads
 * XML through getBytes() over HTTP and unmarshals it with JAXB into a PensoUpdate, whose version
 * is compared with Application.version from the resource map. Nothing in run records the check;
 * the last-check time changes only through setChecked(). createXml() writes a sample update
 * document locally in the same XML shape.
 */
package net.alrevio.controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Observable;
import java.util.prefs.Preferences;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoUpdate;
import net.alrevio.model.PensoVersion;

import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoUpdateController extends Observable implements Runnable {

    /**
     * Status code of the latest HTTP response in getBytes; it is set before the status branch, so
     * it also holds error codes such as 404.
     */
    private int responseCode;

    @Override
    public void run() {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap();

        if (checkRequired()) {
            logger.debug("Update check is required");
            // Null whenever downloading or parsing failed, because get() logs and swallows every
            // exception.
            PensoUpdate pu = this.get();

            if (pu != null) {
                PensoVersion currentVersion = new PensoVersion(resourceMap.getString("Application.version"));
                PensoVersion updateVersion = new PensoVersion(pu.getVersion());

                logger.debug("Update version number major: {}", updateVersion.getMajor());
                logger.debug("Update version number minor: {}", updateVersion.getMinor());
                logger.debug("Update version number maintenance: {}", updateVersion.getMaintenance());

                // A negative result means the running version is older, e.g. 2.1 against 2.2,
                // which notifies observers; equal or newer versions are only logged.
                if (currentVersion.compareTo(updateVersion) < 0) {
                    logger.debug("current program version ({}) is older than update ({})", currentVersion, updateVersion);
                    // Observable delivers notifyObservers only after setChanged, so without this
                    // line no observer would receive the update.
                    setChanged();
                    notifyObservers(pu);
                } else if (currentVersion.compareTo(updateVersion) > 0) {
                    logger.debug("current program version ({}) is newer than update ({})", currentVersion, updateVersion);
                } else {
                    logger.debug("update check found equal program version");
                }
            } else {
                logger.error("update check result is null");
            }
        } else {
            logger.debug("Update check is not required");
        }
    }

    public void setChecked() {
        Preferences userPrefs = Preferences.userNodeForPackage(PensoApp.class);
        Date currentDate = new Date();

        // Stored as epoch milliseconds under the key that checkRequired() reads back.
        userPrefs.putLong("update.last.check", currentDate.getTime());
    }

    public Boolean checkRequired() {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap();
        Preferences userPrefs = Preferences.userNodeForPackage(PensoApp.class);
        Date currentDate = new Date();

        // Checks are enabled by default when the preference has never been set.
        if (userPrefs.getBoolean("update.check", true)) {

            // 0 means no check was ever recorded, so diff becomes the full epoch time and exceeds
            // any positive interval, forcing a check.
            Long lastUpdate = userPrefs.getLong("update.last.check", 0);

            if (lastUpdate > 0) {
                logger.debug("last update check was on: {}", new Date(lastUpdate));
            } else {
                logger.debug("update check has no information about last time");
            }

            int checkInterval = resourceMap.getInteger("update.check.interval");

            // Zero or a negative interval turns checking off entirely.
            if (checkInterval > 0) {
                Long diff = currentDate.getTime() - lastUpdate;
                logger.debug("last update check is {} ms ago", diff);
                // interval is given in days
                if (diff > checkInterval * 24L * 60 * 60 * 1000) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    public void createXml() {
        Logger logger = LoggerFactory.getLogger(this.getClass());

        // Relative path, resolved against the process working directory.
        File file = new File("update.xml");
        Writer writer = null;

        PensoUpdate pu = new PensoUpdate();
        pu.setDate(new Date());
        pu.setVersion("2.2");
        pu.setLink("http://updates.example/download");
        pu.setImportant(false);
        // Messages are stored per language code, one entry each for German and English.
        pu.setMessage("Neue Version verf\u00fcgbar!", "de");
        pu.setMessage("New Version available!", "en");

        try {
            JAXBContext jc = JAXBContext.newInstance(PensoUpdate.class);
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            // UTF-8 matches the marshaller's default declared encoding, so the XML header and the
            // bytes agree.
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

            logger.debug("writing update XML to: {}", file.getAbsolutePath());
            m.marshal(pu, writer);


        } catch (JAXBException e) {
            logger.error("Error creating update XML: ", e);
        } catch (IOException e) {
            logger.error("Error creating update XML: ", e);
        } finally {
            // writer stays null when opening the file failed, so only a successfully opened stream
            // is closed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }

    }

    public PensoUpdate get() {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        PensoApp.getInstance().getContext().getResourceMap(PensoApp.class);
        ByteArrayInputStream is = null;
        PensoUpdate pu = null;

        // Exceptions from getBytes (HTTP errors, non-HTTP URLs) and from JAXB all end in the catch
        // below, leaving pu null.
        try {
            is = new ByteArrayInputStream(getBytes());
            JAXBContext jc = JAXBContext.newInstance(PensoUpdate.class);

            Unmarshaller u = jc.createUnmarshaller();
            pu = (PensoUpdate) u.unmarshal(is);

            logger.debug("successfully retrieved update informations.");
            logger.debug("update version: {}", pu.getVersion());
            logger.debug("update link: {}", pu.getLink());
            logger.debug("update message: {}", pu.getMessage());
            logger.debug("update important: {}", pu.isImportant());

        } catch (Exception e) {
            logger.error("Error on getting update informations: ", e);
        }

        return pu;
    }

    public byte[] getBytes() throws MalformedURLException, IOException, IllegalAccessException {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoApp.class);

        logger.debug("Application version: {}", resourceMap.getString("Application.version"));

        byte[] result = null;
        String urlStr = resourceMap.getString("update.url");
        logger.debug("fetching update informations from: {}", urlStr);

        URL url = new URL(urlStr);
        URLConnection uconn = url.openConnection();

        // Only HTTP connections pass; HttpsURLConnection extends HttpURLConnection, so https URLs
        // are accepted too.
        if (uconn instanceof HttpURLConnection) {
            HttpURLConnection conn = (HttpURLConnection) uconn;
            // Connecting and reading are each limited to 10 seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Redirects are followed automatically, so the logged response URL can differ from the
            // configured one.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-agent", PensoApp.getApplication().getUserAgent());

            Long startTime = System.currentTimeMillis();
            logger.debug("connecting...");

            conn.connect();

            conn.getHeaderFields();

            responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            logger.debug("response code: {} {}", responseCode, responseMessage);

            URL responseURL = conn.getURL();
            logger.debug("response url: {} ", responseURL);

            int length = conn.getContentLength();
            String type = conn.getContentType();

            logger.debug("content type: {} ", type);
            logger.debug("content length: {} ", length);
            logger.debug("content encoding: {}", conn.getContentEncoding());

            // Each non-200 branch disconnects before throwing, so the disconnect after this block
            // is reached only after a successful read.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                logger.debug("reading stream...");

                InputStream in = conn.getInputStream();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8096];
                int amount = 0;

                // amount starts at 0, so the first pass writes nothing before the first read; a
                // read returning -1 at end of stream ends the loop before anything more is
                // written.
                try {
                    while (amount != -1) {
                        out.write(buffer, 0, amount);
                        amount = in.read(buffer);
                    }
                } catch (IOException e) {
                    // Drops the connection on a read failure before rethrowing; the finally block
                    // still closes the stream.
                    conn.disconnect();
                    throw e;
                } finally {
                    // After a complete read, the connection is disconnected below, once the stream
                    // is closed.
                    in.close();
                }
                result = out.toByteArray();
                out.close();

                Long stopTime = System.currentTimeMillis();
                if (result != null) {

                    logger.debug("fetched {} Bytes in {} ms", result.length, stopTime - startTime);
                    logger.debug("content: {}", result);

                } else {
                    logger.error("fetching result is null!");
                }

            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // A 403 answer is turned into an IllegalAccessException carrying the resource
                // text, which get() treats like any other failure.
                conn.disconnect();
                throw new IllegalAccessException(resourceMap.getString("HTTP.503.text"));
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                conn.disconnect();
                // File not found
                throw new FileNotFoundException(responseMessage);
            } else {
                conn.disconnect();
                //other error
                throw new IOException(resourceMap.getString("HTTP.error.text") + " " + responseMessage);
            }

            logger.debug("disconnecting");
            conn.disconnect();

        } else {
            logger.error("Error: IllegalArgumentException (protocol must be HTTP!)");
            // Rejects URLs with a non-HTTP scheme, such as file URLs.
            throw new IllegalArgumentException("URL protocol must be HTTP.");
        }

        return result;
    }
}
