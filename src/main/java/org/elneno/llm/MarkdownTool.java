package org.elneno.llm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministic markdown to HTML for chat-bubble rendering. Handles headings,
 * bold, italic, inline code, lists, fenced code and blockquotes. Input is
 * HTML-escaped first, so a tag the model emits such as an injected script
 * cannot reach the DOM.
 */
public class MarkdownTool
{
	protected Pattern fieldBold;
	protected Pattern fieldCode;
	protected Pattern fieldItalic;
	protected Pattern fieldBoldItalic;

	/**
	 * Default constructor — builds the standard inline patterns.
	 */
	public MarkdownTool() {
		// Lazy match, so "**a** and **b**" gives two bold spans instead of one spanning both.
		fieldBold = Pattern.compile("\\*\\*(.+?)\\*\\*");
        fieldCode = Pattern.compile("`([^`]+)`");
        // The lookarounds skip single asterisks that sit next to another asterisk, so leftover
        // bold markers are not read as italic.
        fieldItalic = Pattern.compile("(?<!\\*)\\*([^*]+)\\*(?!\\*)");
        fieldBoldItalic = Pattern.compile("\\*\\*\\*(.+?)\\*\\*\\*");
	}
	
	public Pattern getBold() {
		return fieldBold;
	}
	public void setBold(Pattern inBold) {
		fieldBold = inBold;
	}
	public Pattern getCode() {
		return fieldCode;
	}
	public void setCode(Pattern inCode) {
		fieldCode = inCode;
	}
	public Pattern getItalic() {
		return fieldItalic;
	}
	public void setItalic(Pattern inItalic) {
		fieldItalic = inItalic;
	}
	public Pattern getBoldItalic() {
		return fieldBoldItalic;
	}
	public void setBoldItalic(Pattern inBoldItalic) {
		fieldBoldItalic = inBoldItalic;
	}
	
	/**
	 * Escape HTML. Must run before any tag is emitted so model-produced
	 * markup can no longer act as HTML.
	 */
	public String escape(String inText)
	{
		// A null input gives an empty string, so callers can append the result without a check.
		if (inText == null) {
			return "";
		}
		// "&" must be replaced first, or the "&" inside the entities added later would be escaped
		// again.
		return inText
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;");
	}

	/**
	 * Convert a markdown string to an HTML fragment.
	 */
	public String toHtml(String inMarkdown)
	{
		StringBuilder out = new StringBuilder();
		String markdown = (inMarkdown == null) ? "" : inMarkdown;
		// The -1 limit keeps trailing empty lines, so a final blank line still closes paragraphs
		// and lists.
		String[] lines = markdown.split("\n", -1);

		String listTag = null; // open list kind: "ul" or "ol"
		StringBuilder paragraph = new StringBuilder(); // accumulating paragraph
		boolean inCode = false;

		for (String line : lines) 
		{
			String trimmed = line.trim();
			// Fence lines and code bodies pass through this loop unchanged. Only fences() turns
			// them into HTML, so markdown is never applied inside code.
			if (trimmed.startsWith("```")) {
				// hand the fence off to the dedicated stage below
				flushParagraph(out, paragraph);
				listTag = closeList(out, listTag);
				// The fence line is kept raw here; fences() escapes its info string.
				out.append(line).append('\n');
				inCode = !inCode;
			} else if (inCode) {
				// code body is kept raw; fences() escapes it
				out.append(line).append('\n');
			} else if (trimmed.isEmpty()) {
				flushParagraph(out, paragraph);
				listTag = closeList(out, listTag);
			} else {
				// A heading needs one to six '#' characters followed by a space. So "#tag" and
				// "#######" fall through to paragraph text.
				int hashes = headingLevel(trimmed);
				if (hashes > 0) {
					flushParagraph(out, paragraph);
					listTag = closeList(out, listTag);
					out.append("<h").append(hashes).append('>')
						.append(inline(trimmed.substring(hashes).trim()))
						.append("</h").append(hashes).append(">\n");
				} else if (trimmed.equals("---") || trimmed.equals("***") || trimmed.equals("___")) {
					flushParagraph(out, paragraph);
					listTag = closeList(out, listTag);
					out.append("<hr/>\n");
				} else if (trimmed.startsWith("- ") || trimmed.startsWith("* ") || trimmed.startsWith("+ ")) {
					flushParagraph(out, paragraph);
					if (!"ul".equals(listTag)) {
						listTag = openList(out, listTag, "ul");
					}
					// substring(2) drops the marker and its space. For example "- item" gives
					// "item".
					out.append("<li>").append(inline(trimmed.substring(2).trim())).append("</li>\n");
				} else if (isNumbered(trimmed)) {
					flushParagraph(out, paragraph);
					if (!"ol".equals(listTag)) {
						listTag = openList(out, listTag, "ol");
					}
					out.append("<li>")
						.append(inline(trimmed.substring(trimmed.indexOf('.') + 1).trim()))
						.append("</li>\n");
				} else if (trimmed.startsWith("> ")) {
					flushParagraph(out, paragraph);
					listTag = closeList(out, listTag);
					String inner = trimmed.substring(2).trim();
					// A quoted bullet becomes a one-item list inside its own blockquote. Each "> "
					// line gives a separate blockquote element.
					if (inner.startsWith("- ") || inner.startsWith("* ") || inner.startsWith("+ ")) {
						out.append("<blockquote><ul><li>").append(inline(inner.substring(2).trim()))
							.append("</li></ul></blockquote>\n");
					} else {
						out.append("<blockquote>").append(inline(inner)).append("</blockquote>\n");
					}
				} else {
					// Consecutive plain lines join into one paragraph, separated by a space.
					if (paragraph.length() > 0) {
						paragraph.append(' ');
					}
					paragraph.append(inline(trimmed));
				}
			}
		}
		flushParagraph(out, paragraph);
		// Closes any list still open at the end of input. The returned null marker is no longer
		// needed.
		closeList(out, listTag);

		return fences(out.toString());
	}

