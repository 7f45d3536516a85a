/*
 * Carries completion messages from task threads to ShareQueue.onTaskCompleted, on the looper this
 * handler was created on.
 */
package com.torsato.shared.sharing;

import android.os.Handler;
import android.os.Message;

class ShareQueueHandler extends Handler 
{
	public static int WHAT_COMPLETED = 0;
	public static int WHAT_NOTIFICATION = 1;
	
	@Override
    public void handleMessage(Message msg) 
	{
        if (msg.what == WHAT_COMPLETED)
        {
        	ShareQueue.getInstance().onTaskCompleted((ShareTask) msg.obj);
        }
	}
}
