/*
 * Parses a query's SELECT, WHERE, GROUP BY and HAVING text into column expressions and holds the
 * script compiler that evaluates them. The constructor splits the comma lists, marks select
 * columns that begin with an aggregate call and maps each to its function. With GROUP BY it also
 * rebuilds the select list. The mapper and reducer read this shared state, build bindings here
 * from log events or aggregate totals, and use isFiltered for both WHERE and HAVING.
 */
package com.avast.clockwork.slogan;

import com.avast.log.LogEvent;
import com.avast.log.LogEventFactory;
import com.avast.log.LogPropertyInfo;
import com.avast.log.ScriptCompiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;

public class QueryConfig {
	
	public enum AggregationFunc { MIN, MAX, COUNT, SUM, OTHER };
	public static String[] supportedAggregations = new String[] { "MIN","MAX","COUNT","SUM"};
	
	private String[] selectExpr;
	private final ArrayList<String> aggrExpr;
	private final String whereExpr;
	private final String[] groupExpr;
	private final String havingExpr;
	
	private final ScriptCompiler scriptCompiler;
	private final int groupingLimit;
	
	private final String logEventFactoryName;
	private final String recordsReaderName;
	private final String outputWriterName;
	
	private Map<String,AggregationFunc> aggregationFunctions;
	
	public QueryConfig(String selectExpr, String whereExpr, String groupExpr, String havingExpr,
			String logEventFactoryName, String recordsReaderName, String outputWriterName,
			int groupingLimit) {

		this.havingExpr = havingExpr;
		// No trimming: "a, b" keeps the leading space. A null groupExpr (no GROUP BY) gives no
		// columns. An empty string yields one empty column, so hasGroupBy is then true.
		this.groupExpr = groupExpr == null ? new String[0] : groupExpr.split(",");
		this.whereExpr = whereExpr;
		this.logEventFactoryName = logEventFactoryName;
		this.recordsReaderName = recordsReaderName;
		this.outputWriterName = outputWriterName;
		this.groupingLimit = groupingLimit;
		
		this.scriptCompiler = new JavaScriptCompiler();
		
		aggregationFunctions = new HashMap<String,AggregationFunc>();
		// selectExpr must be non-null, since split on null throws NullPointerException.
		this.selectExpr = selectExpr.split(",");
		
		aggrExpr = new ArrayList<>();
		// find aggregation functions
		for (String col : this.selectExpr){
			for (String func : supportedAggregations){
				// Matching is by exact prefix with no trimming, so in "a, SUM(b)" the column "
				// SUM(b)" is not an aggregate; a column listed twice is added twice.
				if (col.startsWith(func+"(")){
					aggrExpr.add(col);
				}
			}
		}
		
		for (String aggrFunc : aggrExpr){
			// OTHER is never stored, because every column reaching this loop starts with one of
			// the four supported names.
			AggregationFunc aggregationFunc = AggregationFunc.OTHER;
			if (aggrFunc.startsWith("MIN")){
				aggregationFunc = AggregationFunc.MIN;
			}
			else if (aggrFunc.startsWith("MAX")){
				aggregationFunc = AggregationFunc.MAX;
			}
			else if (aggrFunc.startsWith("COUNT")){
				aggregationFunc = AggregationFunc.COUNT;
			}
			else if (aggrFunc.startsWith("SUM")){
				aggregationFunc = AggregationFunc.SUM;
			}
			// The key is the whole column text, e.g. SUM(b), the same key the mapper and reducer
			// use for that column's value.
			aggregationFunctions.put(aggrFunc, aggregationFunc);
		}
		
		// puts group columns, then aggregation columns, in selectExpr
		int i = 0;
		// Replaces selectExpr with the group columns, then the aggregations, and nothing else.
		// E.g. SELECT "a,SUM(b),c" GROUP BY "c" gives "c,SUM(b)".
		if (getGroupExpr().length != 0){
			this.selectExpr = new String[getGroupExpr().length + aggrExpr.size()];
			for (String col : getGroupExpr()){
				this.selectExpr[i++] = col;
			}
			for (String col : aggrExpr){
				this.selectExpr[i++] = col;
			}
		}
	}
	
	public String getLogEventFactoryName() {
		return logEventFactoryName;
	}
	
	public String[] getSelectExpressions(){
		return selectExpr;
	}

	public String getOutputWriterName() {
		return outputWriterName;
	}

	public String getRecordsReaderName() {
		return recordsReaderName;
	}

	public int getGroupingLimit() {
		return groupingLimit;
	}
	
	public AggregationFunc getAggregationFunc(String aggrFunction){
		return aggregationFunctions.get(aggrFunction);
	}
	
	public boolean isAggregationFunction(String expression){
		// True only for the exact text of an aggregate column as split from the select list.
		return aggregationFunctions.get(expression) != null;
	}
	
	public String getWhereExpr() {
		return whereExpr;
	}
	
	public boolean hasAggregation(){
		return aggregationFunctions.size() != 0;
	}
	
	public boolean hasGroupBy(){
		// The constructor never leaves groupExpr null, so this is in effect the column count
		// check.
		return groupExpr != null && groupExpr.length != 0;
	}
	
	public String getHavingExpr() {
		return havingExpr;
	}
	
	public String[] getGroupExpr() {
		return groupExpr;
	}

	public ScriptCompiler getScriptCompiler() {
		return scriptCompiler;
	}

	Bindings createBindings(LogEvent logEvent, LogEventFactory logEventFactory){
		// One binding per property the factory declares, named after the property and holding the
		// event's value for it.
		Bindings bindings = scriptCompiler.createBindings();
		
		List<LogPropertyInfo> propertyInfoList = logEventFactory.getPropertyInfoList();
		for (LogPropertyInfo propertyInfo : propertyInfoList) {
			String name = propertyInfo.getName();
			bindings.put(name,logEvent.getProperty(name));
		}
		return bindings;
	}
	
	Bindings createAggregationBindings(Map<String,Object> aggrResults){
		Bindings bindings = scriptCompiler.createBindings();
		
		// Binds each total under its column text, e.g. SUM(b) to 5.5.
		for (Map.Entry<String, Object> entry : aggrResults.entrySet()){
			bindings.put(entry.getKey(), entry.getValue());
		}
		return bindings;
	}
	
	public boolean isFiltered(String filterExpr, Bindings bindings) throws Exception {
		if (filterExpr != null){
        	// The filter runs without the aggregate helpers and must yield a Boolean; false drops
        	// the row or group, and a null filter keeps everything.
        	return !(Boolean)scriptCompiler.evalExpression(filterExpr, bindings);
		}
		return false;
	}
	
	/**
	 * Writes the query to standard output, with a comma after each list item.
	 */
	public void print(){
    	System.out.println("- query:");
        if (getSelectExpressions().length != 0){
        	System.out.print("\nSELECT ");
	        for (String str : getSelectExpressions()){
	        	System.out.print(str+",");
	        }
        }
        if (getWhereExpr() != null){
        	System.out.print("\nWHERE ");
	        System.out.print(getWhereExpr());
        }
        if (getGroupExpr().length != 0){
	        System.out.print("\nGROUP BY ");
	        for (String str : getGroupExpr()){
	        	System.out.print(str+",");
	        }
        }
        if (getHavingExpr() != null){
        	System.out.print("\nHAVING ");
	        System.out.print(getHavingExpr());
        }
        System.out.print("\n\n");
	}

}
