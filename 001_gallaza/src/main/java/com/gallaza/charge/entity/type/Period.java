/*
 * Parses a time range from its text into start and end dates and keeps the text. The text alone
 * defines equality, hashing and toString.
 */
package com.gallaza.charge.entity.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间段，表述为 "yyyy.M.d HH:mm:ss-yyyy.M.d HH:mm:ss"
 */
public class Period {

	private static final String FORMAT = "yyyy.M.d HH:mm:ss";

	private static final String SEPARATOR = "-";

	private final String content;

	private final Date start;

	private final Date end;

	public Period(String content) throws ParseException {
		// Splitting on the dash must give exactly two parts, else ParseException at offset 0. Each
		// half is trimmed, so spaces around the dash are accepted.
		String[] dates = content.split(SEPARATOR);
		if (dates.length != 2) {
			throw new ParseException(content, 0);
		}
		SimpleDateFormat format = new SimpleDateFormat(FORMAT);
		this.start = format.parse(dates[0].trim());
		this.end = format.parse(dates[1].trim());
		this.content = content;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public String getContent() {
		return content;
	}

	@Override
	public int hashCode() {
		return content.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Two texts that differ only in spacing name the same dates yet compare unequal.
		return obj instanceof Period && content.equals(((Period) obj).content);
	}

	@Override
	public String toString() {
		return content;
	}
}
