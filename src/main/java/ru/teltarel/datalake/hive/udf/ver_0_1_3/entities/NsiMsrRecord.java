/*
 * Turns one delimited text line into four string fields; the line constructor starts all fields
 * empty through the four-argument one and leaves them empty on null, blank or short input.
 */
package ru.teltarel.datalake.hive.udf.ver_0_1_3.entities;

public class NsiMsrRecord {
	public String eff_dt = "";
	public String cdr_yr = "";
	public String cdr_mo = "";
	public String co_hol_f = "";

	public NsiMsrRecord(String eff_dt,
                        String cdr_yr,
				        String cdr_mo,
				        String co_hol_f) {
		this.eff_dt = eff_dt;
		this.cdr_yr = cdr_yr;
		this.cdr_mo = cdr_mo;
		this.co_hol_f = co_hol_f;
	}

	public NsiMsrRecord(String line) {
		this("","","","");

		if( line == null || line.trim().isEmpty() ) {
			return;
		}

		// Fields are separated by Hive's default delimiter \x01; a complete record has at least 33 fields
		String[] s = line.split("\\x01",-1);

		// The -1 split limit keeps trailing empty fields, so a line that ends in empty fields
		// still counts all 33.
		if( s.length < 33 ) {
			return;
		}

		this.eff_dt = s[3];
		this.cdr_yr = s[7];
		this.cdr_mo = s[9];
		this.co_hol_f = s[32];
	}
}
