/*
 * Evaluates query expressions with the platform's JavaScript engine in Rhino style. Each
 * expression is prefixed with helper definitions and assigned to a result variable. It is compiled
 * once per distinct wrapped source and run against the caller's bindings, and the result is read
 * back from those bindings as a Java object.
 */
package com.avast.clockwork.slogan;

import com.avast.log.ScriptCompiler;

import org.mozilla.javascript.Wrapper;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class JavaScriptCompiler implements ScriptCompiler {
	
	static final String IMPORT_SCRIPT = "importPackage(com.avast.clockwork.slogan);";
	static final String SUM_SCRIPT = "function SUM(prop){ return JavaScriptCompiler.sum(prop); }";
	static final String COUNT_SCRIPT = "function COUNT(prop){ return JavaScriptCompiler.count(prop); }";
	static final String MIN_SCRIPT = "function MIN(prop){ return JavaScriptCompiler.min(prop); }";
	static final String MAX_SCRIPT = "function MAX(prop){ return JavaScriptCompiler.max(prop); }";
	static final String NOW_SCRIPT = "function now(){ return JavaScriptCompiler.now(); }";
	static final String RESULT_VAR = "result";
	/**
	 * Group expressions get COUNT, SUM, MIN, MAX and now(), each calling the static method below
	 * through the imported package; SUM(b) becomes the prefix followed by var result=SUM(b);.
	 */
	static final String GROUP_SCRIPT = IMPORT_SCRIPT + COUNT_SCRIPT + SUM_SCRIPT + MIN_SCRIPT + MAX_SCRIPT + NOW_SCRIPT + "var " + RESULT_VAR + "=";
	/**
	 * Ordinary expressions only get now() predefined.
	 */
	static final String NON_GROUP_SCRIPT = IMPORT_SCRIPT + NOW_SCRIPT + "var " + RESULT_VAR + "=";
	
	

	/**
	 * Every row counts as 1 whatever the property holds; GroupByReducer does the adding.
	 */
	public static long count (Object logEventProperty){
		return 1;
	}
	
	public static Object sum (Object logEventProperty){
		// Parses the property's text as a double, so non-numeric text throws
		// NumberFormatException; SUM, MIN and MAX give the same per-row value and the reducer
		// decides how to combine it.
		return Double.parseDouble(logEventProperty.toString());
	}
	
	public static Object min (Object logEventProperty){
		return Double.parseDouble(logEventProperty.toString());
	}
	
	public static Object max (Object logEventProperty){
		return Double.parseDouble(logEventProperty.toString());
	}
	
	public static long now(){
		return System.currentTimeMillis();
	}

	private final Map<String, CompiledScript> scripts = new HashMap<String, CompiledScript>();
	private final Compilable compilingEngine;
	private final ScriptEngine engine;

	public JavaScriptCompiler() {
		ScriptEngineManager manager = new ScriptEngineManager();
		this.engine = manager.getEngineByName("JavaScript");
		// compile relies on this cast, so the engine found must support compilation.
		this.compilingEngine = (Compilable) engine;
	}

	@Override
	public Object evalExpression(String expression, Bindings bindings) throws Exception {
		expression = NON_GROUP_SCRIPT + expression + ";";
		return this.eval(expression, bindings);
	}

	@Override
	public Object evalGroupExpression(String expression, Bindings bindings) throws Exception {
		expression = GROUP_SCRIPT + expression + ";";
		return this.eval(expression, bindings);
	}

	@Override
	public Bindings createBindings() {
		return engine.createBindings();
	}

	private Object eval(String expression, Bindings bindings) throws Exception {
		CompiledScript script = this.compile(expression);
		// Running the script declares result in the given bindings, which is where getJavaObject
		// reads it.
		script.eval(bindings);
		return getJavaObject(bindings);
	}

	private CompiledScript compile(String source) throws Exception {
		// The cache key is the whole wrapped source, so each distinct expression compiles once per
		// instance.
		CompiledScript compiledScript = this.scripts.get(source);
		if (compiledScript == null) {
			compiledScript = this.compilingEngine.compile(source);
			this.scripts.put(source, compiledScript);
		}
		return compiledScript;
	}

	/**
	 * Returns the script's result as a plain Java object: Rhino's wrappers unwrapped and
	 * JavaScript strings as String.
	 */
	private Object getJavaObject(Bindings bindings) {
		Object result = bindings.get(RESULT_VAR);
		if (result instanceof Wrapper) {
			return ((Wrapper) result).unwrap();
		}
		if (result instanceof CharSequence) {
			return result.toString();
		}
		return result;
	}
}
