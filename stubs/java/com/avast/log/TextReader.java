// Stand-in for the log-processing library (not served by any registry): reads the lines of a text
// file as records.
package com.avast.log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class TextReader implements RecordsReader<Object> {

    private BufferedReader reader;

    @Override
    public void init(String path) throws IOException {
        reader = new BufferedReader(new FileReader(path));
    }

    @Override
    public Object readRecord() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            reader.close();
        }
        return line;
    }
}
