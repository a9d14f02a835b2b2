-- Registers the functions for a session; the jar's path is given as: --hivevar udf_jar=PATH
ADD JAR ${hivevar:udf_jar};
CREATE TEMPORARY FUNCTION max_date AS 'ru.teltarel.datalake.hive.udf.ver_0_1_3.MaxDate10chars';
CREATE TEMPORARY FUNCTION ca_name AS 'ru.teltarel.datalake.hive.udf.ver_0_1_3.InitCapitals';
CREATE TEMPORARY FUNCTION iso_date_to_bis AS 'ru.teltarel.datalake.hive.udf.ver_0_1_3.ConvertISODate2BIS';
CREATE TEMPORARY FUNCTION bis_int_to_date AS 'ru.teltarel.datalake.hive.udf.ver_0_1_3.ConvertBISDate2ISO';
CREATE TEMPORARY FUNCTION last_work_day AS 'ru.teltarel.datalake.hive.udf.ver_0_1_3.LastWorkDay';
CREATE TEMPORARY FUNCTION prev_last_work_day AS 'ru.teltarel.datalake.hive.udf.ver_0_1_3.PrevLastWorkDay';
CREATE TEMPORARY FUNCTION prev_bsn_day AS 'ru.teltarel.datalake.hive.udf.ver_0_1_3.PrevBsnDay';
