/*
 * Stand-in for the DeepSeek/OpenAI chat API, used in tests and by a person trying the app where no
 * model can run. ChatText holds the small text helpers the stand-in routes share: the text of a
 * message (string content or an array of text parts), its role, the last user message, quoting,
 * whole-word search and a token count (runs of letters/digits, plus each other non-space symbol).
 */
package stubs.llm;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatText
{
	protected static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}_]+|[^\\s\\p{L}\\p{N}_]");

	/** The text of the last user message (or "" when there is none). */
	public static String promptText(List<Map> inMessages)
	{
		for (int i = inMessages.size() - 1; i >= 0; i--)
		{
			if ("user".equals(roleOf(inMessages.get(i))))
			{
				return textOf(inMessages.get(i));
			}
		}
		return "";
	}

	public static String roleOf(Map inMessage)
	{
		Object role = inMessage.get("role");
		// A message without a role counts as a user message here; the OpenAI API rejects it.
		return role == null ? "user" : role.toString();
	}

	/** The content as text: a string, or the "text" of each part of a content array. */
	public static String textOf(Map inMessage)
	{
		Object content = inMessage.get("content");
		if (content instanceof List)
		{
			StringBuilder text = new StringBuilder();
			for (Object part : (List) content)
			{
				Object piece = part instanceof Map ? ((Map) part).get("text") : null;
				if (piece != null)
				{
					text.append(text.length() > 0 ? "\n" : "").append(piece);
				}
			}
			return text.toString();
		}
		return content == null ? "" : content.toString();
	}

	public static boolean containsWord(String inText, String inWord)
	{
		return Pattern.compile("(?<![\\w])" + Pattern.quote(inWord) + "(?![\\w])", Pattern.CASE_INSENSITIVE).matcher(inText).find();
	}

	/** The text on one line, cut to inMax characters with "..." after a cut. */
	public static String quote(String inText, int inMax)
	{
		String line = inText.replaceAll("\\s+", " ").trim();
		return line.length() <= inMax ? line : line.substring(0, inMax) + "...";
	}

	public static int countTokens(String inText)
	{
		int count = 0;
		for (Matcher m = TOKEN.matcher(inText == null ? "" : inText); m.find();)
		{
			count++;
		}
		return count;
	}
}
