// Stand-in for the log-processing library (not served by any registry): the CSV result writer.
package com.avast.log.csv;

import com.avast.log.OutputWriter;

public class CSVOutputWriter implements OutputWriter {
}
