/*
 * Counts fieldSeconds down on a daemon java.util.Timer. start schedules update at a fixed rate
 * using the delay and period, each tick takes one off the count, and at zero the timer is
 * cancelled and the complete flag set. The running flag keeps start from scheduling twice, and
 * pause and stop both drop the timer so the next start creates a new one while keeping the count.
 */
package org.elneno.testbench.util;

import java.util.Timer;
import java.util.TimerTask;

public class TestTimer
{
	protected Timer fieldTimer;
	/**
	 * With this default, completion takes Integer.MAX_VALUE ticks.
	 */
	protected int fieldSeconds = Integer.MAX_VALUE;
	protected long fieldDelay;
	protected boolean fieldComplete;
	protected boolean fieldRunning;
	protected long fieldPeriod;
	
	public boolean isRunning()
	{
		return fieldRunning;
	}

	public void setRunning(boolean inRunning)
	{
		fieldRunning = inRunning;
	}

	public boolean isComplete()
	{
		return fieldComplete;
	}

	public void setComplete(boolean inComplete)
	{
		fieldComplete = inComplete;
	}

	public long getDelay()
	{
		return fieldDelay;
	}

	public void setDelay(long inDelay)
	{
		fieldDelay = inDelay;
	}

	public long getPeriod()
	{
		return fieldPeriod;
	}

	public void setPeriod(long inPeriod)
	{
		fieldPeriod = inPeriod;
	}

	public int getSeconds()
	{
		return fieldSeconds;
	}

	public void setSeconds(int inSeconds)
	{
		fieldSeconds = inSeconds;
	}

	public Timer getTimer()
	{
		if (fieldTimer == null)
		{
			// A daemon thread does not keep the JVM alive.
			fieldTimer = new Timer("TestTimer", true);
		}
		return fieldTimer;
	}

	public void setTimer(Timer inTimer)
	{
		fieldTimer = inTimer;
	}
	
	/**
	 * scheduleAtFixedRate requires a positive period and a non-negative delay, and a cancelled
	 * Timer cannot take new tasks, which is why pause and stop clear the field.
	 */
	public void start() {
		if(!isRunning()) {
			getTimer().scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					update();
				}
			}, getDelay(), getPeriod());
			
			setRunning(true);
		}
	}
	
	public void stop() {
		if(fieldTimer != null) {
			fieldTimer.cancel();
			fieldTimer = null;
		}
		setRunning(false);
	}
	
	public void pause() {
		getTimer().cancel();
		setTimer(null);
		setRunning(false);
	}
	
	public void resume() {
		start();
		setRunning(true);
	}
	
	/**
	 * Runs on the timer thread; for example, a count of 2 drops to 1 and then 0, and the third
	 * tick finds zero and completes.
	 */
	public void update() {
		if(fieldSeconds > 0) {
			fieldSeconds--;
		} else {
			getTimer().cancel();
			setTimer(null);
			setComplete(true);
			setRunning(false);
		}
	}
}
