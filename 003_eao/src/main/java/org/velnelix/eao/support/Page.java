/*
 * Holds one page of query results with its start offset, page size and total row count, and
 * derives 1-based page numbers from those three values. Besides handing out fresh iterators, the
 * object is itself an Iterator whose next, hasNext and remove share one iterator over the result
 * list.
 */
package org.velnelix.eao.support;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Page<T> implements Iterable<T>, Iterator<T>, Serializable {
	private static final long serialVersionUID = 6141397074402785607L;

	private int start;
	private int size;
	private List<T> result; // 对应的分页查询数据
	private int count;
	private Iterator<T> iterator;
	private Class<?> type = Object.class; // 元素类型, arrayResult 据此建数组

	public Page() {
		this.result = new ArrayList<T>();
	}

	public Page(int start, int totalSize, int pageSize, List<T> result) {
		this.size = pageSize;
		this.start = start;
		this.count = totalSize;
		this.result = result;
	}

	public Page(int start, long totalSize, int pageSize, List<T> result) {
		this.size = pageSize;
		this.start = start;
		// intValue keeps only the low 32 bits, so a total beyond the int range does not survive.
		this.count = Long.valueOf(totalSize).intValue();
		this.result = result;
	}

	public Page(Class<?> type, int start, long totalSize, int pageSize, List<T> result) {
		this(start, totalSize, pageSize, result);
		this.type = type;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Rounds up: a count of 25 with size 10 gives 2 full pages plus 1 for the remainder, so 3.
	 */
	public int getPageCount() {
		if (count % size == 0) {
			return count / size;
		} else {
			return count / size + 1;
		}
	}

	public int getLastPage() {
		return getPageCount();
	}

	public int getSize() {
		return size;
	}

	public int getStart() {
		return start;
	}

	public List<T> getResult() {
		return result;
	}

	/**
	 * The array is created with the stored element type as its runtime component type, not T's
	 * erasure.
	 */
	public T[] arrayResult() {
		return result.toArray((T[]) Array.newInstance(type, result.size()));
	}

	public int getResultSize() {
		return result.size();
	}

	/**
	 * The page holding the start offset: start 20 with size 10 gives page 3.
	 */
	public int getNumber() {
		return start / size + 1;
	}

	public boolean isHasNextPage() {
		if (getNumber() < getPageCount()) {
			return true;
		}
		return false;
	}

	public int getNextPage() {
		return getNumber() + 1;
	}

	public boolean isHasPreviousPage() {
		if (getNumber() > 1) {
			return true;
		}
		return false;
	}

	public int getPreviousPage() {
		return getNumber() - 1;
	}

	/**
	 * Inverse of getNumber: page 3 with size 10 starts at offset 20.
	 */
	public static int getStartOfPage(int pageNo, int pageSize) {
		return (pageNo - 1) * pageSize;
	}

	public void setSize(int pageSize) {
		this.size = pageSize;
	}

	public void setResult(List<T> result) {
		this.result = result;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setCount(int totalCount) {
		this.count = totalCount;
	}

	@Override
	public Iterator<T> iterator() {
		return result.iterator();
	}

	/**
	 * The shared iterator is created on first use and then kept, so next, hasNext and remove all
	 * advance one common position.
	 */
	private void beforeIterator() {
		if (iterator == null) {
			iterator = iterator();
		}
	}

	@Override
	public T next() {
		beforeIterator();
		return iterator.next();
	}

	@Override
	public void remove() {
		beforeIterator();
		iterator.remove();
	}

	@Override
	public boolean hasNext() {
		beforeIterator();
		return iterator.hasNext();
	}

}
