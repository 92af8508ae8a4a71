/*
 * Stand-in for the maker's commons library, written from this project's calls.
 */
package com.dalverix.commons.config;

import java.io.File;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;

public class ConfigFactory {

    /**
     * Loads an XML file from the classpath, with or without a leading "/", or else from the file
     * system.
     *
     * @return the config, or null when the file can't be found or parsed
     */
    public static Config newConfig(String name) {
        try {
            URL url = Thread.currentThread().getContextClassLoader()
                    .getResource(name.startsWith("/") ? name.substring(1) : name);
            if (url == null) {
                File file = new File(name);
                if (!file.isFile()) {
                    return null;
                }
                url = file.toURI().toURL();
            }
            return new Config(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(url.toString()).getDocumentElement());
        } catch (Exception e) {
            return null;
        }
    }
}
