/*
 * Wraps the JAXP DOM parser, the DOM Load and Save serializer and the XOM builder behind static
 * methods that all delegate to one shared instance. That instance's constructor configures all
 * three tools with external DTD and entity loading turned off. Parsed DOM documents get an MD5
 * checksum of their source bytes stored as a root attribute. The xpath helpers quote ids, rewrite
 * paths into wildcard-prefixed form with a fallback to the original, and build positional
 * canonical paths that are cached as namespaced attributes on each element. The serializer and its
 * output object are shared fields reused by every write.
 */
package edu.cmu.smartwrap.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.Serializer;
import nu.xom.XPathContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlUtil {
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

  /**
   * Formats each byte as two hex digits. For 10, toHexString gives "a", which is padded to "00a"
   * and trimmed to "0a"; for -1 it gives "ffffffff", whose last two characters are "ff".
   */
  public String getMD5Sum(byte[] digest) {
    StringBuffer md5 = new StringBuffer();
    for(byte b: digest)
    {
        String s = "00"+Integer.toHexString(b);
        md5.append(s.substring(s.length()-2));
    }
    return md5.toString();

  }
	
  /**
   * Created when the class loads; every static method delegates to it, so the parser, builder and
   * serializer fields are shared by all callers.
   */
  protected static XmlUtil instance = new XmlUtil();
  protected Builder xomBuilder;
  protected DocumentBuilder builder;
  protected LSSerializer serializer;
  protected LSOutput lsoutput;

  protected Document _newDocument() {
    return builder.newDocument();
  }

  public static Document newDocument() {
    return instance._newDocument();
  }

  /** Parses the stream and stores its md5 checksum as an attribute of the root element */
  protected Document _parse(InputStream in) throws Exception {
    // The digest stream hashes exactly the bytes the parser reads, so the checksum is taken only
    // after parsing finishes. The caller's stream is closed here.
    MessageDigest md = MessageDigest.getInstance("MD5");
    DigestInputStream dis = new DigestInputStream(in,md);

    Document doc = builder.parse(dis);

    dis.close();
    in.close();

    doc.getDocumentElement().setAttribute("md5", getMD5Sum(md.digest()));
    return doc;
  }

  public static Document parse(InputStream in) throws Exception {
    return instance._parse(in);
  }

  public static Document parse(String s) throws Exception {
    // The string is encoded as UTF-8 bytes first, so the md5 attribute is the checksum of that
    // encoding.
    return instance._parse(new ByteArrayInputStream(s.getBytes("UTF8")));
  }

  protected nu.xom.Document _parseXOM(InputStream in) throws Exception {
    return xomBuilder.build(in);
  }

  public static nu.xom.Document parseXOM(InputStream in) throws Exception {
    return instance._parseXOM(in);
  }

  protected nu.xom.Document _parseXOM(Reader in) throws Exception {
    return xomBuilder.build(in);
  }

  public static nu.xom.Document parseXOM(Reader in) throws Exception {
    return instance._parseXOM(in);
  }

  public String _domToString(Node doc) throws Exception {
    return serializer.writeToString(doc);
  }

  public static String domToString(Node doc) throws Exception {
    return instance._domToString(doc);
  }

  public void _serialize(Document doc, OutputStream out) throws IOException {
    // The shared output object is pointed at the caller's stream only for this write and detached
    // afterwards, so it keeps no reference to that stream.
    lsoutput.setByteStream(out);
    serializer.write(doc, lsoutput);
    lsoutput.setByteStream(null);
  }

  public static void serialize(Document doc, OutputStream out) throws Exception {
    instance._serialize(doc, out);
  }

  public static void serialize(nu.xom.Document doc, OutputStream out) throws IOException {
    instance._serialize(doc, out);
  }

  public void _serialize(nu.xom.Document doc, OutputStream out) throws IOException {
    Serializer ser = new UtilSerializer(out);
    ser.write(doc);
  }

  /**
   * Writes childless elements as a start and end tag pair, for example <br></br> instead of <br/>.
   */
  public class UtilSerializer extends Serializer {
    public UtilSerializer(OutputStream out) {
      super(out);
    }

    protected void writeEmptyElementTag(Element elt) throws IOException {
        writeStartTag(elt);
        writeEndTag(elt);
    }
  }

	/**
	 * Each tool is set up in its own try block, so one failure is logged without stopping the
	 * others. A failed DOM builder or serializer leaves its field null, while the XOM builder
	 * falls back to a plain Builder without validation.
	 */
	protected XmlUtil() {
    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

    // disable fetching downloadable dtds and external entities
    try {
      builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      builder = builderFactory.newDocumentBuilder();
    } catch (Exception ex) {
      LogUtil.log(LOGGER, LogUtil.SEVERE, ex);
    }

		try {
			DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
			DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");

			serializer = impl.createLSSerializer();
			lsoutput = impl.createLSOutput();
		} catch (Exception ex) {
      LogUtil.log(LOGGER, LogUtil.SEVERE, ex);
		}

    // xom builder
    try {
      XMLReader xmlreader = XMLReaderFactory.createXMLReader();
      xmlreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // The false argument turns validation off.
      xomBuilder = new Builder(xmlreader, false);
    } catch (Exception ex) {
      LogUtil.log(LOGGER, LogUtil.SEVERE, ex);
      xomBuilder = new Builder(false);
    }
	}

  /** Quotes a value as an xpath string literal, whatever quotes it contains */
  private static String xpathLiteral(String value) {
    String text = String.valueOf(value);
    // A value without apostrophes is wrapped in them; a value that has apostrophes but no double
    // quotes is wrapped in double quotes instead.
    if (text.indexOf('\'') < 0) {
      return "'" + text + "'";
    }
    if (text.indexOf('"') < 0) {
      return "\"" + text + "\"";
    }
    // When both quote kinds are present, each apostrophe is split out as a separate double-quoted
    // piece, so a'b"c becomes concat('a',"'",'b"c').
    return "concat('" + text.replace("'", "',\"'\",'") + "')";
  }

  /** XOM xpath */
  public static Element getElementById(nu.xom.Document doc, String id) {
    String xpath = String.format("//*[@id=%s]", xpathLiteral(id));
    // The namespace context comes from the root element, so its namespace declarations are known
    // to the query; the first match in document order is returned.
    XPathContext context = XPathContext.makeNamespaceContext(doc.getRootElement());
    Nodes result = doc.getRootElement().query(xpath, context);

    if(result.size() > 0) {
      return (Element) result.get(0);
    }
    return null;
  }

  /** Uses java xpath */
  public static org.w3c.dom.Element getElementById(Document doc, String id) throws Exception {
    String xpath = String.format("//*[@id=%s]", xpathLiteral(id));
    // A new XPath object is built on each call rather than reusing the shared xpathObj.
    XPathExpression expr = XPathFactory.newInstance().newXPath().compile(xpath);
   
    NodeList elements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
    // each selected element's id attribute is checked against the search id
    for(int i=0; i < elements.getLength(); i++) {
      org.w3c.dom.Element elt = (org.w3c.dom.Element) elements.item(i);
      if(elt.getAttribute("id").equals(id)) {
        return elt;
      }
    }
    return null;
  }

  /** Fixes namespace-agnostic xpath expression to conform to namespace-aware xpath expression */
  public static String fixXPath(String input) {
    String output = input;
    output = output.replaceAll("/([^/.])", "/*:$1"); 
    LogUtil.log(LOGGER, LogUtil.TRACE, "FIX: {0} -> {1}", input, output);
    return output;
  }

  /** Shared xpath object */
  public static XPath xpathObj = XPathFactory.newInstance().newXPath();

  /**
   * Defaults the result type to a node set, so callers cast the returned object to NodeList.
   */
  public static Object queryDoc(String xpath, Node doc) throws Exception {
    return queryDoc(xpath, doc, XPathConstants.NODESET);
  }

  public static Object queryDoc(String xpath, Node doc, QName type) throws Exception {
    XPathExpression expr = null;
    
    try {
      // try the namespace-aware xpath expression
      expr = xpathObj.compile(fixXPath(xpath));
    } catch (Exception ex) {
      // fall back to the expression as given
      expr = xpathObj.compile(xpath);
    }
    // Only compile errors trigger the fallback above; errors raised while evaluating reach the
    // caller.
    return expr.evaluate(doc, type);
  }

  public static String getCanonicalXPath(Node elt)
    throws Exception
  {
    return getCanonicalXPath(elt, true);
  }


  /** 
   * Canonical xpaths are the absolute-like xpath distinguishing a particular element.
   * They use positional predicates to account for multiple instances of the same type of element.
   */
  public static String getCanonicalXPath(Node elt, boolean cacheResults) throws Exception {
    // Recursion stops at a null parent or at the document node. Both contribute an empty prefix,
    // so the finished path starts with "/".
    if (elt == null) { return ""; }
    if (elt.getNodeType() == Node.DOCUMENT_NODE) { return ""; }

    // Caching assumes elt is an element, and because of the recursion a path is stored on every
    // ancestor too. Once stored, a path is returned unchanged on later calls.
    if (cacheResults) {
      // check if cached
      String cached = ((org.w3c.dom.Element)elt).getAttributeNS("http://smartwrap.cmu.edu", "xpath");
      LogUtil.log(LOGGER, LogUtil.TRACE, "CACHED: {0} ", cached);
      if (!cached.equals("")) {
        return cached;
      }
    }

    String name = elt.getNodeName();
    // compute index of node
    int pos = 1;
    // Only preceding siblings with the same node name are counted, so text and comment nodes never
    // match an element. In <html><body><div/><p/><div/></body></html>, the second div gets
    // position 2 and the path /html[1]/body[1]/div[2].
    for(Node prev = elt.getPreviousSibling(); prev != null; prev = prev.getPreviousSibling()) {
      boolean match;

      match = true;
      match = match && prev.getNodeName().equals(name);

      pos += match ? 1 : 0;
    }

    // NOTE: attributes (id, class, custom smartwrap ones) are not considered by the canonical xpath
    String parxp = getCanonicalXPath(elt.getParentNode(), cacheResults);
    String cxpath = parxp + "/" + name + "[" + pos + "]";

    // cache the result
    if (cacheResults) {
      ((org.w3c.dom.Element)elt).setAttributeNS("http://smartwrap.cmu.edu", "xpath", cxpath);
    }
    return cxpath;
  }
}
