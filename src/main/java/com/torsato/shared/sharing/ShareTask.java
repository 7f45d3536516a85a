/*
 * Base thread for one share job: run calls the subclass's execute, then reports completion to
 * ShareQueue.
 */
package com.torsato.shared.sharing;

public abstract class ShareTask extends Thread
{
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILURE = 1;
	
	private static int mLastTaskId = 1;

	private boolean mSuccess = false;
	/**
	 * Ids come from a static counter starting at 1, so tasks get 1, 2, 3 in creation order, and
	 * ShareQueue uses them as notification ids.
	 */
	private int mTaskId = mLastTaskId++;
	
	protected abstract boolean requiresNotifications();
	protected abstract String getTitle();
	protected abstract String getSubtitle();
	protected abstract void execute();
	
	public int getTaskId()
	{
		return mTaskId;
	}
	
	public void run()
	{
		execute();
		ShareQueue.getInstance().postCompleted();
	}
	
	public boolean getSuccess()
	{
		return mSuccess;
	}
	
	protected void setSuccess(boolean success)
	{
		mSuccess = success;
	}
}
