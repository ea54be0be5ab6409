package com.galbelor.engine.mods.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/** Answers the server's or proxy's password request with the user and password of a URL_MONITOR task */

class UrlMonitorTaskAuth extends Authenticator
{
	private UrlMonitorTask task;

	UrlMonitorTaskAuth(UrlMonitorTask task)
	{
		this.task = task;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(task.username, task.password.toCharArray());
	}
}
