/*
 * Returns a constant Hive DATE, Const.HIVE_MAXDATE, and takes no arguments. Its annotations tell
 * Hive that the value never changes within a query and has only one distinct value.
 */
package ru.teltarel.datalake.hive.udf.ver_0_1_3;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.NDV;
import org.apache.hadoop.hive.serde2.io.DateWritableV2;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

import ru.teltarel.datalake.hive.udf.ver_0_1_3.entities.Const;

/**
 * Both deterministic and runtimeConstant are true, and maxNdv is 1, so Hive may treat every call
 * as the same single value.
 */
@UDFType(deterministic = true, runtimeConstant = true)
@NDV(maxNdv = 1)
@Description(name = "max_date", value = "return constatnt date DATE'9999-12-31'")
public class MaxDate10chars extends GenericUDF {
    private final DateWritableV2 output = new DateWritableV2();

    @Override
    public ObjectInspector initialize(ObjectInspector[] args) throws
            UDFArgumentException {
        // Any argument fails at compile time, since exactly zero are allowed.
        checkArgsSize(args, 0, 0);
        return PrimitiveObjectInspectorFactory.writableDateObjectInspector;
    }

    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {
        // The same writable is set and returned on every call.
        output.set(Const.HIVE_MAXDATE);
        return output;
    }

    @Override
    public String getDisplayString(String[] strings) {
        return getStandardDisplayString(getFuncName(), strings);
    }
}
