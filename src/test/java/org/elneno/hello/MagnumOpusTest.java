/*
 * Runs MagnumOpus.main with System.out captured and checks the 27-asterisk banner around the
 * spaced title, a day count since 1 January 2003, and a line of the poem.
 */
package org.elneno.hello;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.elneno.SystemOut;
import org.junit.jupiter.api.Test;

class MagnumOpusTest
{
	@Test
	void greetsWithBannerDayCountAndPoem()
	{
		String out = SystemOut.capture(() -> MagnumOpus.main(new String[0]));
		String bar = "*".repeat(27);
		assertTrue(out.startsWith(bar + "\n* T H O U G H T F R A M E *\n" + bar + "\n"), out);
		// Recomputed from today's date, so the expected count changes daily, and a run across
		// midnight could be one day off.
		long days = ChronoUnit.DAYS.between(LocalDate.of(2003, 1, 1), LocalDate.now());
		assertTrue(out.contains("from 2003 - " + days + " days ago"), out);
		assertTrue(out.contains("one step. then sleeping again."), out);
	}
}
