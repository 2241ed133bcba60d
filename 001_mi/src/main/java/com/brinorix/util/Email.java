package com.brinorix.util;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * An email: sender, recipients, subject, a text and/or HTML body, attachments and resources
 * embedded in the HTML; sent through the SMTP server of the configuration.
 */
public class Email {

	/**
	 * The SMTP server settings an email is sent with.
	 */
	public interface EmailConfigProvider {
		public String getSmtpHostname();

		public int getSmtpPort();

		public boolean useAuthentication();

		public String getUsername();

		public String getPassword();

		public boolean useSSL();

		public boolean useSTARTTLS();

		public boolean allowInvalidCertificate();

		/** Milliseconds to wait for the server. */
		public long getTimeout();
	}

	/**
	 * The SMTP settings of the primary organisation (parameters SMTP, SMTPPORT, SMTPAUTH,
	 * SMTPUSERNAME, SMTPPASSWORD, SMTPSSL, SMTPSTARTTLS, SMTPINVALIDCERTIFICATE).
	 */
	private static class OrgConfig implements EmailConfigProvider {
		private String parm(String key) {
			return OrgCache.getInstance().getOrgParm(Const.UNO, key);
		}

		public String getSmtpHostname() {
			return parm("SMTP");
		}

		public int getSmtpPort() {
			Integer p = UtilInteger.TryParse(parm("SMTPPORT"));
			return p == null ? 0 : p.intValue();
		}

		public boolean useAuthentication() {
			return Boolean.parseBoolean(parm("SMTPAUTH"));
		}

		public String getUsername() {
			return parm("SMTPUSERNAME");
		}

		public String getPassword() {
			return parm("SMTPPASSWORD");
		}

		public boolean useSSL() {
			return Boolean.parseBoolean(parm("SMTPSSL"));
		}

		public boolean useSTARTTLS() {
			return Boolean.parseBoolean(parm("SMTPSTARTTLS"));
		}

		public boolean allowInvalidCertificate() {
			return Boolean.parseBoolean(parm("SMTPINVALIDCERTIFICATE"));
		}

		public long getTimeout() {
			return 60000L;
		}
	}

	private static class Resource {
		EmailAttachment attachment;
		String contentId;
	}

	private final EmailConfigProvider config;
	private final String charset;
	private InternetAddress from;
	private final List<InternetAddress> recipients = new ArrayList<InternetAddress>();
	private String subject;
	private String text;
	private String html;
	private final List<EmailAttachment> attachments = new ArrayList<EmailAttachment>();
	private final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();

	/**
	 * An email sent with the SMTP settings of the configuration.
	 */
	public Email() {
		this(new OrgConfig(), null);
	}

	/**
	 * @param config the SMTP settings
	 * @param charset the character set of the text (null: UTF-8)
	 */
	public Email(EmailConfigProvider config, String charset) {
		this.config = config;
		this.charset = charset == null ? "UTF-8" : charset;
	}

	public void setFrom(String address, String name) throws Exception {
		this.from = new InternetAddress(address, name, charset);
	}

