/*
 * Tests the three calendar lookups (LastWorkDay, PrevLastWorkDay and PrevBsnDay) against ORC files
 * written once into a shared temporary folder. writeCalendar builds two child folders and makes
 * one older than the other. Each test then calls a function through HiveCall, passing the folder
 * as a constant second argument. The expected dates follow from which rows carry type 248 and a
 * zero holiday flag. One test round-trips each function through Hive's plan serialization, and the
 * last checks the error for a folder without the calendar children.
 */
package ru.teltarel.datalake.hive.udf.ver_0_1_3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.teltarel.datalake.hive.udf.ver_0_1_3.HiveCall.DATE;
import static ru.teltarel.datalake.hive.udf.ver_0_1_3.HiveCall.STRING;
import static ru.teltarel.datalake.hive.udf.ver_0_1_3.HiveCall.call;
import static ru.teltarel.datalake.hive.udf.ver_0_1_3.HiveCall.constantString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.Date;
import org.apache.hadoop.hive.ql.exec.SerializationUtilities;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.Writer;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.io.DateWritableV2;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three lookups against a small NCI_MSR calendar: an older x_loc1 child, which must not be
 * read, and a newer x_snp child. Rows hold 33 string fields; only msr_prd_tp_id (2), eff_dt (3)
 * and co_hol_f (32) are filled.
 */
class CalendarLookupTest {

    @TempDir
    static File calendar;

    /**
     * Set by writeCalendar before any test runs; every two-argument lookup reads it.
     */
    private static String folder;

    @BeforeAll
    static void writeCalendar() throws Exception {
        File loc1 = writeOrc("x_loc1", "248 2024-03-29 0");
        File snp = writeOrc("x_snp",
                "248 2024-02-28 0", "248 2024-02-29 0", "250 2024-03-01 0",
                "248 2024-03-27 0", "248 2024-03-28 0", "248 2024-03-29 1");
        long now = System.currentTimeMillis();
        // 86,400,000 ms is one day, so x_snp is the newer child. The two children disagree about
        // 2024-03-29 (0 in x_loc1, 1 in x_snp), so the assertions show which one was read.
        loc1.setLastModified(now - 86_400_000L);
        snp.setLastModified(now);
        // The file: scheme gives the folder as a Hadoop path on the local file system.
        folder = "file:" + calendar.getAbsolutePath();
    }

    /** Each row is "msr_prd_tp_id eff_dt co_hol_f". */
    private static File writeOrc(String child, String... rows) throws Exception {
        // The names f0 to f32 only fix the column count; data is placed by position.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 33; i++) {
            names.add("f" + i);
        }
        ObjectInspector rowInspector = ObjectInspectorFactory.getStandardStructObjectInspector(names,
                Collections.nCopies(33, PrimitiveObjectInspectorFactory.javaStringObjectInspector));
        File dir = new File(calendar, child);
        Writer writer = OrcFile.createWriter(new Path(new File(dir, "part-0.orc").toURI()),
                OrcFile.writerOptions(new Configuration()).inspector(rowInspector));
        for (String row : rows) {
            // Splits on single spaces, so each row needs exactly three tokens or the index reads
            // below fail.
            String[] f = row.split(" ");
            // Columns that are not filled hold empty strings, not nulls.
            List<Object> fields = new ArrayList<>(Collections.nCopies(33, ""));
            fields.set(2, f[0]);
            fields.set(3, f[1]);
            fields.set(32, f[2]);
            writer.addRow(fields);
        }
        // Closing writes the ORC footer; without it the file cannot be read.
        writer.close();
        // Returns the child folder, not the ORC file, so writeCalendar can set the folder's
        // modification time.
        return dir;
    }

    private static String lookup(GenericUDF udf, String date, String dir) throws HiveException {
        // The folder goes in twice: as a constant-string inspector, as Hive gives for a literal,
        // and as the Text value being evaluated.
        return call(udf, new ObjectInspector[] {STRING, constantString(dir)}, date, new Text(dir));
    }

    private static String lookup(GenericUDF udf, String date) throws HiveException {
        return lookup(udf, date, folder);
    }

    @Test
    void lastWorkDaySkipsHolidaysInTheNewestChild() throws Exception {
        // March's last day, 2024-03-29, is a holiday in x_snp, so the 28th is expected. December
        // has no rows, and its last day, 2024-12-31, is expected.
        assertEquals("2024-03-28", lookup(new LastWorkDay(), "2024-03-15"));
        assertEquals("2024-12-31", lookup(new LastWorkDay(), "2024-12-05"));
    }

    @Test
    void prevLastWorkDayTakesThePrecedingMonth() throws Exception {
        // Passes a DATE rather than a string. From 2024-03-31 the preceding month is February,
        // whose last row, 2024-02-29, is a workday of type 248.
        assertEquals("2024-02-29", call(new PrevLastWorkDay(), new ObjectInspector[] {DATE, constantString(folder)},
                new DateWritableV2(Date.of(2024, 3, 31)), new Text(folder)));
        // January looks back to December 2023, which has no rows, so that month's last day is
        // expected.
        assertEquals("2023-12-31", lookup(new PrevLastWorkDay(), "2024-01-15"));
    }

    @Test
    void prevBsnDayTakesStrictlyEarlierDayRecords() throws Exception {
        assertEquals("2024-03-27", lookup(new PrevBsnDay(), "2024-03-28"));
        // From 2024-03-27 the 2024-03-01 row is passed over because its type is 250, not 248,
        // which leaves 2024-02-29.
        assertEquals("2024-02-29", lookup(new PrevBsnDay(), "2024-03-27"));
    }

    /** Hive ships each function to its tasks inside the Kryo-serialized plan. */
    @Test
    void lookupsSurviveHivesPlanSerialization() throws Exception {
        // Each function is serialized before initialize is ever called on it. The copy must then
        // give the same answer for 2024-03-28 as the original.
        for (GenericUDF udf : new GenericUDF[] {new LastWorkDay(), new PrevLastWorkDay(), new PrevBsnDay()}) {
            ByteArrayOutputStream plan = new ByteArrayOutputStream();
            SerializationUtilities.serializePlan(udf, plan);
            GenericUDF shipped = SerializationUtilities.deserializePlan(
                    new ByteArrayInputStream(plan.toByteArray()), udf.getClass());
            assertEquals(lookup(udf, "2024-03-28"), lookup(shipped, "2024-03-28"));
        }
    }

    @Test
    void folderWithoutCalendarChildFails(@TempDir File empty) {
        // A fresh empty temporary folder has neither child, so the lookup must fail with a message
        // naming loc1 and loc2.
        HiveException e = assertThrows(HiveException.class,
                () -> lookup(new PrevBsnDay(), "2024-03-28", empty.toString()));
        assertTrue(e.getMessage().contains("loc1 and loc2"));
    }
}
