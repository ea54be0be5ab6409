/*
 * Handles a schedule alarm broadcast: it logs the schedule title, takes a static wake lock and
 * starts ScheduleRunner with the title and time extras.
 */
package com.galbelor.engine.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;

public class OnScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.log(Log.act, "Schedule Triggered: scheduleTitle = " + intent.getStringExtra("scheduleTitle"));

        Messages.init(context);
        WakeSchedulerIntentService.acquireStaticLock(context);

        Intent i = new Intent(context, ScheduleRunner.class);

        // Both extras are copied as String values; if one is missing, getStringExtra yields null
        // and null is passed on.
        i.putExtra("scheduleTitle", intent.getStringExtra("scheduleTitle"));
        i.putExtra("scheduleTimeMillis", intent.getStringExtra("scheduleTimeMillis"));

        context.startService(i);
    }

}
