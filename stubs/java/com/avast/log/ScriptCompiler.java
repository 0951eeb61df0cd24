// Stand-in for the log-processing library (not served by any registry): evaluates expressions over
// bindings.
package com.avast.log;

import javax.script.Bindings;

public interface ScriptCompiler {
    Object evalExpression(String expression, Bindings bindings) throws Exception;

    Object evalGroupExpression(String expression, Bindings bindings) throws Exception;

    Bindings createBindings();
}
