/*
 * Splits a byte stream into records: getNextRaw collects bytes up to and including the record
 * terminator and counts each record it returns, and getNext wraps those bytes in a Record, echoing
 * the raw bytes to standard error before rethrowing if parsing fails.
 */
package com.norlerio.data.iso2709;

import java.io.IOException;
import java.io.InputStream;

public class RecordReader {

	private long recordCount = 0;
	private InputStream stream;
	
	
	public RecordReader(InputStream stream) {
		this.stream = stream;
	}

	public long getRecordCount() {
		return recordCount;
	}
	
	public byte[] getNextRaw() throws IOException {
		byte[] tempBuffer = new byte[99999];
		int count = 0;
		int ch;
		
		while((ch = stream.read())!=-1) {
			tempBuffer[count++] = (byte) ch;
			if(ch == Record.RECORD_TERMINATOR) {
				break;
			}
		}

		// A last record with no terminator is still returned; null means the stream had no bytes
		// left.
		if(count>0) {
			byte[] buffer = new byte[count];
			ByteArrayHelper.CopyTo(tempBuffer, buffer, 0, count);
			recordCount++;
			return buffer;
		} else {
			return null;
		}
	}

	public Record getNext() throws IOException {
		byte[] raw =  getNextRaw();
		if(raw!=null) {
			try {
				return new Record(raw);
			} catch(RuntimeException e) {
				System.err.println("***********************");
				System.err.write(raw, 0, raw.length);
				System.err.println("\n***********************");
				
				throw e;
			}
		}
		return null;
	}
}
