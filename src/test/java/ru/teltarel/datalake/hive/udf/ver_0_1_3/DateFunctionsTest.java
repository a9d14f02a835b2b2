/*
 * Checks the single-value date and text functions through HiveCall. It covers the fixed maximum
 * date, word capitalisation, and conversion between ISO dates and the seven-digit form the tests
 * call BIS. It also checks that wrong argument types are refused at initialize, before any
 * evaluate.
 */
package ru.teltarel.datalake.hive.udf.ver_0_1_3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ru.teltarel.datalake.hive.udf.ver_0_1_3.HiveCall.BOOLEAN;
import static ru.teltarel.datalake.hive.udf.ver_0_1_3.HiveCall.DATE;
import static ru.teltarel.datalake.hive.udf.ver_0_1_3.HiveCall.INT;
import static ru.teltarel.datalake.hive.udf.ver_0_1_3.HiveCall.STRING;
import static ru.teltarel.datalake.hive.udf.ver_0_1_3.HiveCall.call;

import org.apache.hadoop.hive.common.type.Date;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.serde2.io.DateWritableV2;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.junit.jupiter.api.Test;

class DateFunctionsTest {

    @Test
    void maxDateIsTheLastDayOf9999() throws Exception {
        // Called with no arguments at all.
        assertEquals("9999-12-31", call(new MaxDate10chars(), new ObjectInspector[0]));
    }

    @Test
    void caNameCapitalisesEachWordAndFoldsSpaces() throws Exception {
        // Leading and repeated spaces collapse away, and each word gets one capital with the rest
        // lowered.
        assertEquals("Ivan Petrov", call(new InitCapitals(), new ObjectInspector[] {STRING}, "  iVAN   petrov"));
    }

    @Test
    void isoDateToBisCountsYearsFrom1900() throws Exception {
        // Year 2024 minus 1900 is 124, followed by month 03 and day 15, which gives 1240315.
        assertEquals("1240315", call(new ConvertISODate2BIS(), new ObjectInspector[] {STRING}, "2024-03-15"));
    }

    @Test
    void isoDateToBisHasNoFormBefore1900AndCapsFrom2900() throws Exception {
        ObjectInspector[] date = {DATE};
        assertNull(call(new ConvertISODate2BIS(), date, new DateWritableV2(Date.of(1899, 12, 31))));
        // 2900 would need an offset of 1000 and eight digits, so the form is capped at 9999999;
        // 1899 has no offset and gives null.
        assertEquals("9999999", call(new ConvertISODate2BIS(), date, new DateWritableV2(Date.of(2900, 1, 1))));
    }

    @Test
    void bisIntToDateReadsYearMonthAndDay() throws Exception {
        assertEquals("2024-03-15", call(new ConvertBISDate2ISO(), new ObjectInspector[] {INT}, 1240315));
    }

    @Test
    void bisIntToDateGivesNullForNoDateOrAnImpossibleOne() throws Exception {
        ObjectInspector[] intOnly = {INT};
        assertNull(call(new ConvertBISDate2ISO(), intOnly, 0));
        // 1241315 reads as month 13, so the result is null rather than rolled over into another
        // year.
        assertNull(call(new ConvertBISDate2ISO(), intOnly, 1241315));
        // A true second argument turns 0 into the maximum date instead of null.
        assertEquals("9999-12-31", call(new ConvertBISDate2ISO(), new ObjectInspector[] {INT, BOOLEAN}, 0, true));
    }

    @Test
    void refusedArgumentTypesFailAtInitialize() {
        assertThrows(UDFArgumentTypeException.class, () -> new InitCapitals().initialize(new ObjectInspector[] {INT}));
        assertThrows(UDFArgumentTypeException.class, () -> new ConvertISODate2BIS().initialize(new ObjectInspector[] {INT}));
        assertThrows(UDFArgumentTypeException.class, () -> new ConvertBISDate2ISO().initialize(new ObjectInspector[] {DATE}));
        // The second argument is refused when it is a string rather than a boolean.
        assertThrows(UDFArgumentTypeException.class,
                () -> new ConvertBISDate2ISO().initialize(new ObjectInspector[] {INT, STRING}));
        assertThrows(UDFArgumentTypeException.class, () -> new LastWorkDay().initialize(new ObjectInspector[] {INT}));
    }
}
