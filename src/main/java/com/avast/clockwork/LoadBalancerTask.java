package com.avast.clockwork;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains an iterator into its own clone of a load balancer, sending each pair with one fixed
 * context. It closes that clone however the loop ends, so each task adds one close to the count
 * the balancer waits for.
 */
public class LoadBalancerTask<K, V> implements Runnable {
    private static Logger LOGGER = LoggerFactory.getLogger(LoadBalancerTask.class);

    private final LoadBalancer<K, V> balancer;
    private final Iterator<KeyValue<K, V>> provider;
    private final Context context;

    public LoadBalancerTask(LoadBalancer<K, V> balancer, Iterator<KeyValue<K, V>> provider, Context context) throws CloneNotSupportedException {
        // The clone is counted here at construction. If all tasks are built before any starts, the
        // last task to finish is the one that stops the workers.
        this.balancer = balancer.clone();
        this.provider = provider;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            while (provider.hasNext()) {
                KeyValue<K, V> next = provider.next();
                balancer.send(next.getKey(), next.getValue(), context);
            }

        } catch (Exception e) {
            LOGGER.error("Load balancer task execution error:", e);
        } finally {
           try {
               // In threaded mode this blocks until every worker of the job has finished.
               balancer.close();
           } catch (Exception e) {
               LOGGER.error("Cannot close load balancer:", e);
           }
        }
    }
}
