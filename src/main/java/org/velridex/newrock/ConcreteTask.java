/*
 * Periodic task whose period a caller reads through getPeriod: runs print a timestamp, and the
 * second run alone shortens the period from 4000 ms to 1000 ms, where it stays for every later
 * run.
 */
package org.velridex.newrock;

/**
 * 一个具体的任务。
 */
public class ConcreteTask implements ITask{
    
    /**
     * 任务执行周期，单位：毫秒
     */
    private long period = 4000L;
    
    private int i = 0;
    
    public void run() 
    {
        i++;
        if(2 != i)
        {
            System.out.println("ConcreteTask: " + System.currentTimeMillis());
        }
        else
        {
            period = 1000L;
            System.out.println("ConcreteTask: " + System.currentTimeMillis() + " reset period to " + period + " ms");
        }
            
    }

    public long getPeriod() 
    {
        return period;
    }

}
