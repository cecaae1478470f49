/*
 * Builds a test's storage path from the user name and test id joined by a slash, for example
 * u1/t42. It also keeps a lazily created date format.
 */
package org.elneno.testbench;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TestSourcePathCreator
{
	protected DateFormat fieldDateFormat;


	public DateFormat getDateFormat() {
		if (fieldDateFormat == null) {
			fieldDateFormat = new SimpleDateFormat("yyMMddHHmmssZ");
		}
		return fieldDateFormat;
	}

	public void setDateFormat(DateFormat inDateFormat) {
		this.fieldDateFormat = inDateFormat;
	}

	public String createSourcePath(Test inTest)
	{
		return inTest.getUser().getUserName() + "/" + inTest.getId();
	}
	
	
}
