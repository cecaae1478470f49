package org.elneno.cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what a person types at the TUI: a session name, and a slash command split into its name and
 * key=value arguments, the way chat commands are read in the learning flow.
 */
public class TuiCommands
{
	/**
	 * A quote groups a phrase only when it starts the part, so k="a b" gives k="a and b".
	 */
	protected static final Pattern PART = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	/** A name that can be a frame path segment; blank gives "default". */
	public static String sessionName(String inRaw)
	{
		if (inRaw == null || inRaw.trim().isEmpty())
		{
			return "default";
		}
		// Other characters become dashes: " lab 2/a " gives "lab-2-a".
		return inRaw.trim().replaceAll("[^A-Za-z0-9_-]", "-");
	}

	/** The words of the prompt; a quoted phrase is one part. */
	public static List<String> partition(String inPrompt)
	{
		List<String> parts = new ArrayList<>();
		Matcher m = PART.matcher(inPrompt);
		while (m.find())
		{
			parts.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return parts;
	}

	/** The command without its slash, or null when there is none. */
	public static String commandName(List<String> inParts)
	{
		// Every slash is removed: "/a/b" gives "ab", and a lone "/" gives null.
		String name = inParts.isEmpty() ? "" : inParts.get(0).replace("/", "");
		return name.isEmpty() ? null : name;
	}

	/** The key=value parts after the command. */
	public static Map<String, Object> arguments(List<String> inParts)
	{
		Map<String, Object> args = new HashMap<>();
		for (int i = 1; i < inParts.size(); i++)
		{
			String part = inParts.get(i);
			if (part.contains("="))
			{
				// Only the first = splits: "q=a=b" maps q to "a=b". A repeated key keeps its last
				// value.
				String[] kv = part.split("=", 2);
				args.put(kv[0], kv[1]);
			}
		}
		return args;
	}
}
