/*
 * Runs a command-line query over a text file, using the CSV event factory, in one map-reduce
 * execution. main parses the arguments into a QueryConfig, opens the records reader, creates the
 * event factory from that reader, and wires SelectMapper, GroupByReducer and a partitioner. The
 * partitioner's send step can print each result and rebuild grouped output. Every record is
 * emitted under a running counter until the reader returns null, and then the execution is closed;
 * the static fields are shared by main and the callback.
 */
package com.avast.clockwork.slogan;

import com.avast.clockwork.Execution;
import com.avast.clockwork.SortingPartitioner;
import com.avast.log.HasConfigInInput;
import com.avast.log.LogEventFactory;
import com.avast.log.OutputWriter;
import com.avast.log.RecordsReader;
import com.avast.log.TextReader;
import com.avast.log.csv.CSVLogEventFactory;
import com.avast.log.csv.CSVOutputWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SloganCompositionTest {

	private static boolean bAppend = true;
	private static boolean bDebug = false;
	private static QueryConfig queryConfig;
	
	private static String fileName = "orders.txt";
	
	/**
	 * The constructor replaces this from system property clockwork.inputRoot; main creates an
	 * instance first, so the property is used when it is set.
	 */
	static String root = "c:\\";
	
	public SloganCompositionTest(){	
		String root = System.getProperty("clockwork.inputRoot");
		if (root != null){
			SloganCompositionTest.root = root;
		}
	}
	
	public static void main(String[] args) throws Exception {
		new SloganCompositionTest();
		
		System.out.println("- reading from input path: "+root+fileName);
		
		// processing query
		queryConfig = initQueryConfig(args);

		// for reading records
		RecordsReader<Object> recordsReader = initRecordReader(queryConfig);
		
		// passing the records reader as it can contain header with the format specs
		LogEventFactory logEventFactory = initLogEventFactory(queryConfig,recordsReader);
		
		// output writer
		initOutputWriter(queryConfig);
		
        // Mapper output is an Object key with a map of column results; reducer output is the group
        // key with its totals.
        Execution<Object, Object, Object, Map<Object,Object>> execution 
        = Execution.<Object, Object, Object, Map<Object,Object>>newBuilder()
        .mapper(new SelectMapper<Object, Object>(queryConfig,logEventFactory))
        .reducer(new GroupByReducer(queryConfig)) 
        .partitioner(new SortingPartitioner<Object, Map<Object, Object>>() {

            @Override
            protected void send_(Object key, Map<Object, Object> value)
                    throws Exception {
            	if (bDebug){
	                System.out.println("  key: " + key);
	                for (Map.Entry<Object, Object> entry : value.entrySet()){
	                	System.out.println("     "+entry.getKey()+" : "+entry.getValue());
	                }
            	}
            	
            	// Only groups have a group event; without GROUP BY each row keeps its record number.
            	if (bAppend && queryConfig.hasGroupBy()){
            		appendWithGroupEvent(key,value);
            	}
            	
            }
        }).build();

        long counter = 0;
        Object record = recordsReader.readRecord();
        for (; record != null; record = recordsReader.readRecord()) {
            // Keys start at 0 and rise by one per record; without GROUP BY they become the output
            // keys.
            execution.emit(new Long(counter++), record);
        }

        execution.close();
        System.out.println("END");
	}
	
	public static void appendWithGroupEvent(Object key, Map<Object, Object> value) throws Exception{
		
		// Even a single-column key is split, e.g. key "x:3" with GROUP BY "a,c" gives a="x" and
		// c="3", both as Strings.
		String[] groupColumns = key.toString().split(SelectMapper.COMPOUND_KEY_DELIMITER);
		// A group value containing the delimiter yields extra parts and fails this count check.
		if (groupColumns.length != queryConfig.getGroupExpr().length){
			throw new Exception("reducer emitted wrong number of group keys");
		}
		
		// builds the output record from the group keys and the aggregation values
		Map<Object,Object> outputRecord = new HashMap<Object, Object>();
		for (int i=0; i<queryConfig.getGroupExpr().length; i++){
			outputRecord.put(queryConfig.getGroupExpr()[i],groupColumns[i]);
		}
		for (Map.Entry<Object, Object> entry : value.entrySet()){
			outputRecord.put(entry.getKey(),entry.getValue());
		}	
	}
	
	private static QueryConfig initQueryConfig(String[] args){
		
		String selectExpr = null;
		String whereExpr = null;
		String groupExpr = null;
		String havingExpr = null;
		
		int i = 0;
		// Expected order: SELECT expr [WHERE expr] [GROUP BY expr] [HAVING expr], then -a or -d.
		// Each keyword needs a following argument. A missing SELECT leaves a null that QueryConfig's
		// split throws on; without GROUP BY the query has no groups.
		if (args.length-i > 1 && args[i].equalsIgnoreCase("SELECT")){
			// E.g. SELECT "a,SUM(b)" GROUP BY a -d: the select takes args[1], the group check
			// reads args[2] to args[4], i becomes 5, and the loop sets bDebug.
			selectExpr = args[++i];
			i++;
			
			if (args.length-i > 1 && args[i].equalsIgnoreCase("WHERE")){
				whereExpr = args[++i];
				i++;
			}
			if (args.length-i > 2 && args[i].equalsIgnoreCase("GROUP") && args[i+1].equalsIgnoreCase("BY")){
				groupExpr = args[i+2];
				i+=3;
			}
			if (args.length-i > 1 && args[i].equalsIgnoreCase("HAVING")){
				// i is left on the HAVING expression, so the option loop also inspects it, and it
				// only acts if it equals -a or -d.
				havingExpr = args[++i];
			}
		
			// parse options
			for (; args.length-i > 0; i++){
				if (args[i].equalsIgnoreCase("-a")){
					bAppend = true;
				}
				else if (args[i].equalsIgnoreCase("-d")){
					bDebug = true;
				}					
			}
		}
		// The final 2 is the grouping limit that GroupByReducer hands to its base class.
		QueryConfig queryConfig = new QueryConfig(selectExpr,whereExpr,groupExpr,havingExpr,
				CSVLogEventFactory.class.getName(), TextReader.class.getName(),
               CSVOutputWriter.class.getName(),2);
		
		queryConfig.print();
		
		return queryConfig;
	}
	
	static Object instantiateFromClassname(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException{
		Class<?> cls = Class.forName(className);
		// The named class needs an accessible no-argument constructor.
		return cls.newInstance();
	}
	
	public static LogEventFactory initLogEventFactory(QueryConfig queryConfig, RecordsReader<Object> recordsReader) throws Exception, InstantiationException, IllegalAccessException{ 
		LogEventFactory logEventFactory = (LogEventFactory)instantiateFromClassname(queryConfig.getLogEventFactoryName());
		// Factories implementing HasConfigInInput take their configuration from the reader, so
		// main opens the reader first.
		if (logEventFactory instanceof HasConfigInInput){
			((HasConfigInInput)logEventFactory).configureFromReader(recordsReader);
		}
		return logEventFactory;
	}
	
	public static RecordsReader<Object> initRecordReader(QueryConfig queryConfig) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException{
		RecordsReader<Object> reader = (RecordsReader<Object>)instantiateFromClassname(queryConfig.getRecordsReaderName());
		// root and fileName are joined directly, so root needs its trailing separator.
		reader.init(root+fileName);
		return reader;
	}
	
	public static OutputWriter initOutputWriter(QueryConfig queryConfig) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException{
		// Only creates the writer; nothing here gives it a destination.
		return (OutputWriter)instantiateFromClassname(queryConfig.getOutputWriterName());
	}
	
}
