package com.galbelor.engine.mods.email;

import com.galbelor.engine.utils.Log;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

/**
 * Connection to the SMTP server of an email server profile. The Session itself carries the host,
 * port, authentication and SSL/TLS settings, so any Transport taken from it (getTransport() or the
 * static Transport.send) connects the same way.
 */
class EmailConnection
{
	private String host;
	private String port;
	private String username;
	private String password;
	private String authenticateType;
	private String popHost;
	private Properties props;
	private Session session;

	/**
	 * @param authenticateType one of the EmailCode authentication keys; "" or "none" means no
	 *            authentication
	 * @param popHost the POP3 server logged into first for POP before SMTP
	 * @param props the properties the Session starts from; they are copied, not changed
	 */
	EmailConnection(String host, String port, String username, String password, String authenticateType,
			String popHost, Properties props)
	{
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.authenticateType = authenticateType;
		this.popHost = popHost;
		this.props = new Properties();
		this.props.putAll(props);
	}

	/**
	 * @return the Session for the profile, or null when it cannot be built
	 */
	Session getSession()
	{
		if (session != null)
			return session;
		try
		{
			props.put("mail.smtp.host", host);
			if (port != null && port.trim().length() > 0)
				props.put("mail.smtp.port", port.trim());

			boolean auth = EmailCode.SMTP_AUTHENTICATION.equals(authenticateType)
					|| EmailCode.JAVA_AUTHENTICATION.equals(authenticateType)
					|| EmailCode.TLS_AUTHENTICATION.equals(authenticateType)
					|| EmailCode.SSL_AUTHENTICATION.equals(authenticateType);
			if (EmailCode.TLS_AUTHENTICATION.equals(authenticateType))
				props.put("mail.smtp.starttls.enable", "true");
			if (EmailCode.SSL_AUTHENTICATION.equals(authenticateType))
				props.put("mail.smtp.ssl.enable", "true");

			Authenticator authenticator = null;
			if (auth)
			{
				props.put("mail.smtp.auth", "true");
				authenticator = new Authenticator()
				{
					@Override
					protected PasswordAuthentication getPasswordAuthentication()
					{
						return new PasswordAuthentication(username, password);
					}
				};
			}
			session = Session.getInstance(props, authenticator);
		}
		catch (Exception e)
		{
			Log.debug(e);
			Log.log(Log.out, "Email session failed: " + e.getMessage());
			session = null;
		}
		return session;
	}

	/**
	 * Logs into the POP3 server first when the profile uses POP before SMTP.
	 * 
	 * @return a Transport connected to the SMTP server, or null when the connection fails
	 */
	Transport getTransport()
	{
		try
		{
			Session s = getSession();
			if (s == null)
				return null;
			if (EmailCode.POP_AUTHENTICATION.equals(authenticateType))
			{
				Store store = s.getStore("pop3");
				store.connect(popHost, username, password);
				store.close();
			}
			Transport transport = s.getTransport("smtp");
			transport.connect();
			return transport;
		}
		catch (Exception e)
		{
			Log.debug(e);
			Log.log(Log.out, "Email connection failed: " + e.getMessage());
			return null;
		}
	}
}
