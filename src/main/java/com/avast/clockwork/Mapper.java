package com.avast.clockwork;

/**
 * Stage that maps every input pair on its own.
 */
public abstract class Mapper<IK, IV, OK, OV> extends AbstractTransformer<IK, IV, OK, OV> {

    @Override
    protected void transform(IK key, IV value, Context context) throws Exception {
        map(key, value, context);
    }

    protected abstract void map(IK key, IV value, Context context) throws Exception;
}
