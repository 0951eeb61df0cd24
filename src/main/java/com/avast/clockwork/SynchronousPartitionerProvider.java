/*
 * Configuration-built factory that passes every configured setting to a new SynchronousPartitioner
 * whose partitions are Integers.
 */
package com.avast.clockwork;

import com.avast.clockwork.shuffle.SortedRecordsWriter;
import com.avast.clockwork.shuffle.ValueCollectionFactory;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import java.util.Comparator;
import java.util.List;

@ConfigBean("SynchronousPartitioner")
public class SynchronousPartitionerProvider<K, V> implements Provider<Partitioner<K, V>> {

    @ConfigProperty
    private PartitionFunction<K, V, Integer> partitionFunction;
    @ConfigProperty
    private List<Integer> partitionList;
    @ConfigProperty
    private int modulo;
    @ConfigProperty
    private Comparator<K> keyComparator;
    @ConfigProperty
    private ValueCollectionFactory<V> valueCollectionFactory;
    @ConfigProperty
    private SortedRecordsWriter<K, V, Integer> recordsWriter;
    /**
     * Records per automatic shuffle, passed through unchecked, so zero makes the first write fail.
     */
    @ConfigProperty
    private int maxRecordCount;

    /**
     * Lock wait for each write, in milliseconds; 10000 when the configuration leaves it out.
     */
    @ConfigProperty(optional = true)
    private long writeLockTimeoutMS = 10000;


    @Override
    public Partitioner<K, V> getInstance() throws Exception {
        // Each call builds a separate partitioner with its own cache, lock and instance UUID.
        return new SynchronousPartitioner<K, V, Integer>(partitionFunction, partitionList, modulo,
                keyComparator, valueCollectionFactory, recordsWriter, maxRecordCount, writeLockTimeoutMS);
    }
}
