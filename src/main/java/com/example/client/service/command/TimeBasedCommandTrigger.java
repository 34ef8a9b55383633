/*
 * Schedules a command of a given type to be dispatched every day at a fixed hour and minute on the
 * main thread, re-arming itself after each run.
 */
package com.example.client.service.command;

import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

public class TimeBasedCommandTrigger {

    private final CommandDispatcher dispatcher;
    private final Handler handler;

    public TimeBasedCommandTrigger(CommandDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void triggerAt(String time, CommandType type) {
        try {
            Calendar now = Calendar.getInstance();
            Calendar target = Calendar.getInstance();

            // Expects H:mm such as 07:30, giving hour 7 and minute 30; input that fails to parse
            // is caught below and nothing is scheduled.
            String[] parts = time.split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);

            target.set(Calendar.HOUR_OF_DAY, hour);
            target.set(Calendar.MINUTE, minute);
            target.set(Calendar.SECOND, 0);
            target.set(Calendar.MILLISECOND, 0);

            // Seconds are zeroed first, so at 14:00 a time of 09:15 lands on tomorrow, and at
            // 09:15:30 so does 09:15.
            if (target.before(now)) {
                target.add(Calendar.DATE, 1); // schedule for next day
            }

            long delay = target.getTimeInMillis() - now.getTimeInMillis();

            // After dispatching, the runnable calls triggerAt again, which computes the next
            // occurrence from the current time.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Dispatch command
                    dispatcher.dispatch(new Command(type));

                    // re-schedule for next day automatically
                    triggerAt(time, type);
                }
            }, delay);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
