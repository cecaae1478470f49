/*
 * Stand-in for the DeepSeek/OpenAI chat API, used in tests and by a person trying the app where no
 * model can run. ChatReply decides what the stand-in "model" answers to a chat request, computed
 * from the request alone (never canned), apart from how the answer is sent (plain JSON now):
 * - Tool rule: no tool when there are no tools, tool_choice is "none", or the last message is a
 *   "tool" result. {"type":"function","function":{"name":N}} calls N. "required" calls the first
 *   offered function named in the last user message, else the first offered function. "auto" or
 *   no tool_choice calls the first offered function whose name appears in the last user message
 *   as a whole word (case-insensitive), else none. Arguments come from ToolArgumentFiller.
 * - Text: names the model, counts the messages by role, echoes the last user message and, in a
 *   later turn, quotes the first user message and the previous assistant reply. After tool results
 *   it summarises them instead.
 * Token counts come from ChatText.countTokens.
 */
package stubs.llm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class ChatReply
{
	protected String fieldModel;
	protected String fieldText;
	protected String fieldToolName;
	protected JSONObject fieldArguments;
	protected int fieldPromptTokens;
	protected int fieldCompletionTokens;

	public static ChatReply fromRequest(JSONObject inRequest)
	{
		Object model = inRequest.get("model");
		if (!(model instanceof String) || ((String) model).isEmpty())
		{
			throw new IllegalArgumentException("you must provide a model parameter");
		}
		Object raw = inRequest.get("messages");
		if (!(raw instanceof List) || ((List) raw).isEmpty())
		{
			throw new IllegalArgumentException("'messages' must be a non-empty array");
		}
		List<Map> messages = new ArrayList<Map>();
		for (Object one : (List) raw)
		{
			if (!(one instanceof Map))
			{
				throw new IllegalArgumentException("each entry of 'messages' must be an object");
			}
			messages.add((Map) one);
		}
		ChatReply reply = new ChatReply();
		reply.fieldModel = (String) model;
		// At most one tool is called per reply; OpenAI models can return several tool calls at
		// once.
		Map tool = chooseTool(messages, inRequest.get("tools"), inRequest.get("tool_choice"));
		if (tool != null)
		{
			reply.fieldToolName = (String) tool.get("name");
			Object schema = tool.get("parameters");
			reply.fieldArguments = new ToolArgumentFiller(ChatText.promptText(messages)).fill(schema instanceof Map ? (Map) schema : new JSONObject());
			reply.fieldCompletionTokens = ChatText.countTokens(reply.fieldToolName + " " + reply.fieldArguments.toJSONString());
		}
		else
		{
			reply.fieldText = "tool".equals(ChatText.roleOf(messages.get(messages.size() - 1))) ? summariseToolResults(reply.fieldModel, messages) : describeConversation(reply.fieldModel, messages);
			reply.fieldCompletionTokens = ChatText.countTokens(reply.fieldText);
		}
		// Only message text is counted; the real APIs also count tool definitions and per-message
		// overhead, so these counts differ from theirs.
		for (Map message : messages)
		{
			reply.fieldPromptTokens += ChatText.countTokens(ChatText.textOf(message));
		}
		return reply;
	}

	protected static Map chooseTool(List<Map> inMessages, Object inTools, Object inChoice)
	{
		List<Map> functions = new ArrayList<Map>();
		if (inTools instanceof List)
		{
			for (Object tool : (List) inTools)
			{
				Object function = tool instanceof Map ? ((Map) tool).get("function") : null;
				if (function instanceof Map && ((Map) function).get("name") instanceof String)
				{
					functions.add((Map) function);
				}
			}
		}
		if (functions.isEmpty() || "none".equals(inChoice) || "tool".equals(ChatText.roleOf(inMessages.get(inMessages.size() - 1))))
		{
			return null;
		}
		if (inChoice instanceof Map)
		{
			Object named = ((Map) inChoice).get("function");
			Object name = named instanceof Map ? ((Map) named).get("name") : null;
			for (Map function : functions)
			{
				if (function.get("name").equals(name))
				{
					return function;
				}
			}
			throw new IllegalArgumentException("tool_choice names function '" + name + "', which is not in tools");
		}
		Map mentioned = null;
		String prompt = ChatText.promptText(inMessages);
		for (Map function : functions)
		{
			if (mentioned == null && ChatText.containsWord(prompt, (String) function.get("name")))
			{
				mentioned = function;
			}
		}
		if ("required".equals(inChoice))
		{
			return mentioned != null ? mentioned : functions.get(0);
		}
		if (inChoice == null || "auto".equals(inChoice))
		{
			return mentioned;
		}
		throw new IllegalArgumentException("Invalid value for 'tool_choice': " + inChoice);
	}

	protected static String describeConversation(String inModel, List<Map> inMessages)
	{
		int system = 0, user = 0, assistant = 0, tool = 0;
		String firstUser = null, lastUser = null, lastAssistant = null;
		for (Map message : inMessages)
		{
			String role = ChatText.roleOf(message);
			if ("system".equals(role) || "developer".equals(role))
			{
				system++;
			}
			else if ("assistant".equals(role))
			{
				assistant++;
				lastAssistant = ChatText.textOf(message);
			}
			else if ("tool".equals(role))
			{
				tool++;
			}
			else
			{
				user++;
				lastUser = ChatText.textOf(message);
				firstUser = firstUser == null ? lastUser : firstUser;
			}
		}
		StringBuilder text = new StringBuilder(inModel + " stand-in: I received " + inMessages.size() + " message(s) (" + system + " system, " + user + " user, " + assistant + " assistant, " + tool + " tool).");
		if (lastUser != null)
		{
			text.append(" Your last message was: \"" + ChatText.quote(lastUser, 300) + "\".");
		}
		if (user > 1)
		{
			text.append(" This is turn " + user + "; your first message was: \"" + ChatText.quote(firstUser, 200) + "\".");
		}
		if (lastAssistant != null && !lastAssistant.isEmpty())
		{
			text.append(" My previous reply began: \"" + ChatText.quote(lastAssistant, 80) + "\".");
		}
		return text.toString();
	}

	protected static String summariseToolResults(String inModel, List<Map> inMessages)
	{
		int first = inMessages.size();
		while (first > 0 && "tool".equals(ChatText.roleOf(inMessages.get(first - 1))))
		{
			first--;
		}
		StringBuilder text = new StringBuilder(inModel + " stand-in: I got " + (inMessages.size() - first) + " tool result(s).");
		for (Map result : inMessages.subList(first, inMessages.size()))
		{
			String callId = String.valueOf(result.get("tool_call_id"));
			String content = ChatText.textOf(result);
			text.append(" The tool " + toolNameFor(inMessages, callId) + " (" + callId + ") returned " + content.length() + " characters: \"" + ChatText.quote(content, 200) + "\".");
		}
		String prompt = ChatText.promptText(inMessages);
		if (!prompt.isEmpty())
		{
			text.append(" That is my answer to: \"" + ChatText.quote(prompt, 200) + "\".");
		}
		return text.toString();
	}

	/** The function name of the earlier assistant tool call with this id, or "call". */
	protected static String toolNameFor(List<Map> inMessages, String inCallId)
	{
		for (Map message : inMessages)
		{
			Object calls = message.get("tool_calls");
			for (Object call : calls instanceof List ? (List) calls : new ArrayList())
			{
				Object function = call instanceof Map ? ((Map) call).get("function") : null;
				if (function instanceof Map && inCallId.equals(((Map) call).get("id")))
				{
					return String.valueOf(((Map) function).get("name"));
				}
			}
		}
		return "call";
	}

	public String getModel()
	{
		return fieldModel;
	}

	/** The assistant text, or null when the reply is a tool call. */
	public String getText()
	{
		return fieldText;
	}

	public boolean isToolCall()
	{
		return fieldToolName != null;
	}

	public String getToolName()
	{
		return fieldToolName;
	}

	public JSONObject getArguments()
	{
		return fieldArguments;
	}

	public int getPromptTokens()
	{
		return fieldPromptTokens;
	}

	public int getCompletionTokens()
	{
		return fieldCompletionTokens;
	}
}
