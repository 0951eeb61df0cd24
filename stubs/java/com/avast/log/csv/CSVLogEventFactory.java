// Stand-in for the log-processing library (not served by any registry): parses comma-separated
// lines into log events whose properties are the columns named by the input's header line.
package com.avast.log.csv;

import com.avast.log.HasConfigInInput;
import com.avast.log.LogEvent;
import com.avast.log.LogEventFactory;
import com.avast.log.LogPropertyInfo;
import com.avast.log.RecordsReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSVLogEventFactory implements LogEventFactory<Object>, HasConfigInInput {

    private final List<LogPropertyInfo> propertyInfoList = new ArrayList<LogPropertyInfo>();

    @Override
    public void configureFromReader(RecordsReader reader) throws IOException {
        for (final String column : reader.readRecord().toString().split(",")) {
            propertyInfoList.add(new LogPropertyInfo() {
                @Override
                public String getName() {
                    return column;
                }
            });
        }
    }

    @Override
    public LogEvent parseFrom(Object input) {
        String[] fields = input.toString().split(",", -1);
        if (fields.length != propertyInfoList.size()) {
            return null;
        }
        final Map<String, Object> properties = new HashMap<String, Object>();
        for (int i = 0; i < fields.length; i++) {
            properties.put(propertyInfoList.get(i).getName(), fields[i]);
        }
        return new LogEvent() {
            @Override
            public Object getProperty(String name) {
                return properties.get(name);
            }
        };
    }

    @Override
    public List<LogPropertyInfo> getPropertyInfoList() {
        return propertyInfoList;
    }
}
