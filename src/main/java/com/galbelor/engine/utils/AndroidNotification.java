package com.galbelor.engine.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Puts a notification in the status bar after a scheduled run that ended with a non-zero exit
 * code. One notification per task title; a later failure of the same task replaces it.
 */
public class AndroidNotification
{
	private static final String CHANNEL_ID = "scheduled_runs";
	private Context context;

	public AndroidNotification(Context context)
	{
		this.context = context;
	}

	public void checkIfNotificationNeeded(String taskTitle, int exitCode)
	{
		if (exitCode == 0)
		{
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26)
		{
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Scheduled runs", NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentTitle(taskTitle)
				.setContentText("Exit code = " + exitCode)
				.setAutoCancel(true);
		nm.notify(taskTitle.hashCode(), builder.build());
	}
}
