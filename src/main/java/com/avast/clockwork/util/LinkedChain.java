/*
 * Singly linked list that joins chains in constant time by relinking their nodes instead of
 * copying them. skip produces views that share those nodes. A view starts at a later link and
 * keeps a reference to the root chain. add and append on a view are forwarded to that root through
 * getTarget, so growth always happens at the root's last link. Iteration follows next links from
 * the chain's own head, read when the iterator is created.
 */
package com.avast.clockwork.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class LinkedChain<T> implements Iterable<T>, Skippable<T> {

	public static class Link<T> {
		private final T element;

		/**
		 * Set only by the owning chain, when it links a new element or an appended chain after
		 * this one.
		 */
		private Link<T> next;

		private Link(T element) {
			this.element = element;
		}

		public T getElement() {
			return element;
		}

		public Link<T> getNext() {
			return next;
		}

	}

	// optional image - only for skipping
	private final LinkedChain<T> parent;
	private Link<T> head;
	/**
	 * Kept only on root chains. Views leave it null, and getLast returns that null for them. Views
	 * never use it, because changes go to the root.
	 */
	private Link<T> last;

	public LinkedChain() {
		this.parent = null;
	}

	private LinkedChain(Link<T> head, LinkedChain<T> parent) {
		this.head = head;
		this.parent = parent;
	}

	public LinkedChain(Iterable<T> image) {
		this(image.iterator());
	}

	/**
	 * Copies the iterator's elements into new links in order; an empty iterator leaves head and
	 * last null.
	 */
	public LinkedChain(Iterator<T> image) {
		// everything new
		Link<T> firstLink = null;
		Link<T> lastLink = null;
		for (; image.hasNext();) {
			T t = image.next();
			Link<T> link = new Link<T>(t);
			if (firstLink == null) {
				lastLink = link;
				firstLink = link;
			} else {
				lastLink.next = link;
				lastLink = link;
			}
		}
		head = firstLink;
		last = lastLink;
		this.parent = null;
	}

	private LinkedChain<T> getTarget() {
		return parent == null ? this : parent;
	}

	public Link<T> getHead() {
		return head;
	}

	public Link<T> getLast() {
		return last;
	}

	public LinkedChain<T> append(LinkedChain<T> tail) {
		getTarget().append_(tail);
		return this;
	}

	/**
	 * Links tail's own nodes rather than copies, so both chains share them from here on. An empty
	 * tail changes nothing.
	 */
	private void append_(LinkedChain<T> tail) {
		if (tail.head == null) {
			return;
		}
		if (head == null) {
			head = tail.head;
			last = tail.last;
		} else {
			last.next = tail.head;
			last = tail.last;
		}
	}

	public LinkedChain<T> add(T elem) {
		getTarget().add_(elem);
		return this;
	}

	private void add_(T elem) {
		Link<T> newLink = new Link<T>(elem);
		if (head == null) {
			head = newLink;
			last = newLink;
		} else {
			last.next = newLink;
			last = newLink;
		}
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			Link<T> current = head;

			@Override
			public boolean hasNext() {
				return current != null;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}

				T elem = current.element;
				current = current.next;
				return elem;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/* (non-Javadoc)
	 * @see com.avast.clockwork.util.Skippable#skip(int)
	 */
	@Override
	public LinkedChain<T> skip(int numberToSkip) {
		int counter = 0;
		Link<T> link = head;
		// For chain a, b, c: skip(2) stops at c, and skip(3) ends at null and gives an empty view.
		// skip(4) leaves counter at 3 and throws. A negative count skips nothing.
		for (; link != null && counter < numberToSkip; link = link.next, counter++) {
			
		}
		if(counter<numberToSkip) {
			throw new IllegalArgumentException("Cannot skip "+numberToSkip+" times");
		}
		// The view's head is fixed now, so links added later are reached only through the shared
		// chain. A view of a view shares the root chain too.
		return new LinkedChain<T>(link, getTarget());
	}
}
