package org.elneno.fsm;

import org.elneno.ai.FrameStateMachine;

/**
 * Analyzes a frame and its processing state, returning a report.
 */
public interface FrameAnalyzer
{
	/**
	 * Analyze the given frame state machine and return a report.
	 *
	 * @param inStateMachine The FSM for the frame being analyzed
	 * @return A string report describing the frame's processing state
	 */
	String analyze(FrameStateMachine inStateMachine);
}
