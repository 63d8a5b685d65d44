/*
 * Sends HTML email over SMTP using the sender address, password, host and security type stored in
 * a ChaveAcesso. One lazily created instance acts as its own Authenticator. sendMail builds a
 * Session from configuracaoEmail plus this object and fills a MimeMessage. It then either opens an
 * explicit transport on port 587 or falls back to Transport.send.
 */
package com.jalrolia.web;

import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.utils.ByteArrayDataSource;

import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.Calendar;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SenderMail extends Authenticator {

	static {
		// Registers the JSSEProvider once, when the class is first loaded.
		Security.addProvider(new JSSEProvider());
	}

	private static SenderMail instance = null;
	private ChaveAcesso chaveAcesso;

	private static final String PROVIDER_UOL = "smtps.uol.com.br";
	private static final int PORTA_SERVIDOR_SMTP = 587;

	protected SenderMail(ChaveAcesso chaveAcesso) {
		super();
		this.chaveAcesso = chaveAcesso;
	}

	/**
	 * The ChaveAcesso is read only when the instance is first created, so later edits to the
	 * stored settings are not seen by this instance.
	 */
	public static SenderMail getInstance() {
		if (instance == null) {
			ChaveAcessoController cac = new ChaveAcessoController();
			instance = new SenderMail(cac.getChaveAcesso());
		}
		return instance;
	}

	public ChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (chaveAcesso.getSmtp().equals(PROVIDER_UOL)) {
			// For the PROVIDER_UOL host the login is the part before '@', so 'ana@host'
			// authenticates as 'ana'.
			return new PasswordAuthentication(chaveAcesso.getEmail().split("@")[0], chaveAcesso.getPasswordEmail());
		}
		return new PasswordAuthentication(chaveAcesso.getEmail(), chaveAcesso.getPasswordEmail());
	}

	public void sendMail(String recipients, String subject, String mensage) throws MessagingException, UnsupportedEncodingException {
		// conf
		Session session = Session.getInstance(configuracaoEmail(), this);

		// The body is encoded with the platform default charset and labelled text/html.
		DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(mensage.getBytes(), "text/html"));

		// message
		MimeMessage email = new MimeMessage(session);

		// Only a ',' or ';' after the first character switches to a list. Semicolons become
		// commas, so 'a@x;b@y' is parsed as two addresses.
		if (recipients.indexOf(',') > 0 || recipients.indexOf(';') > 0) {
			email.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients.replace(";", ",")));
		} else {
			email.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));
		}

		email.setFrom(new InternetAddress(chaveAcesso.getEmail(), chaveAcesso.getName()));
		email.setSubject(subject);
		email.setDataHandler(dataHandler);
		email.setSentDate(Calendar.getInstance().getTime());

		if (chaveAcesso.getTipoSeguranca().equals("SSL")) {
			// conexao explicita com usuario e senha
			Transport transport = session.getTransport("smtp");

			String user;

			if (chaveAcesso.getSmtp().equals(PROVIDER_UOL)) {
				user = chaveAcesso.getEmail().split("@")[0];
			} else {
				user = chaveAcesso.getEmail();
			}

			try {
				// Connects with the same login rule as getPasswordAuthentication. The finally
				// block closes the transport even when connecting or sending fails.
				transport.connect(chaveAcesso.getSmtp(), PORTA_SERVIDOR_SMTP, user, chaveAcesso.getPasswordEmail());
				transport.sendMessage(email, email.getAllRecipients());
			} finally {
				transport.close();
			}

		} else {
			// faz o envio comum
			Transport.send(email, email.getAllRecipients());
		}
	}

	public Properties configuracaoEmail() {
		Properties properties = new Properties();
		// configuraçao do email
		properties.setProperty("mail.transport.protocol", "smtp");
		properties.setProperty("mail.host", chaveAcesso.getSmtp());
		properties.put("mail.smtp.port", PORTA_SERVIDOR_SMTP);
		properties.put("mail.smtp.auth", "true");

		// conf email uol
		if ((chaveAcesso.getSmtp().equals(PROVIDER_UOL)) || chaveAcesso.getTipoSeguranca().equals("SSL")) {
			properties.setProperty("mail.smtp.ssl.socketFactory", "javax.net.ssl.SSLSocketFactory");
			properties.setProperty("mail.smtp.ssl.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			properties.setProperty("mail.smtp.ssl.socketFactory.port", Integer.toString(PORTA_SERVIDOR_SMTP));
			properties.put("mail.smtp.ssl.enable", "true");
		} else {
			// conf email starttls
			properties.put("mail.smtp.starttls.enable", "true");
		}
		return properties;
	}
}
