/*
 * Converts a BIS-format integer date, where the value is (year - 1900) * 10000 + month * 100 +
 * day, into a Hive DATE. initialize checks the argument types once and builds the converters;
 * evaluate then uses them for each row. An optional boolean second argument only matters when the
 * BIS value is zero: true yields Const.HIVE_MAXDATE, while false or missing yields NULL.
 * Const.BIS_MAXDATE is mapped straight to Const.HIVE_MAXDATE. Values that can't be read as an int
 * or don't form a valid date return NULL.
 */
package ru.teltarel.datalake.hive.udf.ver_0_1_3;

import org.apache.hadoop.hive.common.type.Date;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.io.DateWritableV2;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.IntWritable;

import ru.teltarel.datalake.hive.udf.ver_0_1_3.entities.Const;

@UDFType(deterministic = true)
@Description(name = "bis_int_to_date", value = "convert date " +
        "from BIS decimal format to iso date")
public class ConvertBISDate2ISO extends GenericUDF {
    /**
     * Built in initialize for the first argument; turns any accepted numeric or string input into
     * an IntWritable.
     */
    private transient ObjectInspectorConverters.Converter inputConverter1;
    /**
     * Set only when a second argument is given; isKhdStyle reads it and nothing else does.
     */
    private transient ObjectInspectorConverters.Converter inputConverter2;
    /**
     * One writable is reused for every row, so each returned value is overwritten by the next
     * call.
     */
    private final DateWritableV2 output = new DateWritableV2();


    @Override
    public ObjectInspector initialize(ObjectInspector[] args) throws
            UDFArgumentException {

        checkArgsSize(args, 1, 2);

        checkArgPrimitive(args, 0);

        // VOID is accepted with BOOLEAN so that a NULL literal passes the type check; isKhdStyle
        // then treats it as false.
        if (args.length >= 2) {

            checkArgPrimitive(args, 1);

            PrimitiveObjectInspector argOI =
                    (PrimitiveObjectInspector) args[1];
            PrimitiveObjectInspector.PrimitiveCategory inputType =
                    argOI.getPrimitiveCategory();

            switch (inputType) {
                case VOID:
                case BOOLEAN:
                    inputConverter2 = ObjectInspectorConverters.getConverter(
                            argOI,
                            PrimitiveObjectInspectorFactory.writableBooleanObjectInspector);
                    break;
                default:
                    throw new UDFArgumentTypeException(1, String.format(
                            "%s only takes 2nd argument of BOOLEAN type, " +
                                    "got %s", getFuncName(), inputType));
            }

        }


        PrimitiveObjectInspector argOI =
                (PrimitiveObjectInspector) args[0];
        PrimitiveObjectInspector.PrimitiveCategory inputType =
                argOI.getPrimitiveCategory();

        // String and decimal inputs all go through the int converter, so evaluate only ever works
        // with an IntWritable.
        switch (inputType) {
            case VOID:
            case INT:
            case LONG:
            case STRING:
            case VARCHAR:
            case CHAR:
            case DECIMAL:
                inputConverter1 = ObjectInspectorConverters.getConverter(args[0],
                        PrimitiveObjectInspectorFactory.writableIntObjectInspector);
                break;
            default:
                throw new UDFArgumentTypeException(0, String.format(
                        "%s only takes INT/LONG/DECIMAL/STRING types, got %s",
                        getFuncName(), inputType));
        }


        return PrimitiveObjectInspectorFactory.writableDateObjectInspector;

    }


    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {

        //args[0] - BIS date: (year - 1900) * 10000 + month * 100 + day

        Object value = args[0].get();

        if (value == null) {
            return null;
        }

        // A NULL from the converter means the input could not be read as an int, and the row
        // yields NULL.
        value = inputConverter1.convert(value);

        if (value == null) {
            return null;
        }

        int bisDate = ((IntWritable) value).get();

        // Zero is handled before the arithmetic because it would otherwise give the invalid date
        // 1900-00-00.
        if (bisDate == 0) {
            if (isKhdStyle(args)) {
                output.set(Const.HIVE_MAXDATE);
                return output;
            } else {
                return null;
            }
        }

        // The BIS maximum is mapped by equality rather than by the arithmetic below, so its result
        // doesn't depend on how its digits decompose.
        if (bisDate == Const.BIS_MAXDATE) {
            output.set(Const.HIVE_MAXDATE);
        } else {
            try {
                // For example, 1230115 gives year 123 + 1900 = 2023, month 12301 % 100 = 1 and day
                // 15, so the date is 2023-01-15.
                output.set(Date.of(
                        bisDate / 10000 + 1900,
                        bisDate / 100 % 100,
                        bisDate % 100
                ));
            } catch (Throwable t) {
                // Parts that Date.of rejects, such as month 13 from 1231301, end up here and give
                // NULL instead of failing the query.
                return null;
            }
        }

        return output;
    }

    /**
     * Returns true only when a second argument exists, is non-null after conversion, and holds
     * true; every other case returns false.
     */
    private boolean isKhdStyle(DeferredObject[] args) throws HiveException {

        if (args.length >= 2) {
            Object value = args[1].get();

            if (value == null) {
                return false;
            }

            value = inputConverter2.convert(value);

            if (value == null) {
                return false;
            }

            return ((BooleanWritable) value).get();
        }

        return false;

    }


    @Override
    public String getDisplayString(String[] strings) {
        return getStandardDisplayString(getFuncName(), strings);
    }


}
