package ru.teltarel.datalake.hive.udf.ver_0_1_3;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredJavaObject;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredObject;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.Text;

/**
 * Calls a function as Hive does: initialize with the arguments' ObjectInspectors, evaluate with
 * deferred values, and read the result back through the ObjectInspector that initialize returned.
 */
final class HiveCall {

    /**
     * With java inspectors, values are passed as plain String, Integer and Boolean.
     */
    static final ObjectInspector STRING = PrimitiveObjectInspectorFactory.javaStringObjectInspector;
    /**
     * The writable date inspector means DATE values must be DateWritableV2.
     */
    static final ObjectInspector DATE = PrimitiveObjectInspectorFactory.writableDateObjectInspector;
    static final ObjectInspector INT = PrimitiveObjectInspectorFactory.javaIntObjectInspector;
    static final ObjectInspector BOOLEAN = PrimitiveObjectInspectorFactory.javaBooleanObjectInspector;

    private HiveCall() {}

    /** The ObjectInspector Hive hands for a constant string, such as a folder literal. */
    static ObjectInspector constantString(String value) {
        // Only a constant inspector lets initialize see the value itself, which the folder lookups
        // need.
        return PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(
                TypeInfoFactory.stringTypeInfo, new Text(value));
    }

    /** Returns the result's text form, or null for NULL. */
    static String call(GenericUDF udf, ObjectInspector[] inspectors, Object... values)
            throws HiveException {
        // Assumes every function under test returns a primitive.
        PrimitiveObjectInspector resultInspector = (PrimitiveObjectInspector) udf.initialize(inspectors);
        DeferredObject[] args = new DeferredObject[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = new DeferredJavaObject(values[i]);
        }
        // Converts the result to its Java form, so writable and Java results compare the same way.
        Object result = resultInspector.getPrimitiveJavaObject(udf.evaluate(args));
        return result == null ? null : result.toString();
    }
}
