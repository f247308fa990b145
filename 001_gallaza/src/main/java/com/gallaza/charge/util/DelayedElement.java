/*
 * Wraps a value with a due date for use in a delay-ordered queue. The delay shrinks with the clock
 * and turns negative once the due time passes. Ordering follows the remaining delay, while
 * equality and hashing look only at the wrapped value.
 */
package com.gallaza.charge.util;

import java.util.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 延时队列中的元素，到期时间为 due；相等只看内容
 */
public class DelayedElement<T> implements Delayed {

	private T content;

	private Date due;

	public static <T> DelayedElement<T> valueOf(T content, Date due) {
		DelayedElement<T> result = new DelayedElement<T>();
		result.content = content;
		result.due = due;
		return result;
	}

	public T getContent() {
		return content;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(due.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public int compareTo(Delayed o) {
		// The earlier due date sorts first; the long difference is reduced to -1, 0 or 1 instead
		// of being cast to int.
		long diff = getDelay(TimeUnit.MILLISECONDS) - o.getDelay(TimeUnit.MILLISECONDS);
		return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
	}

	@Override
	public int hashCode() {
		// A null content hashes as 0 and equals only another element holding null.
		return content == null ? 0 : content.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DelayedElement)) {
			return false;
		}
		Object other = ((DelayedElement<?>) obj).content;
		return content == null ? other == null : content.equals(other);
	}
}
