/*
 * Title-cases a string one space-separated word at a time: the first character is upper-cased and
 * the rest lower-cased. Runs of spaces collapse to a single space. initialize accepts only
 * string-like input and builds a converter to text, and evaluate applies it to each row and joins
 * the rewritten words with single spaces.
 */
package ru.teltarel.datalake.hive.udf.ver_0_1_3;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.Text;

@UDFType(deterministic = true)
@Description(
        name = "ca_name",
        value = "Makes words begin with a caption letters")
public class InitCapitals extends GenericUDF {
    /**
     * Set in initialize; turns STRING, VARCHAR, CHAR or a NULL literal into Text for evaluate.
     */
    private transient ObjectInspectorConverters.Converter inputConverter;
    /**
     * Reused for every row, so each result overwrites the previous one.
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

        // Only string-like types are allowed; numbers and dates fail at query compile time, not
        // per row.
        switch (inputType) {
            case VOID:
            case STRING:
            case VARCHAR:
            case CHAR:
                inputConverter = ObjectInspectorConverters.getConverter(args[0],
                        PrimitiveObjectInspectorFactory.writableStringObjectInspector);
                break;
            default:
                throw new UDFArgumentTypeException(0, String.format(
                        "%s only takes STRING types, got %s",
                        getFuncName(), inputType));
        }

        return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
    }

    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {

        //args[0] - STRING

        Object value = args[0].get();

        if (value == null) {
            return null;
        }

        String inputStr = inputConverter.convert(value).toString();

        if (inputStr == null) {
            return null;
        }

        // Only the space character splits words, so tabs stay inside a word; empty pieces are
        // dropped. For example, "  hELLO   wORLD " becomes "Hello World", and an empty string
        // becomes "". Case changes use the default locale.
        String res = Arrays.stream(inputStr.split(" ")).filter(s -> !s.isEmpty())
                .map(s -> s.substring(0,1).toUpperCase()+s.substring(1).toLowerCase())
                .collect( Collectors.joining(" ") );

        output.set(res);

        return output;
    }

    @Override
    public String getDisplayString(String[] strings) {
        return getStandardDisplayString(getFuncName(), strings);
    }
}
