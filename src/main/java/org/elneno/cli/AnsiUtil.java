package org.elneno.cli;

/**
 * ANSI terminal styles for the pages that the CLI renders (page value "ansi").
 */
public class AnsiUtil
{
	/**
	 * Every style ends with this reset, so the text that follows prints unstyled.
	 */
	protected static final String RESET = "\u001b[0m";

	public String red(String inText)
	{
		return "\u001b[31m" + inText + RESET;
	}

	public String dim(String inText)
	{
		return "\u001b[2m" + inText + RESET;
	}
}
