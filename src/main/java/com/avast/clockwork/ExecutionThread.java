package com.avast.clockwork;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feeds an Execution from a blocking queue on one thread until a stop marker arrives or emitting
 * throws. It flushes the execution whenever the queue stays empty for pollTimeout milliseconds.
 * However the loop ends, the execution is closed and then the optional latch is counted down, so a
 * caller waiting on the latch sees every thread finish, even after errors.
 */
public class ExecutionThread<IK, IV, OK, OV> implements Runnable {

    private static Logger LOGGER = LoggerFactory.getLogger(ExecutionThread.class);

    private final Execution<IK, IV, OK, OV> execution;
    private final BlockingQueue<KeyValue<IK, IV>> queue;
    private final CountDownLatch countDownLatch;
    private final String name;
    private final long pollTimeout;

    /**
     * With no latch, nothing is counted down when the run ends.
     */
    public ExecutionThread(Execution<IK, IV, OK, OV> execution, BlockingQueue<KeyValue<IK, IV>> queue, long pollTimeout, String name) {
        this(execution, queue, null, pollTimeout, name);
    }

    public ExecutionThread(Execution<IK, IV, OK, OV> execution,
                           BlockingQueue<KeyValue<IK, IV>> queue,
                           CountDownLatch countDownLatch, long pollTimeout, String name) {
        this.execution = execution;
        this.queue = queue;
        this.countDownLatch = countDownLatch;
        this.pollTimeout = pollTimeout;
        this.name = name;
    }

    @Override
    public void run() {

        try {

            //noinspection InfiniteLoopStatement
            while (true) {

                // poll gives null when nothing arrives within pollTimeout milliseconds, and the
                // execution is then flushed; a pair whose key and value are both null is the stop
                // marker and is not emitted.
                KeyValue<IK, IV> keyValue = queue.poll(pollTimeout, TimeUnit.MILLISECONDS);
                if (keyValue == null) {
                    execution.flush();
                    continue;
                }
                else if (keyValue.getKey() == null && keyValue.getValue() == null)
                    break;

                execution.emit(keyValue.getKey(), keyValue.getValue());
            }

        } catch (Exception e) {
            // Any exception ends the loop, including an interruption while polling. It is logged
            // here and not rethrown, so the thread ends quietly.
            LOGGER.error("MR execution error:", e);
        } finally {

            try {
                execution.close();
            } catch (Exception e) {
                LOGGER.error("MR execution error:", e);
            } finally {

                // Counted down even when close fails, so threads waiting on the latch are not left
                // blocked.
                if (countDownLatch != null)
                    countDownLatch.countDown();
            }
        }
    }
}
