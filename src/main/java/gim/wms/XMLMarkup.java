package gim.wms;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *
 * Klasa umożliwiająca odczyt danych z pliku XML
 */
public class XMLMarkup {

    /**
     * The logger is named after the package, so it is shared with the other gim.wms classes.
     */
    private static final Logger log = Logger.getLogger(XMLMarkup.class.getPackage().getName());

    /**
     * Stos do przechowywania ścieżki do elementów
     */
    private static class NodeStack extends Stack<NodeWithIndex> {


        /**
         * These overrides only delegate to Stack, so behaviour is unchanged, including
         * EmptyStackException from pop or peek on an empty stack.
         */
        @Override
        public NodeWithIndex push(NodeWithIndex wb) {
            NodeWithIndex wb1 = super.push(wb);
            return wb1;
        }

        @Override
        public NodeWithIndex pop() {
            NodeWithIndex wb = super.pop();
            return wb;
        }

        @Override
        public NodeWithIndex peek() {
            NodeWithIndex wb1 = super.peek();
            return wb1;
        }
    }

    /**
     * wiązanie elementu z indeksem
     */
    private static class NodeWithIndex {
        /**
         * Position of the next child for FindChildElem() to examine, so repeated calls walk the
         * siblings in order without going back.
         */
        public int currentChildIndex = 0;
        public Node node;
        /**
         * False marks an entry pushed by FindChildElem that has not yet been entered with
         * IntoElem().
         */
        public boolean isIntoElement = true;

        public NodeWithIndex(Node node, boolean isIntoElement) {
            this.node = node;
            this.isIntoElement = isIntoElement;
        }
    }

    /**
     * Stos, gdzie przechowywane są wszystkie elementy aktualnej ścieżki
     */
    NodeStack nodeStack = new NodeStack();
    /**
     * Stays null when opening the stream or parsing failed.
     */
    private Document document;

    /**
     * Tworzy nową instancję tej klasy
     *
     * @param url adres url do zasobu XML
     * @return znacznik(null w przypadku błędu)
     */
    public static XMLMarkup CreateInstance(String url) throws SAXException, IOException, ParserConfigurationException {
        // Returns null instead of throwing when the document could not be read or parsed.
        XMLMarkup oMarkup = new XMLMarkup(url);
        if (oMarkup.document != null) {
            return oMarkup;
        } else {
            return null;
        }
    }

