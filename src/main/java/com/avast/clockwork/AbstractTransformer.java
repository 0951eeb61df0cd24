package com.avast.clockwork;

/**
 * One stage of an {@link Execution}: it takes pairs with their context and passes pairs on with
 * emit to the next stage. Every execution works on its own clone of the stage.
 */
public abstract class AbstractTransformer<IK, IV, OK, OV> implements Cloneable {

    private Emitter<OK, OV> emitter;

    void setEmitter(Emitter<OK, OV> emitter) {
        this.emitter = emitter;
    }

    protected void emit(OK key, OV value) throws Exception {
        emitter.emit(key, value);
    }

    protected abstract void transform(IK key, IV value, Context context) throws Exception;

    /**
     * Called when the execution is flushed, before the stages after this one are flushed.
     */
    protected void flush() throws Exception {
    }

    /**
     * Called when the execution is closed, before the stages after this one are closed.
     */
    protected void close() throws Exception {
    }

    @SuppressWarnings("unchecked")
    @Override
    public AbstractTransformer<IK, IV, OK, OV> clone() {
        try {
            return (AbstractTransformer<IK, IV, OK, OV>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
