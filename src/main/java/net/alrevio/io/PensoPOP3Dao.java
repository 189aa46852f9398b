/*
 * Fetches mail from a POP3 inbox configured on a location and extracts record summaries belonging
 * to that location's scale. get turns the location's settings into JavaMail properties: host,
 * credentials, optional SSL on port 995 and a keep-mails flag. fetchMails then scans each
 * text/plain message with both the SMS and the JSON protocol parsers. It keeps only summaries
 * whose scale id matches, and flags a message as deleted when mails are not kept and at least one
 * of its summaries matched. Flagged messages are removed only when the folder is closed with
 * expunge at the end of a normal run.
 */
package net.alrevio.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.ContentType;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.protocol.PensoJsonProtocol;
import net.alrevio.protocol.PensoProtocol;
import net.alrevio.protocol.PensoSMSProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoPOP3Dao {
	private final static String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

	private List<PensoRecordsSummary> fetchMails(Properties props, final PensoLocation pl) throws Exception {
		// objects
		Logger logger = LoggerFactory.getLogger(this.getClass());
		PensoApp.getInstance().getContext().getResourceMap(PensoApp.class);
		List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();


		// The authenticator reads the credentials back out of props, so get must have stored the
		// user and password there before this call.
		Session session = Session.getInstance(props, new javax.mail.Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(props.getProperty("mail.pop3.user"), 
							props.getProperty("mail.pop3.password"));
			} });

		Store store = session.getStore("pop3");
		store.connect();

		Folder folder = null;
		try {
		folder = store.getFolder("INBOX");
		// READ_WRITE is required for the DELETED flags set below to take effect when the folder is
		// closed.
		folder.open(Folder.READ_WRITE); // update message status

		Message[] message = folder.getMessages();
		for (int i = 0; i < message.length; i++) {
			Message m = message[i];
			// Becomes true only when at least one summary from this message matches the scale, so
			// messages carrying only other scales' records are left on the server.
			Boolean delMsg = false;

			logger.debug("message: {}", i);
			logger.debug("from: {}", Arrays.toString(m.getFrom()));
			logger.debug("subject: {}", m.getSubject());
			logger.debug("sent at: {}", m.getSentDate());

			ContentType ct = new ContentType(m.getContentType());
			// TODO for multipart, check if there is a plain/text part!
			
			// show Content type
			logger.debug("Content-Type: {}", ct);
			
			// is plain/text?
			if (m.isMimeType("text/plain") ) {
				String content;
				content = m.getContent().toString();
				logger.debug("Content: \n{}", content);

				// try to extract different penso findings
				PensoProtocol pp = new PensoSMSProtocol();
				// Both parsers run on the same text and either may return null; their results are
				// merged. For example, SMS null plus two JSON summaries gives a list of those two.
				List<PensoRecordsSummary> prsTempList = pp.parse(content);

				pp = new PensoJsonProtocol();
				List<PensoRecordsSummary> jsonPrs = pp.parse(content);
				if (jsonPrs != null && jsonPrs.size() > 0) {
					if (prsTempList == null) {
						prsTempList = jsonPrs;
					} else {
						// This appends into the list returned by the SMS parser, so that list must
						// be modifiable.
						prsTempList.addAll(jsonPrs);
					}
				}

				// found some and is it from device?
				if (prsTempList != null && ! prsTempList.isEmpty()) {
					logger.debug("found {} PensoRecordsSummary in message {}!", prsTempList.size(), i);
					// add it
					for (PensoRecordsSummary prs : prsTempList) {
						// Scale ids are compared ignoring case, so "AB12" matches "ab12"; with a
						// null location nothing is ever collected.
						if (prs != null && pl != null && prs.getScaleId().equalsIgnoreCase(pl.getScaleId())) {
							prsList.add(prs);
							delMsg = true;
						} else {
							logger.debug("PensoRecordsSummary does not belong to scale id: {}", pl.getScaleId());
						}
					}
				}
			} else {
				logger.debug("Content-Type is not text/plain, ignoring message!");
			}
			// del?
			if (props.getProperty("keep.mails").equals("false") && delMsg) {
				logger.debug("marking message {} as deleted!", i);
				m.setFlag(Flags.Flag.DELETED, true);
			}
		}

		logger.debug("closing POP3 folder.");
		// Closing with true expunges the messages flagged DELETED; this is the only place where
		// deletion is committed.
		folder.close(true);
		} finally {
			// Reached with the folder still open only if an exception skipped the close above;
			// closing without expunge then leaves every message on the server.
			if (folder != null && folder.isOpen()) {
				folder.close(false);
			}
			store.close();
		}
		
		return prsList;	// return found records
	}

	/**
	 * Get mails from PensoLocation and import all PensoRecordsSummarys in mails.
	 * 
	 * Uses fetchMails() to read mails.
	 * 
	 * @param pl location holding the POP3 settings
	 */
	public List<PensoRecordsSummary> get(PensoLocation pl) throws Exception {

		Properties props = new Properties();
		props.setProperty("mail.pop3.host", pl.getPop3Server());
		props.setProperty("mail.pop3.user", pl.getPop3Login());
		props.setProperty("mail.pop3.password", pl.getPop3Password());
		props.setProperty("mail.pop3.auth", "true");

		// SSL uses the standard POP3S port 995, and disabling fallback makes the connection fail
		// instead of silently using a plain socket; without SSL the JavaMail default port applies.
		if (pl.isPop3SSL()) {
			props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
			props.setProperty("mail.pop3.socketFactory.fallback", "false");
			props.setProperty("mail.pop3.port", "995");
			props.setProperty("mail.pop3.socketFactory.port", "995");
		}

		if (pl.isPop3KeepMails()) {
			// rsetbeforequit sends RSET before QUIT, which clears any deletion marks on the server
			// session as well.
			props.setProperty("mail.pop3.rsetbeforequit", "true");
			props.setProperty("keep.mails", "true");
		} else {
			props.setProperty("mail.pop3.rsetbeforequit", "false");
			props.setProperty("keep.mails", "false");
		}
		
		return fetchMails(props, pl);
	}
}