	/** Return 1-6 for an ATX heading line, else 0. */
	protected int headingLevel(String inTrimmed)
	{
		int hashes = 0;
		while (hashes < inTrimmed.length() && inTrimmed.charAt(hashes) == '#') {
			hashes++;
		}
		// The length check stops charAt from going past the end of the string on input made only
		// of '#' characters.
		if (hashes >= 1 && hashes <= 6 && hashes < inTrimmed.length() && inTrimmed.charAt(hashes) == ' ') {
			return hashes;
		}
		return 0;
	}

	/** True for a "1. item" style ordered-list line. */
	protected boolean isNumbered(String inTrimmed)
	{
		int index = 0;
		while (index < inTrimmed.length() && Character.isDigit(inTrimmed.charAt(index))) {
			index++;
		}
		// Needs at least one digit, then '.', then a space, so "1." alone or "1.x" is not treated
		// as a list item.
		return index > 0 && index + 1 < inTrimmed.length()
			&& inTrimmed.charAt(index) == '.' && inTrimmed.charAt(index + 1) == ' ';
	}

	/** Open a new list, closing any list of a different kind first. */
	protected String openList(StringBuilder inOut, String inCurrent, String inTag)
	{
		closeList(inOut, inCurrent);
		inOut.append('<').append(inTag).append(">\n");
		return inTag;
	}

	/** Close the current list if one is open, returning the null "no list" marker. */
	protected String closeList(StringBuilder inOut, String inCurrent)
	{
		if (inCurrent != null) {
			inOut.append("</").append(inCurrent).append(">\n");
		}
		return null;
	}

	/** Emit any accumulated paragraph and reset the buffer. */
	protected void flushParagraph(StringBuilder inOut, StringBuilder inParagraph)
	{
		if (inParagraph.length() > 0) {
			inOut.append("<p>").append(inParagraph).append("</p>\n");
			inParagraph.setLength(0);
		}
	}

	/**
	 * Apply inline markdown after escaping. Bold-italic runs first so its
	 * **...** are not consumed by the bold pass.
	 */
	protected String inline(String inText)
	{
		String text = escape(inText);
		// Code spans are set aside as "<n>" markers first, so asterisks inside them are not
		// read as emphasis. Escaped text holds no '<', so a marker cannot clash with content.
		List<String> spans = new ArrayList<>();
		Matcher code = getCode().matcher(text);
		StringBuffer held = new StringBuffer();
		while (code.find()) {
			spans.add("<code>" + code.group(1) + "</code>");
			code.appendReplacement(held, "<" + (spans.size() - 1) + ">");
		}
		code.appendTail(held);
		text = held.toString();
		// Bold runs before italic, so "**" pairs are gone before the single-asterisk italic
		// pattern runs.
		text = replace(text, getBoldItalic(), "<strong><em>$1</em></strong>");
		text = replace(text, getBold(), "<strong>$1</strong>");
		text = replace(text, getItalic(), "<em>$1</em>");
		for (int i = 0; i < spans.size(); i++) {
			text = text.replace("<" + i + ">", spans.get(i));
		}
		return text;
	}

	/** Convert ``` fenced blocks to <pre><code>, tracking open state. */
	protected String fences(String inText)
	{
		StringBuilder out = new StringBuilder();
		boolean inFence = false;
		for (String line : inText.split("\n", -1)) {
			String trimmed = line.trim();
			if (trimmed.startsWith("```")) {
				String info = trimmed.substring(3).trim();
				if (!inFence) {
					inFence = true;
					out.append(info.isEmpty() ? "<pre><code>" : "<pre><code class=\"language-" + escape(info) + "\">");
				} else {
					inFence = false;
					out.append("</code></pre>\n");
				}
			} else {
				// Code lines are escaped here because the first pass kept them raw. Lines outside
				// a fence are already HTML and pass through as they are.
				out.append(inFence ? escape(line) : line).append('\n');
			}
		}
		// An unclosed fence is closed at the end so the fragment stays balanced.
		if (inFence) {
			out.append("</code></pre>\n");
		}
		return out.toString();
	}

	/** Regex replace supporting a $1 capture reference in the replacement. */
	protected String replace(String inText, Pattern inPattern, String inReplacement)
	{
		// The replacement is read by appendReplacement, so "$1" refers to the capture group and a
		// literal '$' or '\' would be treated as a group reference or escape.
		Matcher matcher = inPattern.matcher(inText);
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(out, inReplacement);
		}
		matcher.appendTail(out);
		return out.toString();
	}
}
