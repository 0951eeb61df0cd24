/*
 * Presents a list from a starting index onward. skip returns a new view whose offset adds to the
 * current one, so skip(2).skip(3) starts at index 5.
 */
package com.avast.clockwork.util;

import java.util.Iterator;
import java.util.List;

public class ListSkippable<T> implements Skippable<T> {

	private final List<T> backingList;
	private final int numberToSkip;

	public ListSkippable(List<T> backingList) {
		this.backingList = backingList;
		this.numberToSkip = 0;
	}

	private ListSkippable(ListSkippable<T> source, int numberToSkip) {
		this.backingList = source.backingList;
		this.numberToSkip = source.numberToSkip + numberToSkip;
	}

	@Override
	public Skippable<T> skip(int numberToSkip) {
		return new ListSkippable<T>(this, numberToSkip);
	}

	@Override
	public Iterator<T> iterator() {
		// The offset is checked only here: subList throws IndexOutOfBoundsException if it exceeds
		// the list's current size.
		return backingList.subList(numberToSkip, backingList.size()).iterator();
	}
}
