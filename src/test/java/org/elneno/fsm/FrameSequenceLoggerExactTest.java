/*
 * Captures what FrameSequenceLoggerExact.main prints and checks the header totals, the three-step
 * plan for region 21–28, and the final build line.
 */
package org.elneno.fsm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.elneno.SystemOut;
import org.junit.jupiter.api.Test;

class FrameSequenceLoggerExactTest
{
	@Test
	void printsThePlanForEachBlock()
	{
		String out = SystemOut.capture(() -> FrameSequenceLoggerExact.main(new String[0]));
		assertTrue(out.startsWith("=== Framesession Build Plan (EXACT pattern) ===\nTotal pages: 28 | Largest block: 10"), out);
		assertTrue(out.contains("Region 21–28 (half=25)\n 1) build  21  SNAP\n 2) append 22..25  SNAP\n 3) append 26..28  SNAP"), out);
		assertTrue(out.endsWith(" build  27  SNAP\n"), out);
	}
}
