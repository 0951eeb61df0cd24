/*
 * Runs SloganCompositionTest.main as a command-line query over a small CSV file of orders and
 * compares the printed result from the first key line on. Each query rewrites the file, captures
 * System.out in UTF-8, restores it and checks that the output ends with END. Line separators are
 * normalized to \n, and the file is deleted after each test.
 */
package com.avast.clockwork.slogan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SloganQueryTest {

    private final File input = new File(SloganCompositionTest.root + "orders.txt");

    @AfterEach
    public void removeInput() {
        input.delete();
    }

    private String query(String... args) throws Exception {
        // The header names the columns. broken line has no amount column and appears in no result
        // below.
        Files.write(input.toPath(), Arrays.asList("country,product,amount", "US,apple,5", "US,pear,3", "CZ,apple,2",
                "CZ,plum,1", "US,fig,7", "DE,beer,4", "broken line"), StandardCharsets.UTF_8);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SloganCompositionTest.main(args);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        // The assertion message is the whole output, so a failing query shows what it printed.
        assertTrue(text.endsWith("END" + System.lineSeparator()), text);
        // Everything before the first key line is cut off, so only the grouped results and END are
        // compared.
        return text.substring(text.indexOf("  key:")).replace(System.lineSeparator(), "\n");
    }

    @Test
    public void groupByPrintsEachGroupWithItsAggregatesOfAtMostTwoRows() throws Exception {
        // US has three rows (5, 3 and 7), but only the first two count, giving COUNT 2 and SUM
        // 8.0; CZ has 2 and 1 for 3.0.
        assertEquals("  key: CZ\n     COUNT(amount) : 2\n     SUM(amount) : 3.0\n"
                        + "  key: DE\n     COUNT(amount) : 1\n     SUM(amount) : 4.0\n"
                        + "  key: US\n     COUNT(amount) : 2\n     SUM(amount) : 8.0\nEND\n",
                query("SELECT", "country,SUM(amount),COUNT(amount)", "GROUP", "BY", "country", "-d"));
    }

    @Test
    public void whereAndHavingDropRowsAndGroups() throws Exception {
        // WHERE amount>1 drops CZ plum. HAVING keeps groups whose MAX is over 4: apple (5 and 2)
        // and fig 7. pear 3 and beer 4 fall out.
        assertEquals("  key: apple\n     MAX(amount) : 5.0\n  key: fig\n     MAX(amount) : 7.0\nEND\n",
                query("SELECT", "product,MAX(amount)", "WHERE", "amount>1", "GROUP", "BY", "product",
                        "HAVING", "this['MAX(amount)']>4", "-d"));
    }

    @Test
    public void aGroupKeyThatSplitsIntoMorePartsThanGroupColumnsIsAnError() throws Exception {
        Exception error = assertThrows(Exception.class, () -> query("SELECT", "country+':'+product,COUNT(amount)",
                "GROUP", "BY", "country+':'+product", "-d"));
        // country+':'+product makes keys such as US:apple, which has more parts than the single
        // group column, and the query fails with this message.
        assertEquals("reducer emitted wrong number of group keys", error.getMessage());
    }
    @Test
    public void aQueryWithoutGroupByKeepsEachRowApart() throws Exception {
        // Without GROUP BY the keys are row positions: 0 and 4 are the zero-based places of
        // US,apple,5 and US,fig,7 among the data rows, the only rows with amount above 4.
        assertEquals("  key: 0\n  key: 4\nEND\n", query("SELECT", "country,amount", "WHERE", "amount>4", "-d"));
    }

    @Test
    public void theGroupByColumnsAloneFormTheKeyWhereverTheyStandInTheSelectList() throws Exception {
        // amount outside an aggregate does not join the key; only the GROUP BY column country
        // does.
        assertEquals("  key: CZ\n     SUM(amount) : 3.0\n  key: DE\n     SUM(amount) : 4.0\n"
                        + "  key: US\n     SUM(amount) : 8.0\nEND\n",
                query("SELECT", "amount,SUM(amount),country", "GROUP", "BY", "country", "-d"));
        // Two group columns join into a colon-separated key in GROUP BY order, country then
        // product, even though product is listed first.
        assertEquals("  key: CZ:apple\n  key: CZ:plum\n  key: DE:beer\n  key: US:apple\n  key: US:fig\n"
                        + "  key: US:pear\nEND\n",
                query("SELECT", "product,country", "GROUP", "BY", "country,product", "-d"));
    }
}
