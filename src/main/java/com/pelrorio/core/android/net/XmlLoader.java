/*
 * Parses a response body as an XML DOM; its static helper is also used directly by AdmanSource.
 */
package com.pelrorio.core.android.net;

import com.pelrorio.core.net.Loader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Loads an XML document.
 */
public class XmlLoader extends Loader<Document> {

    public static Document extractDocument(InputStream is) throws Exception {
        // Builds a new factory and parser on every call. Malformed XML throws.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
    }

    @Override
    protected Document convert(byte[] body) throws Exception {
        return extractDocument(new ByteArrayInputStream(body));
    }
}
