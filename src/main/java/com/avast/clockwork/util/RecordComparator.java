/*
 * Orders records by key alone, using ByteStringComparator's signed byte order with shorter
 * prefixes first; values and timestamps do not affect the result.
 */
package com.avast.clockwork.util;

import com.avast.clockwork.proto.Mr;

import java.io.Serializable;
import java.util.Comparator;

public class RecordComparator implements Comparator<Mr.Record>, Serializable {
	private static final long serialVersionUID = 4476764370512202715L;
	
	public static final RecordComparator INSTANCE= new RecordComparator();
	
	@Override
	public int compare(Mr.Record rec1, Mr.Record rec2) {
		return ByteStringComparator.INSTANCE.compare(rec1.getKey(), rec2.getKey());
	}

}
