package com.avast.clockwork.muck;

public interface Indexer<T> {
	
	public interface Job<T> {
		/**
		 * Adds a value with its timestamp into the index
		 */
		void add(T value, long timestamp);
		/**
		 * Finishes up this index job
		 */
		void end() throws Exception;
	}
	
	/**
	 * A new job is created on each call.
	 */
	Job<T> newJob(String muckId);
	
}