    /**
     * Tworzy nową instancję tej klasy
     *
     * @param url adres url dokumentu XML
     */
    private XMLMarkup(String url) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // wyłączenie zewnętrznych encji (XXE)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder parser = factory.newDocumentBuilder();
        URLConnection con = new URL(url).openConnection();
        con.setAllowUserInteraction(false);
        // Both limits are in milliseconds: 20000 gives 20 seconds to connect and 20 seconds for
        // each read.
        con.setConnectTimeout(20000);
        con.setReadTimeout(20000);
        con.setRequestProperty("User-Agent", "JOSM");
        InputStream in = null;
        try {
            in = con.getInputStream();
            if (in != null) {
                // Any failure here is caught below, so the constructor throws only for parser
                // configuration, a malformed URL, opening the connection or closing the stream.
                document = parser.parse(in);
            }
        } catch (Exception e) {
            // Every exception is logged with this message, not only timeouts; document stays null.
            log.log(Level.WARNING, "Timeout dla: " + url, e);
        } finally {
            // The stream is closed even after a failure; an IOException from close() propagates to
            // the caller.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Znajdź element
     * Pozycjonuje XMLMarker w nastepneym Elemencie(szukaj w przód)
     *
     * @return Wartość: false, gdy nie znaleziono ani jednego elementu
     *         W przeciwnym razie true.
     */
    public boolean FindElem() {

        Node node = nodeStack.isEmpty() ? null : nodeStack.peek().node;
        while (!nodeStack.isEmpty())  // jeśli stos nie jest pusty
        {
            node = node.getNextSibling();  // znajdź kolejny element
            if (node == null) return false;  // nie ma więcej elementów
            if (node.getNodeType() == Node.ELEMENT_NODE) {  // otrzymuje kolejny element
                nodeStack.push(new NodeWithIndex(node, true));
                return true;
            }
        }
        // On an empty stack the document root is pushed, so FindElem() must be called once before
        // any other navigation; until then the other methods return their empty defaults.
        nodeStack.push(new NodeWithIndex(this.document.getDocumentElement(), true));  // element główny dokumentu
        return true;
    }

    /**
     * Pobierz nazwę bieżącego elementu
     */
    public String GetTagName() {
        if (!nodeStack.isEmpty()) {
            return nodeStack.peek().node.getNodeName();
        }
        return "";
    }

    /**
     * Pobierz wartość atrybutu bieżącego elementu
     *
     * @param attrib atrubut nazwy
     * @return wartość atybutu
     */
    public String GetAttrib(String attrib, Class<?> returnType) {
        // A missing attribute or an empty stack gives "" for String and "0" for Integer or Float,
        // so numeric callers can parse the result; any other return type gets null.
        String result = null;
        if (!nodeStack.isEmpty()) {
            NamedNodeMap map = nodeStack.peek().node.getAttributes();
            result = map.getNamedItem(attrib) != null ? map.getNamedItem(attrib).getNodeValue() : null;
        }
        // Check null
        if (result == null) {
            if (returnType.equals(String.class)) return "";
            if (returnType.equals(Integer.class)) return "0";
            if (returnType.equals(Float.class)) return "0";
        }
        return result;
    }


    /**
     * Find Child Element
     * If a child element is found, last node is pushed on the node stack, but not
     * into the element, so you need to perform an IntoElem() first
     */
    public boolean FindChildElem() {
        // Each call resumes from the parent's currentChildIndex. For children [text, A, text, B]
        // the first call pushes A and sets the index to 2, the second pushes B and sets it to 4,
        // and the third returns false. The index is never reset, so a second pass over the same
        // parent finds nothing.
        if (!nodeStack.isEmpty()) {
            boolean result = false;

            NodeList list = nodeStack.peek().node.getChildNodes();
            NodeWithIndex node = nodeStack.peek();
            while (list.getLength() > node.currentChildIndex) {
                if (list.item(node.currentChildIndex).getNodeType() == Node.ELEMENT_NODE) {
                    result = true;
                    // The pushed entry is not entered yet; the caller pairs this with IntoElem()
                    // and later OutOfElem() to return to the parent.
                    nodeStack.push(new NodeWithIndex(list.item(node.currentChildIndex), false));
                    node.currentChildIndex++;
                    break;
                }
                node.currentChildIndex++;
            }

            return result;
        }
        return false;
    }

    /**
     * Wchodzi do aktualnego elementu
     */
    public void IntoElem() {
        if (!nodeStack.isEmpty()) {
            // The first IntoElem() after FindChildElem only marks the entry as entered; a further
            // call pushes the first element child.
            if (!nodeStack.peek().isIntoElement) {  // aktualny element, do którego jeszcze nie wchodzono
                nodeStack.peek().isIntoElement = true;  // oznacza wejście do elementu
            } else {  // jeśli element jest wnetrzem lub danymi
                if (!nodeStack.isEmpty() && nodeStack.peek().node.hasChildNodes()) {  // jeśli wpis ma dziecko
                    NodeList list = nodeStack.peek().node.getChildNodes();
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            NodeWithIndex n = new NodeWithIndex(node, true);
                            nodeStack.push(n);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Wychodzi z bieżącego elementu (to ostatnie jest dostępne)
     */
    public void OutOfElem() {
        if (!nodeStack.isEmpty()) {
            nodeStack.pop();
        }
    }

    /**
     * Zwraca dane z bieżącego elementu
     */
    public String GetData() {
        if (!nodeStack.isEmpty()) {

            // Only the first child node is read: for plain text content that is the text, and an
            // element child has a null value, so "" is returned.
            if (nodeStack.peek().node.getChildNodes().getLength() > 0 && nodeStack.peek().node.getChildNodes().item(0) != null) {
                return nodeStack.peek().node.getChildNodes().item(0).getNodeValue() == null ? "" : nodeStack.peek().node.getChildNodes().item(0).getNodeValue();
            }
        }
        return "";
    }

    /**
     * Szuka elementu dziecka
     *
     * @param tag nazwa elementu
     * @return Wartość: false, gdy nie znaleziono elementu
     */
    public boolean FindChildElem(String tag) {
        // Always scans from the first child, ignoring currentChildIndex, so repeated calls return
        // the same first match with that tag name.
        if (!nodeStack.isEmpty() && nodeStack.peek().node.hasChildNodes()) {  // jeśli wpis ma dziecko
            NodeList list = nodeStack.peek().node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tag)) {
                    nodeStack.push(new NodeWithIndex(node, false));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pobiera wartość atrybutu dziecka.
     *
     * @param attrib Nazwa atrybutu
     * @return wartość atybutu dla bieżącego elementu
     */
    public String GetChildAttrib(String attrib) {
        // Only the first element child is examined, whatever its name.
        if (!nodeStack.isEmpty() && nodeStack.peek().node.hasChildNodes()) {  // jeśli dziecko ma wpisy
            NodeList list = nodeStack.peek().node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NamedNodeMap map = node.getAttributes();
                    return map.getNamedItem(attrib).getNodeValue();
                }
            }
        }
        return "";
    }

    /**
     * Zwraca dane dziecka
     */
    public String GetChildData() {
        // Reads the first child node of the first element child, whatever that element's name.
        if (!nodeStack.isEmpty() && nodeStack.peek().node.hasChildNodes()) {  // jeśli istnieje dziecko
            NodeList list = nodeStack.peek().node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    return node.getChildNodes().item(0).getNodeValue();
                }
            }
        }
        return "";
    }

    // Zwraca rodzaj pozycji w pliku xml.
    static String nodeType(short type) {
        switch (type) {
            case Node.ELEMENT_NODE:
                return "Element";
            case Node.ATTRIBUTE_NODE:
                return "Attribute";
            case Node.TEXT_NODE:
                return "Text";
            case Node.CDATA_SECTION_NODE:
                return "CDATA Section";
            case Node.ENTITY_REFERENCE_NODE:
                return "Entity reference";
            case Node.ENTITY_NODE:
                return "Entity";
            case Node.PROCESSING_INSTRUCTION_NODE:
                return "Processing instruction";
            case Node.COMMENT_NODE:
                return "Comment";
            case Node.DOCUMENT_TYPE_NODE:
                return "Document type";
            case Node.NOTATION_NODE:
                return "Notation";
            default:
                return "Unidentified";
        }
    }
}
