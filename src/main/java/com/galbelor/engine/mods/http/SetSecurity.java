package com.galbelor.engine.mods.http;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/** This class sets the SecurityContext for the HTTP requests
 * and takes care of the proxies that they may have */

public class SetSecurity
{
	String enableproxy;
	String server;
	String port;
	SSLSocketFactory sslSF;
	
	/**
     * Sets the type of security that will be performed
     * when making secure Https connections
     */
    
	SetSecurity(String enableproxy, String server,
			String port)
	{
		try
		{
			this.enableproxy = enableproxy;
			this.server = server;
			this.port = port;
	
			//Set the Proxy
			if (enableproxy.equals("true"))
			{
				//Enable https proxy
			    System.getProperties().put("https.proxyHost", server);
			    System.getProperties().put("https.proxyPort", port);
			}
			
	    	 sslSF = null;

			 // Create the trust manager
			 TrustManager [] tm = {new RelaxedX509TrustManager()};

			 SSLContext sslContext = SSLContext.getInstance("SSL");

			 //secureRandom is an instance of the java.security.SecureRandom 
		  	sslContext.init(null, tm, new SecureRandom());
			sslSF = sslContext.getSocketFactory();
			
			//HostnameVerifier
			HostnameVerifier hv = new HostnameVerifier() {
					 public boolean verify(String urlHostName, SSLSession session) {
					 Log.log(Log.out, Messages.getString("SetSecurity.warnLabel") + urlHostName + Messages.getString("SetSecurity.vsLabel") + session.getPeerHost()); 
					 return true;
					 }
					};
			
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSF);
			HttpsURLConnection.setDefaultHostnameVerifier(hv);
		}
		catch (Exception e){ Log.debug(e); }
	}

	/** This method getSF, returns the SSLSocketFactory */
	
	SSLSocketFactory getSF()
	{
	 	return sslSF;
	}
}
