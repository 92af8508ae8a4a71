/*
 * Stand-in for the maker's commons library, written from this project's calls.
 */
package com.dalverix.commons.lang;

import java.net.URL;
import java.util.HashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the message templates of the registered files, read from the classpath in the form
 * &lt;set id="..."&gt;&lt;exception code="..."&gt;template&lt;/exception&gt;&lt;/set&gt;.
 */
public class ExceptionRegistry {

    //set.code | template
    private static HashMap templates = new HashMap();

    /**
     * Loads a message file from the classpath. A missing file registers nothing; a malformed one
     * fails.
     */
    public static synchronized void register(String resource) {
        URL url = ExceptionRegistry.class.getResource(resource);
        if (url == null) {
            return;
        }
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(url.toString()).getElementsByTagName("exception");
            for (int i = 0; i < list.getLength(); i++) {
                Element ex = (Element) list.item(i);
                String setId = ((Element) ex.getParentNode()).getAttribute("id");
                templates.put(setId + "." + ex.getAttribute("code"), ex.getTextContent().trim());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Fail to register " + resource + ": " + e.getMessage());
        }
    }

    static synchronized String getTemplate(String setId, String code) {
        return (String) templates.get(setId + "." + code);
    }
}
