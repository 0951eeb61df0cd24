/*
 * Reduces each group from the select mapper to one row of aggregate totals. Each aggregate
 * column's value in every row is folded into a running total picked by that column's aggregation
 * function. The totals are then bound as script variables, tested against HAVING, and emitted
 * under the unchanged group key.
 */
package com.avast.clockwork.slogan;

import com.avast.clockwork.Context;
import com.avast.clockwork.LimitedReducer;
import com.avast.clockwork.SuspendableIterator;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class GroupByReducer extends LimitedReducer<Object, Map<String, Object>, Object, Map<Object, Object>> {

	private final QueryConfig queryConfig;

	public GroupByReducer(QueryConfig queryConfig) {
		super(queryConfig.getGroupingLimit());
		this.queryConfig = queryConfig;
	}

	@Override
	protected void reduce_(Object inputKey,
			SuspendableIterator<Map<String, Object>> inputValues, Context context) throws Exception {
		// Without aggregate columns nothing is accumulated, so a group that passes HAVING is
		// emitted with an empty map.
		boolean hasAggregation = queryConfig.hasAggregation();
		Map<String,Object> aggregatedResults = new HashMap<>();
		
		while (inputValues.hasNext()) {
			Map<String, Object> row = inputValues.next();
			if (hasAggregation) { // performing aggregation
				for (Map.Entry<String, Object> entry : row.entrySet()){
					// updating aggregation results
					Object aggregatedValue = aggregatedResults.get(entry.getKey());
					// Row keys are select expressions such as SUM(b), and the same string looks up
					// the aggregation function, so each key folds only into its own total.
					aggregatedValue = updateAggregatedValue(aggregatedValue, entry.getValue(),entry.getKey());
					aggregatedResults.put(entry.getKey(), aggregatedValue);
				}
			}
		}
		
		// at this point inputKey is the group key, and values are aggregation results
		// output the result (i.e. group key value, aggregation results)
		Bindings bindings = queryConfig.createAggregationBindings(aggregatedResults);
		// isFiltered is true when HAVING evaluates to false; a null HAVING keeps every group.
		if (queryConfig.isFiltered(queryConfig.getHavingExpr(),bindings)){
			return;
		}
		
		// store aggregation result
		Map<Object,Object> map = new HashMap<Object, Object>();
		for (Map.Entry<String, Object> entry : aggregatedResults.entrySet()){
			map.put(entry.getKey(), entry.getValue());
		}
		emit(inputKey, map);	
	}
	
	public Object updateAggregatedValue(Object aggregatedValue, Object currentValue, String aggrFunction){
		QueryConfig.AggregationFunc aggregationFunc = queryConfig.getAggregationFunc(aggrFunction);
		// A missing total marks the column's first value in this group; the seed is then updated
		// with that same value below, so the value is counted.
		if (null == aggregatedValue){
			// first call
			aggregatedValue = getInitialAggregatedValue(currentValue, aggregationFunc);
		}
		if (null != aggregatedValue){
			switch(aggregationFunc){
			 
			case MIN:
			case MAX:
				if (currentValue instanceof Comparable){
					// For the first value the total and the value are the same object, so comp is
					// 0 and nothing changes.
					int comp = ((Comparable) aggregatedValue).compareTo(currentValue);
					if (aggregationFunc == QueryConfig.AggregationFunc.MAX){
						if (comp < 0){
							aggregatedValue = currentValue;
						}
					}
					else {
						if (comp > 0){
							aggregatedValue = currentValue;
						}
					}
				}				
				break;
			case COUNT:
				// The value itself is ignored: the seed 0 becomes 1 on the first row, so three
				// rows give 3.
				aggregatedValue = (Long)aggregatedValue + 1;
				break;
			case SUM:
				// Numeric totals add as doubles, e.g. seed 0.0 then 2.0 and 3.5 give 5.5; a
				// non-numeric first value seeds a StringBuilder and later values are appended as
				// text.
				if (currentValue instanceof Number && aggregatedValue instanceof Number){
					double n = ((Number)currentValue).doubleValue();
					aggregatedValue = (Double)aggregatedValue + n;
				}
				else if (aggregatedValue instanceof StringBuilder) {
					((StringBuilder) aggregatedValue).append(currentValue);
				}
				break;
			case OTHER:
				throw new NotImplementedException();
			}
		}
		
		return aggregatedValue;
	}
	
	private Object getInitialAggregatedValue(Object firstValue,QueryConfig.AggregationFunc aggregationFunc){
		switch(aggregationFunc){
		case MIN:
		case MAX:
			case OTHER:
			return firstValue;
		case COUNT:
			return new Long(0);
			case SUM:
				if (firstValue instanceof Number){
					return new Double(0.0);
				}
				else {
					return new StringBuilder();
				}		
		}
		return null;	
	}

}
