/*
 * Turns watchlists into UTF-8 XML bytes for upload. export builds a DOM with the root path
 * Settings then Watchlists. It adds one WList element for each watchlist that has instruments,
 * with one row per instrument. It then writes the tree by hand with Android's XmlSerializer. WList
 * and row children already under a node are keyed by name and by conidEx, so an element already
 * there is reused instead of created again.
 */
package atws.shared.activity.watchlistsync;

import android.util.Xml;

import app.LogUtils;
import app.StringUtils;

import atws.shared.persistent.WatchlistPersistentItem;

import contract.ComboContract;

import app.quote.QuotePersistentItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public final class WatchlistXmlWriter {
    /**
     * Element names from the document root down to the node that holds the WList elements.
     */
    private static final String[] rootTags = new String[]{"Settings", "Watchlists"};

    public static byte[] export(Vector<WatchlistPersistentItem> watchlists) throws IOException, ParserConfigurationException {
        final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        final Document doc = builder.newDocument();
        // On the new, empty document this creates Settings with a Watchlists child and returns the
        // Watchlists element.
        final Node node = ensureChildPath(doc, doc, rootTags);
        syncWatchlists(doc, node, watchlists);
        return serialize(doc);
    }

    private static byte[] serialize(Document doc) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        serializer.setOutput(outputStream, "UTF-8");
        serializer.startDocument("UTF-8", null);
        // Only the first child of the document, the Settings element, is written; writeNode
        // recurses from there.
        writeNode(serializer, doc.getFirstChild());
        serializer.endDocument();
        // The text copy serves only the verbose log; the caller receives the bytes from the
        // stream.
        String contents = outputStream.toString();
        if (LogUtils.isVerbose()) {
            LogUtils.logRecord("Watchlists upload file contents \n");
            LogUtils.logRecord(contents);
        }
        return outputStream.toByteArray();
    }

    /**
     * Writes the start tag, each attribute and then each child depth first before the end tag, so
     * the DOM nesting is kept in the output.
     */
    private static void writeNode(XmlSerializer serializer, final Node node) throws IOException {
        serializer.startTag(node.getNamespaceURI(), node.getNodeName());
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null && attributes.getLength() > 0) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                serializer.attribute(attr.getNamespaceURI(), attr.getNodeName(), attr.getNodeValue());
            }
        }
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            writeNode(serializer, nodeList.item(i));
        }
        serializer.endTag(node.getNamespaceURI(), node.getNodeName());
    }

    private static void syncWatchlists(Document doc, final Node rootNode, Vector<WatchlistPersistentItem> watchlists) {
        // Keyed by the name attribute. Matching WList children are detached here and re-added
        // below in the order of the input list.
        final Map<String, Element> watchLists = new HashMap<>();
        NodeList nodeList = rootNode.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (LogUtils.equalsString("WList", node.getNodeName())) {
                Element element = (Element) node ;
                String wListName = element.getAttribute("name");
                if (LogUtils.isNotEmpty(wListName)) {
                    watchLists.put(wListName, element);
                    rootNode.removeChild(node);
                }
            }
        }
        // Watchlists with an empty instrument list get no WList element at all.
        for (WatchlistPersistentItem protoWatchlist : watchlists) {
            if (LogUtils.isEmptyList(protoWatchlist.getInstruments())) {
                continue;
            }
            // An existing element with the same name is reused, otherwise a new WList carrying
            // that name is made; either one is appended after its rows are synced.
            Element element = watchLists.get(protoWatchlist.getName());
            if (element == null) {
                element = doc.createElement("WList");
                element.setAttribute("name", protoWatchlist.getName());
            }
            syncRows(doc, element, protoWatchlist);
            rootNode.appendChild(element);
        }
    }

    private static void syncRows(Document doc, final Element element, WatchlistPersistentItem protoWatchlist) {
        // Keyed by the conidEx attribute, as syncWatchlists keys WList elements by name.
        Map<String, Element> instruments = new HashMap<String, Element>();
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (LogUtils.equalsString("row", node.getNodeName())) {
                Element row = (Element) node;
                String conidEx = row.getAttribute("conidEx");
                if (LogUtils.isNotEmpty(conidEx)) {
                    instruments.put(conidEx, row);
                    element.removeChild(node);
                }
            }
        }
        for (QuotePersistentItem instrument : protoWatchlist.getInstruments()) {
            ComboContract conIdEx = instrument.getConIdEx();
            String combodName = conIdEx.getFullName();
            Element row = instruments.get(combodName);
            // For a contract with a trading class, a new row gets conidEx from the conId and
            // symbol and conidEx2 with the full name; otherwise only conidEx, holding the full
            // name.
            if (row == null) {
                row = doc.createElement("row");
                if (conIdEx.hasTradingClass()) {
                    row.setAttribute("conidEx", StringUtils.concat(conIdEx.getConId(), conIdEx.getSymbol()));
                    row.setAttribute("conidEx2", combodName);
                } else {
                    row.setAttribute("conidEx", combodName);
                }
            }
            // Each row, found or new, is appended, so rows follow the instrument order.
            element.appendChild(row);
        }
    }

    /**
     * For each name in path, the first child with that name is reused, or else a new element is
     * appended, and the last node reached is returned. For example, the path {"Settings",
     * "Watchlists"} on a document that has Settings but no Watchlists reuses Settings and creates
     * Watchlists under it.
     */
    private static Node ensureChildPath(Document doc, Node node, String[] path) {
        for (int i = 0; i < path.length; i++) {
            String name = path[i];
            Node child = null;
            NodeList nodeList = node.getChildNodes();
            for (int j = 0; j < nodeList.getLength(); j++) {
                child = nodeList.item(j);
                if (LogUtils.equalsString(child.getNodeName(), name)) {
                    break;
                } else {
                    child = null;
                }
            }
            // child is null only when the scan found no match, because each non-matching candidate
            // is reset to null.
            node = child == null ? node.appendChild(doc.createElement(name)) : child;
        }
        return node;
    }
}
