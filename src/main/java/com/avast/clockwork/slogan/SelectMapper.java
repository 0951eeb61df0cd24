/*
 * Turns each input record into a key and a map of evaluated select columns for the group-by
 * reducer. Records are bound as script variables and tested against WHERE. With GROUP BY the key
 * is built from group-column results and aggregate results become values. Without it the input key
 * is kept, so each record forms its own group.
 */
package com.avast.clockwork.slogan;

import com.avast.clockwork.Context;
import com.avast.clockwork.KeyValue;
import com.avast.clockwork.Mapper;
import com.avast.log.LogEvent;
import com.avast.log.LogEventFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;

public class SelectMapper<IK,IV> extends Mapper<IK,IV,Object,Map<String,Object>>{

	private final QueryConfig queryConfig;
	private final LogEventFactory<IV> logEventFactory;
	
	public static final String COMPOUND_KEY_DELIMITER = ":";
	
	public SelectMapper(QueryConfig queryConfig, LogEventFactory<IV> logEventFactory){
		this.queryConfig = queryConfig;
		this.logEventFactory = logEventFactory;
	}
	
	@Override
	protected void map(IK inputKey, IV inputValue, Context context) throws Exception {
		LogEvent logEvent = logEventFactory.parseFrom(inputValue);
		// A null event from the factory drops the record with no output.
		if (logEvent != null){
			Bindings bindings = queryConfig.createBindings(logEvent, logEventFactory);
		
			if (queryConfig.isFiltered(queryConfig.getWhereExpr(), bindings)){
				return;
			}

			KeyValue<Object,Map<String,Object>> keyValues;
			if (queryConfig.hasGroupBy()){				
				keyValues = getKeyValuesForGroup(bindings);
			}	
			else{
				Map<String, Object> selectedValues = getSelectedValues(bindings);
				keyValues = new KeyValue<Object, Map<String, Object>>(inputKey,selectedValues);
			}
			emit(keyValues.getKey(), keyValues.getValue());
		}		
	}
	
	public KeyValue<Object,Map<String,Object>> getKeyValuesForGroup(Bindings bindings) throws Exception {
		List<Object> groupKeys = new LinkedList<>();
		Map<String, Object> groupValues = new HashMap<>();
		
		// Under GROUP BY the select list holds the group columns and then the aggregates, so with
		// aggregation the key parts are exactly the group columns in GROUP BY order.
		for (String selectedItemExpr : queryConfig.getSelectExpressions()){
			Object res = queryConfig.getScriptCompiler().evalGroupExpression(selectedItemExpr,bindings);
			// With aggregation, aggregate columns become values and every other column joins the
			// key. Without it the GROUP BY columns form the key and any other column is a value.
			if (queryConfig.hasAggregation()){
				if (queryConfig.isAggregationFunction(selectedItemExpr)){
					groupValues.put(selectedItemExpr, res);
				}
				else{
					groupKeys.add(res);
				}
			}
			else {
				if (Arrays.asList(queryConfig.getGroupExpr()).contains(selectedItemExpr)){
					groupKeys.add(res);
				}
				else{
					groupValues.put(selectedItemExpr, res);
				}
			}
			
		}
		
		// A single key part keeps its own type; several are joined as text, e.g. "x" and 3 give
		// "x:3"; no parts give a null key.
		Object key = groupKeys.size()==1 ? groupKeys.get(0) : createCompoundKey(groupKeys);
		return new KeyValue<Object,Map<String,Object>>(key,groupValues);
	}
	
	Object createCompoundKey(List<Object> groupKeys){
		String key = null;
		for (Object o : groupKeys){
			if (null == key){
				// Each part is turned to text with toString, so a null part throws
				// NullPointerException.
				key = o.toString();
			}
			else{
				key += COMPOUND_KEY_DELIMITER;
				key += o.toString();
			}
		}
		
		return key;
	}
	
	public Map<String,Object> getSelectedValues(Bindings bindings) throws Exception{
		Map<String, Object> selectedValues = new HashMap<>();
		
		for (String selectedItemExpr : queryConfig.getSelectExpressions()){
			Object res = queryConfig.getScriptCompiler().evalExpression(selectedItemExpr,bindings);
			selectedValues.put(selectedItemExpr, res);
		}
		
		return selectedValues;
	}
	
}
