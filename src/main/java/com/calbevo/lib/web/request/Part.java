/*
 * Contract for a piece that writes itself to a stream and exposes its bytes.
 */
package com.calbevo.lib.web.request;

import java.io.IOException;
import java.io.OutputStream;

public interface Part {
	void writePart(OutputStream out) throws IOException;

	byte[] getData();
}
