/* Stand-in for the host framework: receives the lines a ScriptLogger captures. */
package org.entermediadb.scripts;

public abstract class TextAppender
{
	public abstract void appendText(String inText);
}
