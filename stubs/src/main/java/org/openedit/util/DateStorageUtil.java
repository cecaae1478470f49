/* Stand-in for the host framework: the date formats in which records store and show dates. */
package org.openedit.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateStorageUtil
{
	/** Dates are stored as ISO-8601 text with the zone offset. */
	public static final String STORAGE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	protected static final String[] READ_FORMATS = { STORAGE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy" };
	protected static final DateStorageUtil INSTANCE = new DateStorageUtil();

	public static DateStorageUtil getStorageUtil()
	{
		return INSTANCE;
	}

	public String formatForStorage(Date inDate)
	{
		return inDate == null ? null : new SimpleDateFormat(STORAGE_FORMAT).format(inDate);
	}

	/** The date in any of the stored forms, or a count of milliseconds; null when it is none of them. */
	public Date parseFromStorage(String inText)
	{
		if (inText == null || inText.trim().isEmpty())
		{
			return null;
		}
		String text = inText.trim();
		for (String format : READ_FORMATS)
		{
			try
			{
				SimpleDateFormat parser = new SimpleDateFormat(format);
				parser.setLenient(false);
				return parser.parse(text);
			}
			catch (ParseException ex)
			{
				// try the next form
			}
		}
		if (text.matches("\\d{10,}"))
		{
			return new Date(Long.parseLong(text));
		}
		return null;
	}

	public DateFormat getDateFormat(String inPattern)
	{
		return new SimpleDateFormat(inPattern);
	}

	/** The format of dates in JSON messages. */
	public DateFormat getJsonFormat()
	{
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	}

	public String formatDateObj(Date inDate, String inPattern)
	{
		return inDate == null ? null : new SimpleDateFormat(inPattern).format(inDate);
	}
}