	public void addRecipient(String address, String name) throws Exception {
		recipients.add(name == null ? new InternetAddress(address) : new InternetAddress(address, name, charset));
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @param text the plain text body (null: none)
	 * @param html the HTML body (null: none)
	 */
	public void setMessage(String text, String html) {
		this.text = text;
		this.html = html;
	}

	public void addAttachment(EmailAttachment attachment) {
		attachments.add(attachment);
	}

	/**
	 * Embeds a resource (e.g. an image) in the HTML body: references to the URL given are
	 * replaced by a reference to the embedded part.
	 */
	public void addResource(EmailAttachment attachment, String contentId, String url) {
		Resource r = new Resource();
		r.attachment = attachment;
		r.contentId = contentId;
		resources.put(url, r);
	}

	private Session session() {
		Properties props = new Properties();
		String host = config.getSmtpHostname();
		if (host != null) props.put("mail.smtp.host", host);
		if (config.getSmtpPort() > 0) props.put("mail.smtp.port", String.valueOf(config.getSmtpPort()));
		props.put("mail.smtp.auth", String.valueOf(config.useAuthentication()));
		props.put("mail.smtp.connectiontimeout", String.valueOf(config.getTimeout()));
		props.put("mail.smtp.timeout", String.valueOf(config.getTimeout()));
		if (config.useSSL()) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		if (config.useSTARTTLS()) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		if (config.allowInvalidCertificate()) {
			props.put("mail.smtp.ssl.trust", "*");
			props.put("mail.smtp.ssl.checkserveridentity", "false");
		}
		return Session.getInstance(props);
	}

	private MimeMessage build(Session session) throws MessagingException, java.io.IOException {
		MimeMessage msg = new MimeMessage(session);
		if (from != null) msg.setFrom(from);
		for (InternetAddress a : recipients) {
			msg.addRecipient(Message.RecipientType.TO, a);
		}
		if (subject != null) msg.setSubject(subject, charset);
		msg.setSentDate(new Date());

		MimeBodyPart body = new MimeBodyPart();
		if (html != null) {
			String h = html;
			for (Map.Entry<String, Resource> e : resources.entrySet()) {
				h = h.replace(e.getKey(), "cid:" + e.getValue().contentId);
			}
			MimeMultipart alternative = new MimeMultipart("alternative");
			if (text != null) {
				MimeBodyPart t = new MimeBodyPart();
				t.setText(text, charset);
				alternative.addBodyPart(t);
			}
			MimeBodyPart hp = new MimeBodyPart();
			hp.setText(h, charset, "html");
			alternative.addBodyPart(hp);
			if (resources.isEmpty()) {
				body.setContent(alternative);
			} else {
				MimeMultipart related = new MimeMultipart("related");
				MimeBodyPart altPart = new MimeBodyPart();
				altPart.setContent(alternative);
				related.addBodyPart(altPart);
				for (Resource r : resources.values()) {
					MimeBodyPart rp = new MimeBodyPart();
					rp.setDataHandler(new DataHandler(new ByteArrayDataSource(r.attachment.getData(), r.attachment.getMimeType())));
					rp.setContentID("<" + r.contentId + ">");
					rp.setDisposition(MimeBodyPart.INLINE);
					if (r.attachment.getName() != null) rp.setFileName(r.attachment.getName());
					related.addBodyPart(rp);
				}
				body.setContent(related);
			}
		} else {
			body.setText(text == null ? "" : text, charset);
		}

		if (attachments.isEmpty()) {
			Object content = body.getContent();
			if (content instanceof Multipart) msg.setContent((Multipart) content);
			else msg.setText((String) content, charset);
		} else {
			MimeMultipart mixed = new MimeMultipart("mixed");
			mixed.addBodyPart(body);
			for (EmailAttachment a : attachments) {
				MimeBodyPart ap = new MimeBodyPart();
				ap.setDataHandler(new DataHandler(new ByteArrayDataSource(a.getData(), a.getMimeType())));
				if (a.getName() != null) ap.setFileName(a.getName());
				mixed.addBodyPart(ap);
			}
			msg.setContent(mixed);
		}
		msg.saveChanges();
		return msg;
	}

	/**
	 * Sends the email.
	 */
	public void send() throws Exception {
		Session session = session();
		MimeMessage msg;
		try {
			msg = build(session);
		} catch (java.io.IOException e) {
			throw new MessagingException("Cannot build the email: " + e.getMessage(), e);
		}
		if (config.useAuthentication()) {
			Transport.send(msg, config.getUsername(), config.getPassword());
		} else {
			Transport.send(msg);
		}
	}

	/**
	 * Writes the email as a MIME document (as an .mht file holds a web page).
	 *
	 * @param withHeaders whether the message headers are written too (else only the body)
	 */
	public void writeTo(OutputStream out, boolean withHeaders) throws Exception {
		MimeMessage msg = build(Session.getInstance(new Properties()));
		if (withHeaders) {
			msg.writeTo(out);
		} else {
			msg.writeTo(out, new String[] { "From", "To", "Subject", "Date", "Message-ID" });
		}
	}
}
