/*
 * Runs every configured task in its own new thread and blocks the caller until all of them have
 * ended. Completions are counted with a latch sized to the task list.
 */
package com.avast.clockwork.util;

import com.avast.syringe.config.ConfigProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentExecutor implements Runnable {

	private static Logger LOGGER = LoggerFactory.getLogger(ConcurrentExecutor.class);

	@ConfigProperty
	private List<Runnable> tasks = Lists.newLinkedList();

	@ConfigProperty(optional = true)
	private String threadName = "ConcurrentExecutor-";

	public List<Runnable> getTasks() {
		return tasks;
	}

	@Override
	public void run() {
		LOGGER.info("Starting {} tasks finished in threads {}", tasks.size(), threadName);
		// An empty task list gives a zero count, so the await below returns at once.
		final CountDownLatch latch = new CountDownLatch(tasks.size());

		int cnt = 0;
		for (final Runnable task : tasks) {
			// Threads are named threadName plus a running index, e.g. ConcurrentExecutor-0, then
			// ConcurrentExecutor-1.
			final String tname = threadName + cnt++;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					LOGGER.info("Running task in thread {}", tname);
					try {
						task.run();
					} finally {
						// Counted down in finally so that a task which throws still releases the
						// waiting caller.
						latch.countDown();
						LOGGER.info("Finished task in thread {}", tname);
					}
				}
			}, tname);
			t.start();
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			// On interrupt the caller stops waiting, but the started threads keep running.
			throw new RuntimeException(e);
		} finally {
			LOGGER.info("All {} tasks finished in threads {}", tasks.size(), threadName);
		}
	}
}
