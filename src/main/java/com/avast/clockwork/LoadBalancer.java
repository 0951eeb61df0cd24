package com.avast.clockwork;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spreads key-value pairs over a fixed number of worker threads, each owning a bounded queue and
 * its own Execution, and picks the queue with the partition function. With zero threads, every
 * call runs on the caller's thread against one shared execution. The balancer is cloned once per
 * producer, and clones share the queues, counters, latch and started flag because clone is
 * shallow. The first send, flush or close starts the workers. Each close is counted, and the close
 * that reaches the clone count puts a stop into every queue. The workers then meet at a barrier
 * whose action closes the builder and opens the latch that all closers wait on.
 */
public class LoadBalancer<K, V> implements Partitioner<K, V> {
    private final PartitionFunction<K, V, Integer> partitionFunction;
    private final Execution.Builder<K, V, ?, ?> execBuilder;

    private static abstract class Command {
        /**
         * Returns true only when the dispatcher loop must end after this command.
         */
        abstract boolean execute(Execution execution) throws Exception;
    }

    private static class EmitRequest<K, V> extends Command {
        private final KeyValue<K, V> keyValue;
        private final Context context;

        private EmitRequest(KeyValue<K, V> keyValue, Context context) {
            this.keyValue = keyValue;
            this.context = context;
        }

        @Override
        boolean execute(Execution execution) throws Exception {
            execution.emit(keyValue.getKey(), keyValue.getValue(), context);
            return false;
        }
    }

    private static class FlushRequest extends Command {
        private FlushRequest() {
        }

        /**
         * A shared instance with no state, so the same object may sit in many queues at once.
         */
        public static final FlushRequest INSTANCE = new FlushRequest();

        @Override
        boolean execute(Execution execution) throws Exception {
            execution.flush();
            return false;
        }
    }

    private static class StopRequest extends Command {
        private StopRequest() {
        }

        /**
         * Dispatchers recognise this instance by identity, so they still stop when its close
         * throws.
         */
        public static final StopRequest INSTANCE = new StopRequest();

        @Override
        boolean execute(Execution execution) throws Exception {
            execution.close();
            return true;
        }
    }

    /**
     * One bounded queue per worker, and maxQueueCapacity must be positive. put blocks a sender
     * while the chosen queue is full, which holds producers back.
     */
    private final List<BlockingQueue<Command>> queues = new ArrayList<BlockingQueue<Command>>();
    /**
     * Counts clone calls only, not the original object. Stop is enqueued when the number of closes
     * equals this count: with three clones each closing once, the third close triggers it.
     */
    private final AtomicInteger instanceCounter = new AtomicInteger();
    private final AtomicInteger closeCounter = new AtomicInteger();
    private final AtomicBoolean started = new AtomicBoolean();
    private final String jobName;
    // Shared by all clones, like the queues, so every clone uses the job that the first start set up.
    private final AtomicReference<JobCloser> jobCloser = new AtomicReference<JobCloser>();
    /**
     * Opened by JobCloser. Every close waits here in threaded mode until all workers are done.
     */
    private final CountDownLatch endLatch = new CountDownLatch(1);
    private final AtomicReference<Execution<K, V, ?, ?>> syncExecution = new AtomicReference<Execution<K, V, ?, ?>>(); // used only if queues.isEmpty()
    private final Logger LOGGER;

    public LoadBalancer(String jobName, int nThreads, int maxQueueCapacity, Execution.Builder<K, V, ?, ?> execBuilder, PartitionFunction<K, V, Integer> partitionFunction) {
        this.jobName = jobName;
        this.partitionFunction = partitionFunction;
        this.execBuilder = execBuilder;
        for (int i = 0; i < nThreads; i++)
            queues.add(new LinkedBlockingQueue<Command>(maxQueueCapacity));
        LOGGER = LoggerFactory.getLogger(LoadBalancer.class.getName() + "_" + jobName);
    }

    @Override
    public String toString() {
        return "MR Load Balancer " + System.identityHashCode(this) + ":" + jobName;
    }

