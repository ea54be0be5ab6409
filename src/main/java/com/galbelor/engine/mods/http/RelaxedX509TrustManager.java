/*
 * Implements X509TrustManager so that every check only writes a debug log line and returns without
 * throwing, which lets any certificate chain pass. The two isXTrusted methods do the same and
 * answer true; the one-argument check overloads sit beside the interface's two-argument ones.
 */
package com.galbelor.engine.mods.http;

import com.galbelor.engine.utils.Log;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Trust Manager that accepts every certificate chain without checking it.*/

class RelaxedX509TrustManager implements X509TrustManager
{	
	//clients are always trusted
	public boolean isClientTrusted (X509Certificate [] cert)
	{
		// toString() on an array logs its type and hash code, not the certificates.
		Log.log(Log.debug, "--->isClientTrusted: " + cert.toString());
		return true;
	} 

	//and the servers will always be trusted
	public boolean isServerTrusted (X509Certificate [] cert)
	{
		Log.log(Log.debug, "--->isServerTrusted: " + cert.toString());
		return true;
	}

	public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		Log.log(Log.debug, "--->getAcceptedIssuers");		
		return null;
	}

	/**
	 * Returning normally, without throwing CertificateException, is what accepts the chain.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String server){
		Log.log(Log.debug, "--->checkServerTrusted: " + chain.toString());
	}

	public void checkClientTrusted(X509Certificate[] chain, String client){
		Log.log(Log.debug, "--->checkClientTrusted: " + chain.toString());
	}

	public void checkServerTrusted(X509Certificate[] chain)
	{
		Log.log(Log.debug, "--->checkServerTrusted: " + chain.toString());
	}
	
	public void checkClientTrusted(X509Certificate[] chain)
	{
		Log.log(Log.debug, "--->checkClientTrusted: " + chain.toString());
	}

}
