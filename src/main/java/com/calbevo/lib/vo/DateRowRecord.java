/*
 * Record of type TREND_RECORD holding a timestamp; toString renders it through the shared pattern
 * as weekday, day, month name and year.
 */
package com.calbevo.lib.vo;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class DateRowRecord extends BaseRecord {

	private static final long serialVersionUID = 1L;

    public static final SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy");
    
	public DateRowRecord( long ts ) {
		super( TREND_RECORD );
		created = ts;
	}
	
	public String toString(){
		return sdf.format( new Date( created ) );
	}

}
