/*
 * Sends one UTF-8 text message per call over an SMTP session built for that call.
 * configuracaoEmail reads the access key each time, so a changed smtp setting applies to the next
 * send without creating a new sender. The sender is its own Authenticator: JavaMail asks it for
 * the user and password given to the constructor.
 */
package com.jalrolia.web;

import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.model.ChaveAcesso;

import java.util.Calendar;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text reports (usage reports, error logs) over SMTP on port 587.
 */
public class GMailSender extends Authenticator {

	private static final int PORTA_SERVIDOR_SMTP = 587;

	private String mailhost;
	private String user;
	private String password;

	public GMailSender(String mailhost, String user, String password) {
		super();
		this.mailhost = mailhost;
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// JavaMail calls this when the server requests login, which mail.smtp.auth set to true
		// makes it do.
		return new PasswordAuthentication(user, password);
	}

	/**
	 * Recipients may be separated by commas or semicolons.
	 */
	public synchronized void sendMail(String subject, String body, String sender, String recipients) throws Exception {
		// getInstance builds a new session on each call, so the host read now from the access key
		// is the one used.
		Session session = Session.getInstance(configuracaoEmail(), this);

		MimeMessage email = new MimeMessage(session);
		email.setFrom(new InternetAddress(sender));
		// Example: the list "a;b" becomes "a,b", which InternetAddress.parse splits into two
		// addresses.
		email.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients.replace(";", ",")));
		email.setSubject(subject);
		email.setText(body, "UTF-8");
		// The sent date is the device clock at the moment of sending.
		email.setSentDate(Calendar.getInstance().getTime());

		// Passing the recipients explicitly sends to exactly the TO list set above.
		Transport.send(email, email.getAllRecipients());
	}

	/**
	 * The access key's smtp setting (Config screen), when stored, replaces the host given to the
	 * constructor.
	 */
	private String getHost() {
		ChaveAcesso chaveAcesso = new ChaveAcessoController().getChaveAcesso();
		// A blank or whitespace-only smtp setting counts as missing and falls back to the
		// constructor's host.
		if (chaveAcesso != null && chaveAcesso.getSmtp() != null && !chaveAcesso.getSmtp().trim().equals("")) {
			return chaveAcesso.getSmtp().trim();
		}
		return mailhost;
	}

	public Properties configuracaoEmail() {
		Properties properties = new Properties();
		properties.setProperty("mail.transport.protocol", "smtp");
		// getHost runs here, once per configuracaoEmail call.
		properties.setProperty("mail.host", getHost());
		properties.put("mail.smtp.port", PORTA_SERVIDOR_SMTP);
		properties.put("mail.smtp.auth", "true");
		// STARTTLS is used when the server offers it.
		properties.put("mail.smtp.starttls.enable", "true");
		return properties;
	}
}
