/*
 * Contract for one import step that loads uploaded data into a TestBench.
 */
package org.elneno.testing.importers;

import org.elneno.testbench.TestBench;

public interface Importer {

	void convert(TestBench inTestBench) throws Exception;

}
