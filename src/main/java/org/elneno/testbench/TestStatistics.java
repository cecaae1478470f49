/*
 * Declares an empty class with no fields or methods.
 */
package org.elneno.testbench;

public class TestStatistics {}
