package com.zalsario.zsystem.jni;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/** Runs a runner's step on the UI thread, then wakes the thread that waits on the condition.
*/
public class ZActivityUIRunnable implements Runnable
{
	public interface ZActivityUIRunner
	{
		void onUIRun();
	}

	private ZActivityUIRunner runner;
	private Lock lock;
	private Condition condition;

	public ZActivityUIRunnable(ZActivityUIRunner theRunner, Lock theLock, Condition theCondition)
	{
		runner = theRunner;
		lock = theLock;
		condition = theCondition;
	}

	@Override
	public void run()
	{
		lock.lock();
		try
		{
			runner.onUIRun();
			// The signal is sent with the lock held and wakes at most one waiting thread.
			condition.signal();
		}
		finally
		{
			// If onUIRun throws, the signal is skipped but the lock is still released.
			lock.unlock();
		}
	}
}
