// Stand-in for the Rhino script engine that JDK 6 and 7 shipped under the name "JavaScript": the
// served Rhino JSR-223 engine's factory, answering to that name as well.
package com.sun.script.javascript;

import com.sun.phobos.script.javascript.RhinoScriptEngineFactory;

import java.util.ArrayList;
import java.util.List;

public class JavaScriptEngineFactory extends RhinoScriptEngineFactory {

    @Override
    public List<String> getNames() {
        List<String> names = new ArrayList<String>(super.getNames());
        names.add("JavaScript");
        return names;
    }
}
