/*
 * Two static helpers: one reads a whole stream as UTF-8 text, the other turns a DOM document into
 * XML text through a default JAXP transformer.
 */
package com.torlelin.imagestudio.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

public class FileUtils {
	public static String read(InputStream in) throws IOException {
		return IOUtils.toString(in, StandardCharsets.UTF_8);
	}

	/** The XML text of a document. */
	public static String toString(Document document) throws TransformerException {
		StringWriter out = new StringWriter();
		// A transformer built without a stylesheet copies the DOM unchanged into the writer, and
		// any failure surfaces as TransformerException.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}
}
