/*
 * Implementers write their own XML through a supplied XmlSerializer.
 */
package com.calbevo.lib.interfaces;

import org.xmlpull.v1.XmlSerializer;

public interface XmlGenerator {

	void writeXML(XmlSerializer serializer);
}
