/*
 * Tests drive XmlValidate through its command line and static helpers, reading sample employee
 * documents and schemas from the test classpath and writing scratch files into a temporary
 * directory. Output printed by the code under test is caught by swapping System.out or System.err
 * around a call, so assertions can check per-file reports. The DTD tests chain insertDTD into
 * validateBuild, feeding the rewritten file back for validation.
 */
package org.pelnevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class XmlValidateTest {
  /**
   * JUnit injects a fresh temporary directory, so names such as missing.xml or none.xsd resolved
   * in it do not exist.
   */
  @TempDir
  Path dir;

  /**
   * Turns a classpath resource into a filesystem path string, since the code under test takes file
   * names; a missing resource makes getResource return null and this call throw
   * NullPointerException.
   */
  static String resource(String name) throws Exception {
    return Path.of(XmlValidateTest.class.getResource(name).toURI()).toString();
  }

  /**
   * Lets capture run lambdas that throw checked exceptions.
   */
  interface Call { void run() throws Exception; }

  /** Runs the call with System.err (or else System.out) captured and returns what it printed there. */
  static String capture(boolean err, Call call) throws Exception {
    PrintStream           original = err ? System.err : System.out;
    ByteArrayOutputStream bytes    = new ByteArrayOutputStream();
    // Autoflush keeps every printed line in the buffer before it is read.
    if (err) System.setErr(new PrintStream(bytes, true)); else System.setOut(new PrintStream(bytes, true));
    try {
      call.run();
    } finally {
      // Restored in finally so a throwing call still puts the real stream back and later output is
      // not swallowed.
      if (err) System.setErr(original); else System.setOut(original);
    }
    return bytes.toString();
  }

  @Test
  void commandLineReportsEachFileAndGoesOn() throws Exception {
    // The schema is given as a resource name, followed by one invalid, one nonexistent and one
    // valid file; the run must go on past both failures and report all three.
    String[] args = {"/employee.xsd", resource("/employee-invalid.xml"), dir.resolve("missing.xml").toString(),
                     resource("/employee.xml")};
    String out = capture(false, () -> XmlValidate.main(args));
    assertTrue(out.contains("employee-invalid.xml invalid"), out);
    assertTrue(out.contains("missing.xml invalid"), out);
    assertTrue(out.contains("employee.xml ok"), out);
  }

  @Test
  void schemaIsFoundAsResourceUrlOrPath() throws Exception {
    String xsd = resource("/employee.xsd");
    // The same schema as a classpath resource name, a file URI and a plain path.
    for (String form : new String[] {"/employee.xsd", Path.of(xsd).toUri().toString(), xsd}) {
      XmlValidate.validate(XmlValidate.makeValidator(form), resource("/employee.xml"));
    }
    assertThrows(SAXException.class, () -> XmlValidate.makeValidator(dir.resolve("none.xsd").toString()));
  }

  @Test
  void validateThrowsOnInvalidFileOnly() throws Exception {
    XmlValidate.validate("/employee.xsd", resource("/employee.xml"));
    assertThrows(SAXParseException.class,
                 () -> XmlValidate.validate("/employee.xsd", resource("/employee-invalid.xml")));
  }

  @Test
  void insertDtdReplacesTheDoctype() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    XmlValidate.insertDTD("new.dtd", resource("/employee-doctype.xml"), os);
    String out = os.toString(StandardCharsets.UTF_8);
    // (?s) lets .* span newlines; the DOCTYPE must sit right after the XML declaration and before
    // the root element.
    assertTrue(out.matches("(?s)<\\?xml[^>]*\\?><!DOCTYPE Employee SYSTEM \"new.dtd\">\\s*<Employee>.*"), out);
    assertFalse(out.contains("old.dtd"), out);
    // Whitespace between elements must pass through unchanged.
    assertTrue(out.contains("<name>Ada</name>\n  <age>36</age>\n</Employee>"), out);
    XMLEventFactory events = XMLEventFactory.newInstance();
    assertThrows(IllegalArgumentException.class,
                 () -> new XmlValidate.DTDReplacer(null, events.createComment("x")));
    Path bad = dir.resolve("bad.xml");
    // The mismatched </b> end tag makes the document malformed, so the copy must end in
    // XMLStreamException.
    Files.writeString(bad, "<Employee><name>A</b>" + "<x/>".repeat(100000) + "</Employee>");
    assertThrows(XMLStreamException.class, () -> XmlValidate.insertDTD("new.dtd", bad.toString(), os));
    // Lists this process's open descriptors through the Linux /proc filesystem; none may resolve
    // to bad.xml after the failure.
    for (File fd : new File("/proc/self/fd").listFiles()) { // the failed file is not left open
      assertFalse(fd.getCanonicalPath().equals(bad.toFile().getCanonicalPath()), fd.toString());
    }
  }

  @Test
  void insertDtd2WritesTheSystemId() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    XmlValidate.insertDTD2("new.dtd", resource("/employee.xml"), os);
    String out = os.toString(StandardCharsets.UTF_8);
    assertTrue(out.contains("<!DOCTYPE Employee SYSTEM \"new.dtd\">"), out);
    assertTrue(out.contains("<name>Ada</name>"), out);
  }

  @Test
  void validateBuildChecksAgainstTheFilesOwnDtd() throws Exception {
    String dtd = resource("/employee.dtd");
    // Each sample gets the DTD written in and is then validated; only the invalid one should print
    // a SAXParseException to System.err.
    for (String name : new String[] {"employee.xml", "employee-invalid.xml"}) {
      Path file = dir.resolve(name);
      try (OutputStream os = new FileOutputStream(file.toFile())) {
        XmlValidate.insertDTD(dtd, resource("/" + name), os);
      }
      String err = capture(true, () -> XmlValidate.validateBuild(dtd, file.toString()));
      assertEquals(name.contains("invalid"), err.contains("SAXParseException"), err);
    }
  }
}
