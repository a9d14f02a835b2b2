/*
 * Holds two fixed upper-bound date values, one as a plain integer and one as a Hive Date.
 */
package ru.teltarel.datalake.hive.udf.ver_0_1_3.entities;

import org.apache.hadoop.hive.common.type.Date;

public final class Const {

	private Const() {}

    public static final int BIS_MAXDATE = 9999999;
    public static final Date HIVE_MAXDATE = Date.of(9999, 12, 31);
}
