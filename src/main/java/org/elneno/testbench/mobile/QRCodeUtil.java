/*
 * Declares a public class in this package with no fields or methods.
 */
package org.elneno.testbench.mobile;

public class QRCodeUtil {

}
