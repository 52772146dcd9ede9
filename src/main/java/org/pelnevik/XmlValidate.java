/*
 * Checks XML files against an XSD or DTD, and rewrites a file's DOCTYPE. Command-line use runs
 * through validateAll, which builds one Validator with makeValidator and passes each file to it as
 * a SAX source from xmlSource, whose parser has external entities turned off. insertDTD streams a
 * file through StAX events, and DTDReplacer puts a fixed DOCTYPE right after the document start.
 * insertDTD2 sets the output DOCTYPE on a Transformer instead, and validateBuild parses with a
 * validating DOM builder that prints what it finds.
 */
package org.pelnevik;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlValidate {
  public static void main(String[] args) throws SAXException {
    // The first argument is the XSD location and the rest are files; with no arguments args[0]
    // throws ArrayIndexOutOfBoundsException.
    validateAll(args[0], Arrays.copyOfRange(args, 1, args.length));
  }

  /**
   * Emits the given DTD event right after START_DOCUMENT and drops any DTD from the source. For
   * input start, DTD(old), root, nextEvent yields start, DTD(new), then skips DTD(old) and returns
   * root.
   */
  public static class DTDReplacer extends EventReaderDelegate {
    private final XMLEvent dtdEvent;
    /**
     * Set when START_DOCUMENT is returned; the next nextEvent call clears it and hands out
     * dtdEvent without reading from the source.
     */
    private       boolean  sendDtd = false;

    public DTDReplacer(XMLEventReader reader, XMLEvent dtdEvent) {
      super(reader);
      // Only a real DTD event may be injected; anything else is rejected with its text as the
      // message.
      if (dtdEvent.getEventType() != XMLStreamConstants.DTD) {
        throw new IllegalArgumentException(dtdEvent.toString());
      }
      this.dtdEvent = dtdEvent;
    }

    @Override
    public XMLEvent nextEvent() throws XMLStreamException {
      if (sendDtd) {
        sendDtd = false;
        return dtdEvent;
      }
      XMLEvent event = super.nextEvent();

      if (event.getEventType() == XMLStreamConstants.START_DOCUMENT) {
        sendDtd = true; //send it for next event.

      } else if (event.getEventType() == XMLStreamConstants.DTD) {
        return super.nextEvent(); //skip the dtd declaration
      }

      return event;
    }
  }

  public static OutputStream insertDTD(String dtdPath, String file, OutputStream os) throws
          XMLStreamException {
    XMLEventFactory eventFactory = XMLEventFactory.newInstance();
    // The root name in the DOCTYPE is fixed to Employee; only the system identifier comes from
    // dtdPath.
    XMLEvent        dtdEvent     = eventFactory.createDTD(String.format("<!DOCTYPE Employee SYSTEM \"%s\">", dtdPath));

    XMLInputFactory  inputFactory  = XMLInputFactory.newInstance();
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

    try (InputStream in = new FileInputStream(file)) {
      // The file name as system ID lets relative references in the input resolve against the
      // file's location.
      XMLEventReader reader = inputFactory.createXMLEventReader(new StreamSource(in, file));
      reader = new DTDReplacer(reader, dtdEvent);

      XMLEventWriter writer = outputFactory.createXMLEventWriter(os);
      // Copies every event from the wrapped reader, so the DTD swap happens as the stream is
      // written; the file, reader and writer are closed, and the stream is flushed but left open
      // for the caller.
      try {
        writer.add(reader);
        writer.flush();
      } finally {
        writer.close();
        reader.close();
      }
    } catch (IOException e) {
      // Open or close failures are rethrown as XMLStreamException, so the method has one checked
      // exception type.
      throw new XMLStreamException(e);
    }
    return os;
  }

  public static OutputStream insertDTD2(String dtd, String file, OutputStream os) throws
          TransformerException {
    TransformerFactory factory = TransformerFactory.newInstance();
    Transformer        transformer = factory.newTransformer();
    // The serializer writes a DOCTYPE with this system identifier into the output.
    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtd);
    Source source;
    try {
      source = xmlSource(file);
    } catch (SAXException e) {
      throw new TransformerException(e);
    }
    transformer.transform(source, new StreamResult(os));
    return os;
  }

  private static Source xmlSource(String file) throws SAXException {
    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    // XSD validation matches elements by namespace, so the parser must be namespace aware.
    parserFactory.setNamespaceAware(true);
    try {
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      XMLReader reader = parserFactory.newSAXParser().getXMLReader();
      // The file string becomes the InputSource's system ID, which the parser reads as a URI or
      // path.
      return new SAXSource(reader, new InputSource(file));
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
  }


  public static void validateBuild(String dtd, String file) throws SAXException, IOException,
                                                                   ParserConfigurationException {
    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    // Validation checks the document against the DTD it declares itself; no schema is set.
    domFactory.setValidating(true);
    domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = domFactory.newDocumentBuilder();
    // The handler prints each problem and throws nothing, so DTD validity errors are reported
    // without stopping the parse.
    builder.setErrorHandler(new ErrorHandler() {
      @Override
      public void error(SAXParseException e) {
        e.printStackTrace();
      }

      @Override
      public void fatalError(SAXParseException e) {
        e.printStackTrace();
      }

      @Override
      public void warning(SAXParseException e) {
        e.printStackTrace();
      }
    });
    builder.parse(file);
  }

  public static void validate(String xsdPath, String file) throws SAXException, IOException {
    // Builds a new Validator on each call, while validateAll reuses one for all files.
    Validator validator = makeValidator(xsdPath);
    System.out.println("validate " + file);
    validator.validate(xmlSource(file));
  }

  public static void validate(Validator validator, String file) throws SAXException,
                                                                       IOException {
    validator.validate(xmlSource(file));
  }

  public static Validator makeValidator(String xsdPath) throws SAXException {
    URL xsdUrl;

    try {
      // A name without a leading slash resolves relative to the org/pelnevik package, and one with
      // a slash resolves from the classpath root. A missing resource is turned into an exception
      // so the catch moves on to the next form.
      xsdUrl = XmlValidate.class.getResource(xsdPath); //a filename inside resources folder
      if (xsdUrl == null) {
        throw new RuntimeException("Null XSD resource file");
      }
    } catch (Exception e) {
      try {
        // A plain name like "schema.xsd" has no protocol, so this constructor throws and the
        // file-path form is tried.
        xsdUrl = new URL(xsdPath); //a URL
      } catch (Exception e2) {
        try {
          xsdUrl = new File(xsdPath).toURI().toURL(); //a filepath
        } catch (Exception e3) {
          throw new RuntimeException("No validator XSD file");
        }
      }
    }

    SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    // An unreadable or invalid XSD throws SAXException here, and it reaches the caller.
    Schema        schema        = schemaFactory.newSchema(xsdUrl);
    Validator     validator     = schema.newValidator();
    System.out.println("* validate from: " + xsdUrl);
    return validator;
  }

  public static void validateAll(String xsdPath, String... files) throws SAXException {
    Validator validator = makeValidator(xsdPath);
    // A failure on one file is reported and the loop moves on to the next file.
    for (String file : files) {
      System.out.print(file);
      try {
        validate(validator, file);
        System.out.println(" ok");
      } catch (SAXException | IOException e) {
        // The error detail goes to stderr, while " invalid" ends the file's line on stdout.
        System.err.println(e);
        System.out.println(" invalid");
      }
    }
  }

}