    /**
     * Clones the builder so this job's executions and their final close use one copy. One
     * Execution is built per worker, on the calling thread, before that worker starts.
     */
    public void start() throws Exception {
        LOGGER.info("Starting {} in thread {}, number of queues {}", this, Thread.currentThread(), queues.size());
        Execution.Builder<K, V, ?, ?> execBuilderForJob = execBuilder.clone();
        jobCloser.set(new JobCloser(execBuilderForJob));
        if (!queues.isEmpty()) {
            // Trips only when every worker has arrived. Its action, JobCloser, runs once, in the
            // last worker to arrive.
            final CyclicBarrier execBarrier = new CyclicBarrier(queues.size(), jobCloser.get());
            for (int i = 0; i < queues.size(); i++) {
                final int n = i;
                final BlockingQueue<Command> queue = queues.get(i);

                final Execution<K, V, ?, ?> exec = execBuilderForJob.build();

                Thread dispatcher = new Thread("LoadBalancer Request Dispatcher (" + jobName + "-" + LoadBalancer.this + ")") {
                    @Override
                    protected void finalize() throws Throwable {
                        LOGGER.debug("Thread {} in {} finalized in thread {}", n, this);
                        super.finalize();
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        LOGGER.info("Executing thread {} ({}) started", n, Thread.currentThread());

                        try {

                            while (true) {
                                // A failing command is logged and the loop goes on, so one bad
                                // pair does not stop the thread; only StopRequest ends it, even
                                // when closing the execution fails.
                                Command command = null;
                                try {

                                    command = queue.take();
                                    if (command.execute(exec))
                                        break;

                                } catch (Throwable e) {
                                    LOGGER.error("Cannot feed the execution", e);
                                    if (command == StopRequest.INSTANCE)
                                        break;
                                }
                            }

                        } catch (Throwable t) {
                            try {
                                exec.close();
                            } catch (Exception e) {
                                LOGGER.error("Cannot close the execution", e);
                            }
                        } finally {
                            try {
                                // Each worker reaches the barrier even after a failure, so the job
                                // closer still runs. A single worker that never arrives would
                                // leave every closer waiting.
                                execBarrier.await();
                            } catch (Exception e) {
                                LOGGER.error("Cannot wait for barrier", e);
                            }
                            LOGGER.info("Executing thread {} ({}) finished", n, Thread.currentThread());
                        }
                    }
                };

                dispatcher.start();
            }
        } else {
            // With no workers, one execution is built and every later call runs it directly on the
            // caller's thread.
            syncExecution.set(execBuilderForJob.build());
            LOGGER.info("syncExecution {}", syncExecution);
        }
    }

    @Override
    public void send(K key, V value, Context context) throws Exception {
        Preconditions.checkArgument(key != null);
        // Starts the workers on the first call from any clone.
        checkStarted();
        EmitRequest<K, V> emitRequest = new EmitRequest<K, V>(new KeyValue<K, V>(key, value), context);
        if (queues.isEmpty())
            emitRequest.execute(syncExecution.get());
        else {
            // The result must lie in 0 to queues.size()-1, since any other value makes queues.get
            // throw. With 4 queues, a result of 2 goes to the third queue.
            int selected = partitionFunction.getPartition(key, value, queues.size());
            BlockingQueue<Command> queue = queues.get(selected);
            queue.put(emitRequest);
        }
    }

    private boolean isStarted() throws Exception {
        return started.getAndSet(true);
    }

    /**
     * synchronized locks only this object, and each clone is a separate object. The atomic
     * getAndSet is what lets a single caller across all clones run start.
     */
    private synchronized void checkStarted() throws Exception {
        boolean prevValue = started.getAndSet(true);
        if (!prevValue)
            start();
    }

    @Override
    public void close() throws Exception {
        checkStarted();
        // Only the close whose count equals the number of clones enqueues the stops. Every earlier
        // closer still waits on the latch until the workers finish.
        int closed = closeCounter.incrementAndGet();
        if (queues.isEmpty()) {
            // In synchronous mode the close that brings the count to instanceCounter stops the
            // shared execution and runs JobCloser directly; the other clones may still send.
            if (closed == instanceCounter.intValue()) {
                StopRequest.INSTANCE.execute(syncExecution.get());
                jobCloser.get().run();
            }
        } else {
            if (closed == instanceCounter.intValue()) {
                for (BlockingQueue<Command> queue : queues)
                    queue.put(StopRequest.INSTANCE);
            }
            LOGGER.info("Waiting for all job executions ...");
            endLatch.await();
        }
        LOGGER.info("{} finished in thread {}", this, Thread.currentThread());
    }

    @Override
    public void flush(K key) throws Exception {
        checkStarted();
        if (queues.isEmpty())
            FlushRequest.INSTANCE.execute(syncExecution.get());
        else {
            // The value is passed as null, so the partition function must choose by key alone for
            // this flush to reach the queue that key's pairs went to.
            int selected = partitionFunction.getPartition(key, null, queues.size());
            BlockingQueue<Command> queue = queues.get(selected);
            queue.put(FlushRequest.INSTANCE);
        }
        LOGGER.info("{} flushing in thread {}", this, Thread.currentThread());
    }

    @Override
    public void flush() throws Exception {
        checkStarted();
        if (queues.isEmpty())
            FlushRequest.INSTANCE.execute(syncExecution.get());
        else {
            // Each worker flushes its own execution after the commands already queued ahead of the
            // flush.
            for (BlockingQueue<Command> queue : queues)
                queue.put(FlushRequest.INSTANCE);
        }
        LOGGER.info("{} flushing in thread {}", this, Thread.currentThread());
    }

    @SuppressWarnings("unchecked")
    @Override
    public LoadBalancer<K, V> clone() {
        // Counted before copying. The copy shares every field with this object.
        instanceCounter.incrementAndGet();
        try {
            return (LoadBalancer<K, V>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs once, either as the barrier action or directly from the last close in synchronous mode.
     * The latch opens even when closing the builder throws.
     */
    private class JobCloser implements Runnable {
        private final Execution.Builder execBuilderForJob;

        public JobCloser(Execution.Builder execBuilderForJob) {
            this.execBuilderForJob = execBuilderForJob;
        }

        @Override
        public void run() {
            try {
                execBuilderForJob.close();
            } catch (Exception e) {
                // Wrapped because run cannot throw checked exceptions. In threaded mode the
                // exception surfaces from await in the last worker and is logged there.
                throw new RuntimeException(e);
            } finally {
                endLatch.countDown();
            }
        }
    }
}
