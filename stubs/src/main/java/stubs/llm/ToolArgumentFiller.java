/*
 * Stand-in for the DeepSeek/OpenAI chat API, used in tests and by a person trying the app where no
 * model can run. ToolArgumentFiller builds the arguments of a stand-in tool call from the
 * function's JSON schema ("parameters") and the prompt (the last user message):
 * - an object gets its "required" properties, or all its properties when none are required;
 * - a property written in the prompt as "name: value" or name=value (quoted, or to the end of the
 *   line or a ';') takes that value as a string, its leading number, or true/false/yes/no;
 * - otherwise: "const"; an "enum" value named in the prompt, else the first one; "default";
 *   a string named or formatted as a URL gets the first http(s) URL of the prompt (else
 *   http://127.0.0.1/), any other string the prompt on one line (at most 200 characters);
 *   integer/number the schema's "minimum", else "maximum", else 1; boolean true; an array one
 *   item filled from "items"; an object filled the same way (nested at most 4 deep).
 */
package stubs.llm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ToolArgumentFiller
{
	protected static final int MAX_DEPTH = 4;
	protected static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
	protected static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>]+");

	protected String fieldPrompt;

	public ToolArgumentFiller(String inPrompt)
	{
		fieldPrompt = inPrompt == null ? "" : inPrompt;
	}

	public String getPrompt()
	{
		return fieldPrompt;
	}

	/** Arguments for a function whose "parameters" schema is inSchema. */
	public JSONObject fill(Map inSchema)
	{
		return fillObject(inSchema, 0);
	}

	protected JSONObject fillObject(Map inSchema, int inDepth)
	{
		JSONObject result = new JSONObject();
		Object properties = inSchema.get("properties");
		if (!(properties instanceof Map))
		{
			return result;
		}
		Object required = inSchema.get("required");
		Collection names = required instanceof List && !((List) required).isEmpty() ? (List) required : ((Map) properties).keySet();
		for (Object name : names)
		{
			Object property = ((Map) properties).get(name);
			result.put(name, valueFor(String.valueOf(name), property instanceof Map ? (Map) property : new JSONObject(), inDepth + 1));
		}
		return result;
	}

	protected Object valueFor(String inName, Map inSchema, int inDepth)
	{
		if (inSchema.containsKey("const"))
		{
			return inSchema.get("const");
		}
		String labelled = labelledValue(inName);
		Object enums = inSchema.get("enum");
		if (enums instanceof List && !((List) enums).isEmpty())
		{
			for (Object value : (List) enums)
			{
				if (labelled != null ? labelled.equalsIgnoreCase(String.valueOf(value)) : ChatText.containsWord(getPrompt(), String.valueOf(value)))
				{
					return value;
				}
			}
			return ((List) enums).get(0);
		}
		String type = typeOf(inSchema);
		Object converted = labelled == null ? null : convert(labelled, type);
		if (converted != null)
		{
			return converted;
		}
		if (inSchema.containsKey("default"))
		{
			return inSchema.get("default");
		}
		if ("object".equals(type))
		{
			return inDepth < MAX_DEPTH ? fillObject(inSchema, inDepth) : new JSONObject();
		}
		if ("array".equals(type))
		{
			JSONArray items = new JSONArray();
			Object item = inSchema.get("items");
			if (inDepth < MAX_DEPTH)
			{
				items.add(valueFor(inName, item instanceof Map ? (Map) item : new JSONObject(), inDepth + 1));
			}
			return items;
		}
		if ("integer".equals(type) || "number".equals(type))
		{
			Object bound = inSchema.get("minimum") instanceof Number ? inSchema.get("minimum") : inSchema.get("maximum");
			Number plain = bound instanceof Number ? (Number) bound : Long.valueOf(1);
			return "integer".equals(type) ? (Object) Long.valueOf(plain.longValue()) : (Object) Double.valueOf(plain.doubleValue());
		}
		if ("boolean".equals(type))
		{
			return Boolean.TRUE;
		}
		if ("null".equals(type))
		{
			return null;
		}
		return stringFor(inName, inSchema);
	}

	/** The schema's type: the first non-"null" one of a type list, else guessed from its keys. */
	protected String typeOf(Map inSchema)
	{
		Object type = inSchema.get("type");
		List types = new ArrayList();
		if (type instanceof List)
		{
			types.addAll((List) type);
			types.remove("null");
		}
		else if (type != null)
		{
			types.add(type);
		}
		if (!types.isEmpty())
		{
			return String.valueOf(types.get(0));
		}
		if (inSchema.containsKey("properties"))
		{
			return "object";
		}
		return inSchema.containsKey("items") ? "array" : "string";
	}

	protected String stringFor(String inName, Map inSchema)
	{
		String format = String.valueOf(inSchema.get("format"));
		if (inName.toLowerCase().contains("url") || format.equals("uri") || format.equals("url"))
		{
			Matcher url = URL.matcher(getPrompt());
			return url.find() ? url.group().replaceAll("[.,;:)\\]]+$", "") : "http://127.0.0.1/";
		}
		String line = ChatText.quote(getPrompt(), 200);
		return line.isEmpty() ? inName : line;
	}

	/** The value after "inName:" or "inName=" in the prompt (quoted, or to the line end or ';'). */
	protected String labelledValue(String inName)
	{
		Pattern label = Pattern.compile("(?<![\\w])" + Pattern.quote(inName) + "\\s*[:=]\\s*(?:\"([^\"]*)\"|([^\\n;]+))", Pattern.CASE_INSENSITIVE);
		Matcher m = label.matcher(getPrompt());
		if (!m.find())
		{
			return null;
		}
		return m.group(1) != null ? m.group(1) : m.group(2).trim().replaceAll("[.,]+$", "");
	}

	/** inText as the JSON type, or null when it does not fit (arrays and objects never do). */
	protected Object convert(String inText, String inType)
	{
		if ("integer".equals(inType) || "number".equals(inType))
		{
			Matcher number = NUMBER.matcher(inText.trim());
			if (!number.lookingAt())
			{
				return null;
			}
			return "integer".equals(inType) ? (Object) Long.valueOf((long) Double.parseDouble(number.group())) : (Object) Double.valueOf(number.group());
		}
		if ("boolean".equals(inType))
		{
			String word = inText.trim().toLowerCase();
			return word.equals("true") || word.equals("yes") ? Boolean.TRUE : word.equals("false") || word.equals("no") ? Boolean.FALSE : null;
		}
		return "string".equals(inType) ? inText : null;
	}
}
