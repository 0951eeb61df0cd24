/*
 * Tests executions built from a mapper, a limited reducer and a partitioner, and the load balancer
 * that spreads pairs over executions. The partitioners here record what they are sent as key=value
 * strings, with @context added when a context is given. The first two tests trace grouping, the
 * limit, flushing and the separate state of each build. The balancer tests send twenty pairs from
 * two tasks with zero or two threads, and check closing across balancer clones and when a
 * partitioner fails to close.
 */
package com.avast.clockwork;

import com.avast.clockwork.util.DummyPartitioner;
import com.avast.clockwork.util.IntPartFunction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

public class ExecutionTest {

    /** Maps a word to (its first letter, its length). */
    static class FirstLetterMapper extends Mapper<Integer, String, String, Integer> {
        @Override
        protected void map(Integer key, String value, Context context) throws Exception {
            // For example, pear becomes p=4 and avocado becomes a=7.
            emit(value.substring(0, 1), value.length());
        }
    }

    /** Sums at most two values of each key. */
    static class SumReducer extends LimitedReducer<String, Integer, String, Integer> {
        SumReducer() {
            // A limit of 2 means a key's third and later values are left out of the sum.
            super(2);
        }

        @Override
        protected void reduce_(String key, SuspendableIterator<Integer> values, Context context) throws Exception {
            int sum = 0;
            while (values.hasNext()) {
                sum += values.next();
            }
            emit(key, sum);
        }
    }

    /** Records what it is sent, in order, with the context; its clones share the record. */
    static class RecordingPartitioner<K, V> extends DummyPartitioner<K, V> {
        /**
         * The field is final and clones are shallow, so every clone an execution makes adds to
         * this one queue. It is a concurrent queue, so balancer threads can add to it at the same
         * time.
         */
        final ConcurrentLinkedQueue<String> sent = new ConcurrentLinkedQueue<String>();

        @Override
        public void send(K key, V value, Context context) {
            sent.add(key + "=" + value + (context == null ? "" : "@" + context));
        }
    }

    @Test
    public void reducedGroupsReachThePartitionerInKeyOrderWithAtMostLimitValues() throws Exception {
        final List<String> sent = new ArrayList<String>();
        Execution<Integer, String, String, Integer> execution = Execution.<Integer, String, String, Integer>newBuilder()
                .mapper(new FirstLetterMapper())
                .reducer(new SumReducer())
                .partitioner(new SortingPartitioner<String, Integer>() {
                    @Override
                    protected void send_(String key, Integer value) {
                        sent.add(key + "=" + value);
                    }
                }).build();
        int n = 0;
        for (String word : Arrays.asList("pear", "apple", "plum", "fig", "peach", "avocado")) {
            execution.emit(n++, word);
        }

        // Nothing has reached the partitioner yet, because the reducer only reduces when it is
        // flushed or closed, and close flushes it.
        execution.close();

        // p gets pear 4, plum 4 and peach 5 and keeps the first two for 8; a gets apple 5 and
        // avocado 7 for 12; f gets fig 3.
        assertEquals(Arrays.asList("a=12", "f=3", "p=8"), sent);
    }

    @Test
    public void eachBuildReducesOnItsOwnAtFlushAndPassesTheContextOn() throws Exception {
        RecordingPartitioner<String, Integer> partitioner = new RecordingPartitioner<String, Integer>();
        Execution.Builder<Integer, String, String, Integer> builder = Execution.<Integer, String, String, Integer>newBuilder()
                .mapper(new FirstLetterMapper()).reducer(new SumReducer()).partitioner(partitioner);
        // Each build clones the reducer, so first and second gather their values apart.
        Execution<Integer, String, String, Integer> first = builder.build();
        Execution<Integer, String, String, Integer> second = builder.build();
        Context context = new Context() {
            @Override
            public String toString() {
                return "ctx";
            }
        };

        // The reducer later passes on the context given here when it is flushed.
        first.emit(1, "kiwi", context);
        second.emit(2, "kumquat");
        // Flushing reduces first's k=4 and sends it with ctx, while second still holds kumquat.
        first.flush();
        // kale gives k=4 again at first's close, and second's close then sends k=7 with no
        // context, because its emit gave none.
        first.emit(3, "kale", context);
        first.close();
        second.close();

        assertEquals(Arrays.asList("k=4@ctx", "k=4@ctx", "k=7"), new ArrayList<String>(partitioner.sent));
    }

