/*
 * Runs the main methods of two programs with System.out captured and compares the lines they print
 * with fixed expectations. printed swaps in a UTF-8 stream, restores the real one even when the
 * program throws, then trims the text and splits it on any line break.
 */
import com.avast.clockwork.util.ConsistentHashPartitionFunction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class ProgramsTest {

    interface Program {
        void run() throws Exception;
    }

    /** The lines a program prints to System.out. */
    private static List<String> printed(Program program) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream systemOut = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            program.run();
        } finally {
            System.setOut(systemOut);
        }
        // Trimming first drops the trailing newline, so one printed line gives one element, not an
        // extra empty one.
        return Arrays.asList(out.toString("UTF-8").trim().split("\\R"));
    }

    @Test
    public void clockwisePrintsTheSumForItsFivePoints() throws Exception {
        assertEquals(Arrays.asList("63"), printed(() -> Clockwise.main(new String[0])));
    }

    @Test
    public void consistentHashPartitionFunctionPrintsEachKeysFirstByteModFour() throws Exception {
        assertEquals(Arrays.asList("3", "2", "2", "3"),
                printed(() -> ConsistentHashPartitionFunction.main(new String[0])));
    }
}
