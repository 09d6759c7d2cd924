/*
 * Checks the text that Util builds from repdays, including the fixed names for weekdays, weekends
 * and every day.
 */
package ru.fentenor.truealarmfree.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.fentenor.truealarmfree.TestSupport;

/** The repeat days text: each digit in repdays switches a day off, 0 for Monday. */
public class UtilTest extends TestSupport {

	@Test
	public void repeatDaysText() {
		Util util = new Util(app);
		assertEquals("Weekdays", util.createRepDaysString("65"));
		assertEquals("Weekends", util.createRepDaysString("01234"));
		assertEquals("Every day", util.createRepDaysString(""));
		// "531" switches off Tue, Thu and Sat, and the days left on are listed in week order.
		assertEquals("Mon Wed Fri Sun", util.createRepDaysString("531"));
		// The trailing space is part of the text that is expected.
		assertEquals("Tue Thu ", util.createRepDaysString("02456"));
	}
}
