/*
 * Holds one commit's id, author name and email, time and full message as plain settable fields.
 * getCommitInfo in the repository class creates one, fills it from the parsed commit and returns
 * it.
 */
package org.elneno.git;

public class CommitInfo
{
	protected String fieldCommitId;
	protected String fieldAuthorName;
	protected String fieldAuthorEmail;
	/**
	 * Milliseconds since the epoch when filled by getCommitInfo, which multiplies the commit's
	 * seconds by 1000. Stays 0 until set.
	 */
	protected long fieldCommitTime;
	protected String fieldMessage;
	
	public String getCommitId()
	{
		return fieldCommitId;
	}
	/**
	 * getCommitInfo stores the caller's string here, not the resolved hash, so it may hold a
	 * branch name or short id.
	 */
	public void setCommitId(String commitId)
	{
		this.fieldCommitId = commitId;
	}
	public String getAuthorName()
	{
		return fieldAuthorName;
	}
	public void setAuthorName(String authorName)
	{
		this.fieldAuthorName = authorName;
	}
	public String getAuthorEmail()
	{
		return fieldAuthorEmail;
	}
	public void setAuthorEmail(String authorEmail)
	{
		this.fieldAuthorEmail = authorEmail;
	}
	public long getCommitTime()
	{
		return fieldCommitTime;
	}
	public void setCommitTime(long commitTime)
	{
		this.fieldCommitTime = commitTime;
	}
	public String getMessage()
	{
		return fieldMessage;
	}
	public void setMessage(String message)
	{
		this.fieldMessage = message;
	}

	
	}
