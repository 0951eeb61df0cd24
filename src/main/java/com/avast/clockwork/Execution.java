package com.avast.clockwork;

import com.avast.clockwork.util.PartitionerCloner;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of transformers ending in a partitioner. Pairs emitted into the execution go through the
 * stages in order; what the last stage emits is sent to the partitioner with the context of the
 * latest emit.
 */
public class Execution<IK, IV, OK, OV> {

    private final List<AbstractTransformer<?, ?, ?, ?>> stages = new ArrayList<AbstractTransformer<?, ?, ?, ?>>();
    private final Partitioner<OK, OV> partitioner;
    private Context context;

    @SuppressWarnings("unchecked")
    private Execution(List<AbstractTransformer<?, ?, ?, ?>> transformers, Partitioner<OK, OV> partitioner) {
        for (AbstractTransformer<?, ?, ?, ?> transformer : transformers) {
            final int next = stages.size() + 1;
            AbstractTransformer<?, ?, Object, Object> stage = (AbstractTransformer<?, ?, Object, Object>) transformer.clone();
            stage.setEmitter(new Emitter<Object, Object>() {
                @Override
                public void emit(Object key, Object value) throws Exception {
                    forward(next, key, value);
                }
            });
            stages.add(stage);
        }
        this.partitioner = PartitionerCloner.clone(partitioner);
    }

    public static <IK, IV, OK, OV> Builder<IK, IV, OK, OV> newBuilder() {
        return new Builder<IK, IV, OK, OV>();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Builder newBuilder(List<AbstractTransformer<?, ?, ?, ?>> transformers, Partitioner partitioner) {
        Builder builder = new Builder();
        builder.transformers.addAll(transformers);
        return builder.partitioner(partitioner);
    }

    @SuppressWarnings("unchecked")
    private void forward(int stage, Object key, Object value) throws Exception {
        if (stage < stages.size()) {
            ((AbstractTransformer<Object, Object, ?, ?>) stages.get(stage)).transform(key, value, context);
        } else {
            partitioner.send((OK) key, (OV) value, context);
        }
    }

    public void emit(IK key, IV value) throws Exception {
        emit(key, value, null);
    }

    public void emit(IK key, IV value, Context context) throws Exception {
        this.context = context;
        forward(0, key, value);
    }

    public void flush() throws Exception {
        for (AbstractTransformer<?, ?, ?, ?> stage : stages) {
            stage.flush();
        }
        partitioner.flush();
    }

    public void close() throws Exception {
        for (AbstractTransformer<?, ?, ?, ?> stage : stages) {
            stage.close();
        }
        partitioner.close();
    }

    /**
     * Every build gives a new execution with its own clones of the transformers and of the
     * partitioner.
     */
    public static class Builder<IK, IV, OK, OV> implements Cloneable {
        private final List<AbstractTransformer<?, ?, ?, ?>> transformers = new ArrayList<AbstractTransformer<?, ?, ?, ?>>();
        private Partitioner<OK, OV> partitioner;

        public Builder<IK, IV, OK, OV> mapper(Mapper<IK, IV, ?, ?> mapper) {
            transformers.add(mapper);
            return this;
        }

        public Builder<IK, IV, OK, OV> reducer(AbstractTransformer<?, ?, OK, OV> reducer) {
            transformers.add(reducer);
            return this;
        }

        public Builder<IK, IV, OK, OV> partitioner(Partitioner<OK, OV> partitioner) {
            this.partitioner = partitioner;
            return this;
        }

        public Execution<IK, IV, OK, OV> build() {
            return new Execution<IK, IV, OK, OV>(transformers, partitioner);
        }

        /**
         * Called once all executions of a job are closed. The executions close their own stages
         * and partitioners, and the builder holds only the prototypes, so nothing is left open.
         */
        public void close() throws Exception {
        }

        @SuppressWarnings("unchecked")
        @Override
        public Builder<IK, IV, OK, OV> clone() {
            try {
                return (Builder<IK, IV, OK, OV>) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
