/*
 * Stand-in for the maker's commons library, written from this project's calls.
 */
package com.dalverix.commons.config;

import com.dalverix.commons.collection.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One loaded XML file. Each lookup string is an XPath evaluated with the root element as context;
 * a failing lookup throws IllegalArgumentException.
 */
public class Config {

    private Element root;

    Config(Element root) {
        this.root = root;
    }

    /**
     * Lookups are always XPath in this stand-in, so the flag changes nothing.
     */
    public void enableXpath(boolean enable) {
    }

    /**
     * @return the attributes of the one element matched
     */
    public Properties getAttributes(String xpath) {
        return attributes(getElement(xpath));
    }

    private static Properties attributes(Node element) {
        NamedNodeMap map = element.getAttributes();
        Properties result = new Properties();
        for (int i = 0; i < map.getLength(); i++) {
            result.setProperty(map.item(i).getNodeName(), map.item(i).getNodeValue());
        }
        return result;
    }

    /**
     * @return a KeyValue(element name, Properties of its attributes) for each child element of the
     *         one element matched, in document order
     */
    public List getChildren(String xpath) {
        NodeList nodes = getElement(xpath).getChildNodes();
        List result = new ArrayList();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                result.add(new KeyValue(nodes.item(i).getNodeName(), attributes(nodes.item(i))));
            }
        }
        return result;
    }

    /**
     * @return the text of the first match, or null when nothing matches
     */
    public String getString(String xpath) {
        NodeList nodes = select(xpath);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /**
     * @return the text of every match, in document order
     */
    public String[] getStringArray(String xpath) {
        NodeList nodes = select(xpath);
        String[] result = new String[nodes.getLength()];
        for (int i = 0; i < result.length; i++) {
            result[i] = nodes.item(i).getTextContent();
        }
        return result;
    }

    private Element getElement(String xpath) {
        NodeList nodes = select(xpath);
        if (nodes.getLength() != 1 || !(nodes.item(0) instanceof Element)) {
            throw new IllegalArgumentException(nodes.getLength() + " elements match " + xpath);
        }
        return (Element) nodes.item(0);
    }

    private NodeList select(String xpath) {
        try {
            return (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(xpath, root, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad lookup " + xpath + ": " + e.getMessage());
        }
    }
}