    /**
     * Sends the pairs 0 to 19 as two tasks of ten through a balancer with the given thread count.
     * It returns what the shared recording partitioner got, sorted because threads can interleave.
     */
    private List<String> balance(int threads) throws Exception {
        RecordingPartitioner<Integer, String> end = new RecordingPartitioner<Integer, String>();
        Execution.Builder<Integer, String, Integer, String> builder = Execution.<Integer, String, Integer, String>newBuilder()
                .partitioner(end);
        LoadBalancer<Integer, String> balancer = new LoadBalancer<Integer, String>("test", threads, 10, builder,
                new IntPartFunction<String>());
        List<KeyValue<Integer, String>> pairs = new ArrayList<KeyValue<Integer, String>>();
        for (int i = 0; i < 20; i++) {
            pairs.add(new KeyValue<Integer, String>(i, "v" + i));
        }
        Runnable firstHalf = new LoadBalancerTask<Integer, String>(balancer, pairs.subList(0, 10).iterator(), null);
        Runnable secondHalf = new LoadBalancerTask<Integer, String>(balancer, pairs.subList(10, 20).iterator(), null);
        // With zero threads both tasks run one after the other on this thread; otherwise the
        // second task runs on its own thread alongside the first.
        if (threads == 0) {
            firstHalf.run();
            secondHalf.run();
        } else {
            Thread other = new Thread(secondHalf);
            other.start();
            firstHalf.run();
            other.join();
        }
        // No close is called here, so all twenty pairs must already have reached the partitioner
        // when the tasks return.
        List<String> sent = new ArrayList<String>(end.sent);
        Collections.sort(sent);
        return sent;
    }

    @Test
    public void loadBalancerDeliversEveryPairOnceAndClosesAfterEveryTask() throws Exception {
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            expected.add(i + "=v" + i);
        }
        Collections.sort(expected);

        // The synchronous and the threaded balancer must both deliver the same twenty pairs, each
        // once.
        assertEquals(expected, balance(0));
        assertEquals(expected, balance(2));
    }
    /** Records "closed" when it is closed, and then fails if told to. */
    static class ClosingPartitioner extends RecordingPartitioner<Integer, String> {
        final boolean failToClose;

        ClosingPartitioner(boolean failToClose) {
            this.failToClose = failToClose;
        }

        @Override
        public void close() {
            // closed is recorded before any failure, so close calls are counted even when close
            // throws.
            sent.add("closed");
            if (failToClose) {
                throw new IllegalStateException("cannot close");
            }
        }
    }

    @Test
    public void aBalancerClosesItsExecutionsOnceTheLastCloneClosesEvenWhenTheirCloseFails() throws Exception {
        ClosingPartitioner end = new ClosingPartitioner(false);
        LoadBalancer<Integer, String> synchronous = new LoadBalancer<Integer, String>("test", 0, 10,
                Execution.<Integer, String, Integer, String>newBuilder().partitioner(end), new IntPartFunction<String>());
        LoadBalancer<Integer, String> first = synchronous.clone();
        LoadBalancer<Integer, String> second = synchronous.clone();
        // Two clones of one synchronous balancer: the single closed at the end shows the
        // partitioner was closed once, after the second clone closed.
        first.send(1, "a", null);
        first.close();
        second.send(2, "b", null);
        second.close();
        assertEquals(Arrays.asList("1=a", "2=b", "closed"), new ArrayList<String>(end.sent));

        final ClosingPartitioner failing = new ClosingPartitioner(true);
        final LoadBalancer<Integer, String> threaded = new LoadBalancer<Integer, String>("test", 2, 10,
                Execution.<Integer, String, Integer, String>newBuilder().partitioner(failing), new IntPartFunction<String>()).clone();
        threaded.send(3, "c", null);
        // The preemptive timeout fails the test if a failing partitioner close leaves the balancer
        // hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> threaded.close());
        List<String> sent = new ArrayList<String>(failing.sent);
        Collections.sort(sent);
        // Two closed entries show close ran on two partitioner clones even though each throws, and
        // 3=c was still delivered.
        assertEquals(Arrays.asList("3=c", "closed", "closed"), sent);
    }
}
