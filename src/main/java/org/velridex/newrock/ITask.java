/*
 * Declares a unit of work: run performs it, and getPeriod reports its period as a long.
 */
package org.velridex.newrock;

public interface ITask {
    public void run();
    public long getPeriod();
}
