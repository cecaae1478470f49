/*
 * Checks the helpers of TuiCommands that cut a session name down to a path segment and split a
 * command line into its parts, its name and its key=value arguments.
 */
package org.elneno.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TuiCommandsTest
{
	@Test
	void sessionNamesAreSafePathSegments()
	{
		// Blank input falls back to default, and a slash or a space each turns into a hyphen.
		assertEquals("default", TuiCommands.sessionName("  "));
		assertEquals("my-work-1", TuiCommands.sessionName("my/work 1"));
	}

	@Test
	void aCommandSplitsIntoItsNameAndKeyValueArguments()
	{
		List<String> parts = TuiCommands.partition("/note \"two words\" text=hi flag");
		assertEquals(List.of("/note", "two words", "text=hi", "flag"), parts);
		assertEquals("note", TuiCommands.commandName(parts));
		assertEquals(Map.of("text", "hi"), TuiCommands.arguments(parts));
		assertNull(TuiCommands.commandName(TuiCommands.partition("/")));
	}
}
