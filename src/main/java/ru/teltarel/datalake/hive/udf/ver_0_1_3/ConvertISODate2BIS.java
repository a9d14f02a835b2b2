/*
 * Converts a Hive DATE, or a string that can be read as a date, into the BIS integer form (year -
 * 1900) * 10000 + month * 100 + day. The result is returned as a string. initialize builds a date
 * converter once, and evaluate applies it to each row. Dates before 1900 give NULL, and results
 * above Const.BIS_MAXDATE are capped at that value.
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
import org.apache.hadoop.io.Text;

import ru.teltarel.datalake.hive.udf.ver_0_1_3.entities.Const;

@UDFType(deterministic = true)
@Description(name = "iso_date_to_bis", value = "convert iso date " +
        "to BIS decimal format")
public class ConvertISODate2BIS extends GenericUDF {
    /**
     * Turns DATE, string or NULL input into a DateWritableV2; it is set in initialize and read in
     * evaluate.
     */
    private transient ObjectInspectorConverters.Converter inputConverter;
    /**
     * Reused across rows; each call overwrites the text returned by the previous one.
     */
    private final Text output = new Text();

    @Override
    public ObjectInspector initialize(ObjectInspector[] args) throws
            UDFArgumentException {

        checkArgsSize(args, 1, 1);

        checkArgPrimitive(args, 0);

        PrimitiveObjectInspector argOI =
                (PrimitiveObjectInspector) args[0];
        PrimitiveObjectInspector.PrimitiveCategory inputType =
                argOI.getPrimitiveCategory();

        switch (inputType) {
            case VOID:
            case DATE:
            case STRING:
            case VARCHAR:
            case CHAR:
                inputConverter = ObjectInspectorConverters.getConverter(args[0],
                        PrimitiveObjectInspectorFactory.writableDateObjectInspector);
                break;
            default:
                throw new UDFArgumentTypeException(0, String.format(
                        "%s only takes DATE/STRING types, got %s",
                        getFuncName(), inputType));
        }

        return PrimitiveObjectInspectorFactory.writableStringObjectInspector;

    }


    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {

        //args[0] - DATE

        Object value = args[0].get();

        if (value == null) {
            return null;
        }

        value = inputConverter.convert(value);

        if (value == null) {
            return null;
        }

        Date hiveDate = ((DateWritableV2) value).get();

        // For example, 2023-01-15 gives 15 + 1 * 100 + 123 * 10000 = 1230115.
        int bisDate = hiveDate.getDay() +
                hiveDate.getMonth() * 100 +
                (hiveDate.getYear() - 1900) * 10000;

        // Any year before 1900 makes the sum negative; for example, 1899-12-31 gives -10000 + 1231
        // = -8769, which returns NULL.
        if (bisDate < 0) {
            return null;
        }

        // Late dates above the BIS maximum are capped, so no result exceeds Const.BIS_MAXDATE.
        if (bisDate > Const.BIS_MAXDATE) { //longer than in defined in BIS format
            bisDate = Const.BIS_MAXDATE;
        }

        // The number is returned as decimal text because initialize declared a string result.
        output.set(String.valueOf(bisDate));
        return output;
    }

    @Override
    public String getDisplayString(String[] strings) {
        return getStandardDisplayString(getFuncName(), strings);
    }


}
