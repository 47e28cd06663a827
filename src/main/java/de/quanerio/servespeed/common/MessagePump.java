package de.quanerio.servespeed.common;

import android.os.Message;

/**
 * Background thread that forwards at most one message every 100 ms from the activity's pending or
 * queued slot to its handler while the activity is resumed.
 */
class MessagePump extends Thread
{
	final BaseActivity activity;
	MessagePump(BaseActivity activity)
	{
		super();
		this.activity = activity;
		this.start();
	}
	
	@Override
	public void run()
	{
		while(!activity.paused && activity.handler != null)
		{
			// Read and clear hold the lock that enqueue takes, so no message set between them is lost.
			synchronized(activity)
			{
			Message p = activity.pendingMessage;
			activity.pendingMessage = null;
			if(p != null)
			{
				activity.handler.sendMessage(p);
			}
			else
			{
				p = activity.queuedMessage;
				if(p != null)
				{
					activity.queuedMessage = null;
					activity.handler.sendMessage(p);
				}
			}
			}
			try
			{
				sleep(100);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}
}//class
