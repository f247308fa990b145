/*
 * Checks that an MVEL expression can index the statistics' period sums by the text the Period was
 * built from.
 */
package com.gallaza.charge.entity;

import com.gallaza.charge.entity.type.Period;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;
import org.mvel2.MVEL;

public class StatisticsTest {

	@Test
	public void test_sum() throws ParseException {
		Statistics statis = new Statistics();

		Map<Period, Long> sum = new HashMap<Period, Long>();

		sum.put(new Period("2000.1.1 00:00:00-2000.12.30 23:59:59"), 500L);

		statis.setSum(sum);

		// The period holds 500, so 500 > 100 is true.
		boolean result = (Boolean) MVEL.eval("sum['2000.1.1 00:00:00-2000.12.30 23:59:59'] > 100", statis, Boolean.class);
		Assert.assertThat(result, CoreMatchers.is(true));

		// The comparison is strict, so 500 > 500 is false.
		result = (Boolean) MVEL.eval("sum['2000.1.1 00:00:00-2000.12.30 23:59:59'] > 500", statis, Boolean.class);
		Assert.assertThat(result, CoreMatchers.is(false));
	}
}
