package com.galbelor.engine.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Service base for scheduled runs. The alarm receiver takes a partial wake lock with
 * acquireStaticLock before it starts the service; the service handles each intent on its worker
 * thread with doSchedulerWork and then releases one hold of that lock.
 */
public abstract class WakeSchedulerIntentService extends IntentService
{
	private static PowerManager.WakeLock lockStatic = null;

	public WakeSchedulerIntentService(String name)
	{
		super(name);
	}

	public abstract void doSchedulerWork(Intent intent, Context context);

	public static synchronized void acquireStaticLock(Context context)
	{
		getLock(context).acquire();
	}

	private static synchronized PowerManager.WakeLock getLock(Context context)
	{
		if (lockStatic == null)
		{
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "galbelor:scheduler");
		}
		return lockStatic;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			doSchedulerWork(intent, this);
		}
		finally
		{
			// The lock is reference counted: one release for each acquire by the receiver.
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld())
			{
				lock.release();
			}
		}
	}
}
