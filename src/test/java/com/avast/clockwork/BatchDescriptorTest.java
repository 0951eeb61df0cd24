/*
 * Checks how a batch descriptor counts partition reports and notifies its listeners. The first
 * test registers partitions, waits for persistence on a second thread and reports the partitions
 * one at a time. The second test adds a listener from another thread while a notification is still
 * running.
 */
package com.avast.clockwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class BatchDescriptorTest {

    @Test
    public void theLastPartitionReportPersistsTheBatchOnce() throws Exception {
        final BatchDescriptor<Integer> batch = new BatchDescriptor<Integer>("dumper", 7);
        batch.registerPartition(0);
        batch.registerPartition(1);
        // Partition 1 is registered twice, yet one report for it is enough below, so registering
        // it again does not demand a second report.
        batch.registerPartition(1);
        final List<BatchDescriptor.BatchState> seen = new ArrayList<BatchDescriptor.BatchState>();
        batch.addListener(new BatchDescriptor.StateChangeListener() {
            @Override
            public void onStateChanged(BatchDescriptor batchDescriptor) {
                seen.add(batchDescriptor.getState());
            }
        });
        Thread waiter = new Thread() {
            @Override
            public void run() {
                try {
                    batch.waitUntilPersistent();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        waiter.start();

        // Partition 2 was never registered, so reporting it is refused.
        assertThrows(IllegalArgumentException.class, () -> batch.partiallyPersisted(2));
        batch.partiallyPersisted(1);
        assertEquals(BatchDescriptor.BatchState.INIT, batch.getState());
        batch.partiallyPersisted(0);
        // The timed join keeps the test from hanging if waitUntilPersistent never returns; the
        // isAlive check below then fails instead.
        waiter.join(10000);

        assertEquals(BatchDescriptor.BatchState.PERSISTED, batch.getState());
        assertEquals(false, waiter.isAlive());
        // One listener call means only the final report changed the state; the refused report and
        // the partial one did not notify.
        assertEquals(1, seen.size());
        // Once the batch is persisted, a second report for partition 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> batch.partiallyPersisted(0));
    }
    @Test
    public void aListenerAddedOnAnotherThreadDuringTheNotificationLetsTheOthersBeNotified() throws Exception {
        final BatchDescriptor<Integer> batch = new BatchDescriptor<Integer>("dumper", 8);
        batch.registerPartition(0);
        final List<String> notified = new ArrayList<String>();
        batch.addListener(descriptor -> {
            // This listener joins a thread that adds another listener, so the notification loop
            // must not block that addition. The late listener is not called in this round, as the
            // expected list shows.
            Thread adder = new Thread(() -> batch.addListener(later -> notified.add("later")));
            adder.start();
            try {
                adder.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            notified.add("first");
        });
        batch.addListener(descriptor -> notified.add("second"));

        batch.partiallyPersisted(0);

        assertEquals(Arrays.asList("first", "second"), notified);
    }
}
