/*
 * Runs the task, then schedules a new instance on the same Timer after task.getPeriod(), since one
 * TimerTask cannot be scheduled twice.
 */
package org.velridex.newrock;

import java.util.Timer;
import java.util.TimerTask;

public class ReschedulableTimerTask extends TimerTask {
	Timer master;
	ITask  task;
	public ReschedulableTimerTask(Timer m, ITask t) {
		master = m;
		task   = t;
	}
	
	@Override
	public void run() {
		task.run();
		master.schedule(new ReschedulableTimerTask(master, task), task.getPeriod());
	}
}
