/*
 * Parses a product line's XML config and runs the line as a LittleProxy server whose filters
 * record traffic into the configured project. Status moves from IDLE to PLANTING on startPlanting,
 * back to IDLE on stopPlanting, and to ABANDONED on dispose, which is final. The lifecycle methods
 * are synchronized, so status and server change together. Every path out of planting saves the
 * project, so recorded apis reach disk.
 */
package cn.fenverel.phone.plant.impl;

import cn.fenverel.phone.plant.ProductLine;
import cn.fenverel.phone.plant.ProductLineStatus;
import cn.fenverel.phone.plant.exception.ProductLineAbandonedException;
import cn.fenverel.phone.plant.exception.StopPlantingExeption;
import cn.fenverel.phone.project.ControlledProject;
import cn.fenverel.phone.project.impl.DefaultProject;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * a product line from a config such as
 * &lt;productLine name="shop" project="projects/shop" debug="false" property="..."&gt;&lt;character&gt;console.js&lt;/character&gt;&lt;/productLine&gt;
 */
public class DefaultProductLine implements ProductLine {

    private final String configXml;

    private final String name;

    private final boolean debug;

    private final String property;

    /**
     * Text of every <character> element anywhere under the root, in document order; the array is
     * empty when there are none.
     */
    private final String[] characters;

    private final DefaultProject project;

    /**
     * Guarded by this object's lock, like server.
     */
    private ProductLineStatus status = ProductLineStatus.IDLE;

    /**
     * Null until the first startPlanting call.
     */
    private HttpProxyServer server;

    DefaultProductLine(String configXml) {
        Element root;
        try {
            // Malformed XML such as "<productLine name=" fails here and surfaces as
            // IllegalArgumentException.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(configXml))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("malformed product line config", e);
        }
        this.configXml = configXml;
        // getAttribute returns an empty string rather than null for a missing attribute, so name
        // and property are never null.
        this.name = root.getAttribute("name");
        // Anything other than a case-insensitive "true" gives false, including a missing
        // attribute.
        this.debug = Boolean.parseBoolean(root.getAttribute("debug"));
        this.property = root.getAttribute("property");
        NodeList nodes = root.getElementsByTagName("character");
        this.characters = new String[nodes.getLength()];
        for (int i = 0; i < characters.length; i++) {
            characters[i] = nodes.item(i).getTextContent();
        }
        // A relative project path resolves against the process's working directory.
        this.project = new DefaultProject(new File(root.getAttribute("project")));
    }

    static boolean isDebugEnabled(DefaultProductLine productLine) {
        return productLine.debug;
    }

    static String[] getCharacters(DefaultProductLine productLine) {
        return productLine.characters;
    }

    static String getPropertyValue(DefaultProductLine productLine) {
        return productLine.property;
    }

    String getName() {
        return name;
    }

    String getConfigXml() {
        return configXml;
    }

    @Override
    public synchronized ProductLineStatus getStatus() {
        return status;
    }

    @Override
    public synchronized void startPlanting(int port) {
        // A stopped line can be started again, which binds a fresh server; only ABANDONED is
        // refused.
        if (status == ProductLineStatus.ABANDONED) {
            throw new ProductLineAbandonedException("product line " + name + " is abandoned");
        }
        // With port 0 a free port is bound, which can be read afterwards through getPlantingPort.
        server = DefaultHttpProxyServer.bootstrap().withPort(port).withFiltersSource(new ApiFilterSource(this, project)).start();
        status = ProductLineStatus.PLANTING;
    }

    @Override
    public synchronized void stopPlanting() {
        if (status != ProductLineStatus.PLANTING) {
            throw new StopPlantingExeption("product line " + name + " is not planting");
        }
        // The project is saved on every stop, so apis recorded while planting reach
        // apis.properties.
        server.stop();
        project.save();
        status = ProductLineStatus.IDLE;
    }

    @Override
    public synchronized void dispose() {
        if (status == ProductLineStatus.ABANDONED) {
            throw new ProductLineAbandonedException("product line " + name + " is abandoned already");
        }
        // Stopping already saves, so only the non-planting path saves explicitly; either way the
        // apis file is written before the line is marked abandoned.
        if (status == ProductLineStatus.PLANTING) {
            stopPlanting();
        } else {
            project.save();
        }
        status = ProductLineStatus.ABANDONED;
    }

    @Override
    public ControlledProject getProduct() {
        return project;
    }

    @Override
    public synchronized int getPlantingPort() {
        // Valid only once startPlanting has set server.
        return server.getListenAddress().getPort();
    }
}
