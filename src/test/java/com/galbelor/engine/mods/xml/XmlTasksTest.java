/*
 * Tests the XML task types (validate, loop, monitor, XSL transform, XPath and XPath loop) against
 * files written under the TemporaryFolder rule. Most tests share the orders() document: two order
 * elements with id and kind attributes and item and qty children. Loops and monitors start ECHO
 * tasks whose text references the loop's variables, and log and runs show what those tasks printed
 * and how often they ran. Passing "none" or "All.none" as the task to run keeps a run from
 * triggering anything.
 */
package com.galbelor.engine.mods.xml;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.log;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.runs;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The XML types on local files; loops and monitors start ECHO tasks that print the variables they see. */
@RunWith(RobolectricTestRunner.class)
public class XmlTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 bytes and creates parent folders, so names such as "docs/a.xml" can
     * be used.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private File orders() throws Exception {
        return file("orders.xml", "<orders>\n"
                + "  <order id=\"1\" kind=\"a\"><item>pen</item><qty>2</qty></order>\n"
                + "  <order id=\"2\" kind=\"b\"><item>ink</item><qty>5</qty></order>\n"
                + "</orders>\n");
    }

    /**
     * Each ECHO task prints its text after references are resolved, so the log shows the values a
     * loop published for each pass.
     */
    private static void echo(String title, String text) {
        fresh(title);
        write(TaskTypes.ECHO, title, text);
    }

    @Test
    public void xmlValidateChecksWellformednessOrASchemaPerFile() throws Exception {
        fresh("XmlValidate");
        File a = file("docs/a.xml", "<order><qty>2</qty></order>");
        // b.xml is well formed but its qty is not an int, and c.xml never closes order, so each
        // fails a different check.
        file("docs/b.xml", "<order><qty>x</qty></order>");
        file("docs/c.xml", "<order><qty>1</qty>");
        file("docs/schema.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"order\"><xs:complexType><xs:sequence>"
                + "<xs:element name=\"qty\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element></xs:schema>");
        // WELLFORMED_ONLY ignores any schema and only parses each file.
        write(TaskTypes.XML_VALIDATE, "XmlValidate", a.getParent(), "*.xml", "", "false", SaxValidator.WELLFORMED_ONLY, "");

        // Worked case: the folder has 4 files, the "*.xml" filter tests 3, a and b parse (2 pass),
        // and c fails (1). Any failure makes the run return 1.
        assertEquals(1, run("XmlValidate"));
        assertEquals("4 3 2 1 c.xml", var("XmlValidate", "TotalFilesinFolder") + " "
                + var("XmlValidate", "TotalFilesTestedForValidation") + " " + var("XmlValidate", "FilesPassedValidation") + " "
                + var("XmlValidate", "FilesFailedValidation") + " " + var("XmlValidate", "FilenamesFailedValidation"));

        // The schema path is built from the task's own CurrentFolder variable, so it points at
        // docs/schema.xsd.
        write(TaskTypes.XML_VALIDATE, "XmlValidate", a.getParent(), "*.xml", "", "false", SaxValidator.EXTERNAL_XSD,
                "$%XmlValidate::CurrentFolder%$/schema.xsd");
        assertEquals(1, run("XmlValidate"));
        String failed = var("XmlValidate", "FilenamesFailedValidation");
        // Against the schema, b.xml also fails because "x" is not an int, so only a.xml passes.
        assertEquals("1 2", var("XmlValidate", "FilesPassedValidation") + " " + var("XmlValidate", "FilesFailedValidation"));
        assertTrue(failed, failed.contains("b.xml") && failed.contains("c.xml"));

        // With the filter narrowed to a.xml nothing fails and the run returns 0.
        write(TaskTypes.XML_VALIDATE, "XmlValidate", a.getParent(), "a.xml", "", "false", SaxValidator.EXTERNAL_XSD,
                "$%XmlValidate::CurrentFolder%$/schema.xsd");
        assertEquals(0, run("XmlValidate"));
    }

    @Test
    public void xmlLoopRunsTheTaskToRunForEachElement() throws Exception {
        fresh("XmlLoop");
        echo("XmlLoopEcho", "order $%XmlLoop::id%$: $%XmlLoop::item%$ x $%XmlLoop::qty%$");
        write(TaskTypes.XML_LOOP, "XmlLoop", orders().getPath(), "order", "XmlLoopEcho");

        // One ECHO run per order element, two in all, each seeing that element's attributes and
        // child values.
        assertEquals(0, run("XmlLoop"));
        assertEquals(2, runs("XmlLoopEcho"));
        String echoed = log("XmlLoopEcho");
        assertTrue(echoed, echoed.contains("order 1: pen x 2") && echoed.contains("order 2: ink x 5"));
        // AttributeName2 and ChildElementName2 are the second attribute (kind) and second child
        // (qty) of the order element.
        assertEquals("2 kind qty", var("XmlLoop", "TotalLoops") + " " + var("XmlLoop", "AttributeName2") + " "
                + var("XmlLoop", "ChildElementName2"));
    }

    @Test
    public void xmlMonitorRunsItsTaskWhenElementsOrAttributesMeetTheCriteria() throws Exception {
        fresh("XmlMonitor");
        echo("XmlMonitorEcho", "met");
        String path = orders().getPath();
        // qty holds 2 and 5, and ANY is met as soon as one value exceeds 3; 5 does, so the echo
        // runs.
        write(TaskTypes.XML_MONITOR, "XmlMonitor", path, "qty", "3", ">", XmlMonitorTask.ANY, "XmlMonitorEcho");

        assertEquals(-100, run("XmlMonitor"));
        assertEquals("2 5", var("XmlMonitor", "NumberOfValuesFound") + " " + var("XmlMonitor", "ElementValueSatisfyingCriteria"));
        assertEquals(1, runs("XmlMonitorEcho"));

        // ALL is not met because 2 is not greater than 3, so the run returns 0.
        write(TaskTypes.XML_MONITOR, "XmlMonitor", path, "qty", "3", ">", XmlMonitorTask.ALL, "XmlMonitorEcho");
        assertEquals(0, run("XmlMonitor"));
        // LAST tests only the last kind attribute, "b", which equals the value; "All.none" keeps
        // the echo count at 1.
        write(TaskTypes.XML_MONITOR, "XmlMonitor", path, "kind", "b", "VariablesTask.EQUALS", XmlMonitorTask.LAST, "All.none");
        assertEquals(-100, run("XmlMonitor"));
        assertEquals(1, runs("XmlMonitorEcho"));
    }

    @Test
    public void xmlLoopAndMonitorSeeTheWholeTextAroundAnEntity() throws Exception {
        fresh("XmlEntity");
        // The element text contains an entity, which must be reported as one value with "&amp;"
        // turned into "&".
        String path = file("entity.xml", "<list><e>pen &amp; ink</e></list>").getPath();
        write(TaskTypes.XML_LOOP, "XmlEntity", path, "e", "none");
        assertEquals(0, run("XmlEntity"));
        assertEquals("pen & ink", var("XmlEntity", "ElementValue"));
        // The monitor must compare that same unsplit text, so equality with "pen & ink" holds.
        write(TaskTypes.XML_MONITOR, "XmlEntity", path, "e", "pen & ink", "VariablesTask.EQUALS", XmlMonitorTask.ANY, "All.none");
        assertEquals(-100, run("XmlEntity"));
    }

    @Test
    public void xslTransformWritesTheOutputNamedAfterTheInput() throws Exception {
        fresh("XslTransform");
        File xml = orders();
        File xsl = file("list.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/><xsl:template match=\"/\">"
                + "<xsl:for-each select=\"orders/order\"><xsl:value-of select=\"item\"/>,</xsl:for-each>"
                + "</xsl:template></xsl:stylesheet>");
        // The output path is built from the input file's folder and its name without extension, so
        // orders.xml yields orders.txt beside it.
        write(TaskTypes.XSL_TRANSFORM, "XslTransform", xml.getPath(), xsl.getPath(),
                "$%XslTransform::CurrentFolder%$/$%XslTransform::CurrentXmlFileWithoutExtension%$.txt");

        assertEquals(0, run("XslTransform"));
        // The stylesheet writes each order's item followed by a comma, giving "pen,ink,".
        assertEquals("pen,ink,", new String(Files.readAllBytes(new File(tmp.getRoot(), "orders.txt").toPath()),
                StandardCharsets.UTF_8));

        // A stylesheet that does not exist makes the run return 2.
        write(TaskTypes.XSL_TRANSFORM, "XslTransform", xml.getPath(), new File(tmp.getRoot(), "none.xsl").getPath(), "out.txt");
        assertEquals(2, run("XslTransform"));
    }

    @Test
    public void xmlXPathWritesTheMatchedValues() throws Exception {
        fresh("XmlXPath", "ARRAY--XmlXPath--List");
        File out = new File(tmp.getRoot(), "items.csv");
        // The XPath selects both item elements, and their values go to items.csv one quoted value
        // per line.
        write(TaskTypes.XML_XPATH, "XmlXPath", orders().getPath(), "/orders/order/item", out.getPath());

        assertEquals(0, run("XmlXPath"));
        assertEquals("pen ink", var("XmlXPath", "FirstValue") + " " + var("XmlXPath", "LastValue"));
        assertEquals(Arrays.asList("\"pen\"", "\"ink\""), Files.readAllLines(out.toPath()));

        // a later run: the array variable holds that run's values
        assertEquals(0, run("XmlXPath"));
        // After the second run the array file still holds two rows, so a run replaces the stored
        // values rather than adding to them.
        assertEquals(Arrays.asList("\"pen\"", "\"ink\""),
                Files.readAllLines(new File(Paths.VARIABLES_FOLDER, "ARRAY--XmlXPath--List").toPath()));
    }

    @Test
    public void xmlXPathLoopRunsTheTaskToRunForEachNode() throws Exception {
        fresh("XPathLoop", "ARRAY--XPathLoop--List");
        echo("XPathLoopEcho", "id $%XPathLoop::CurrentValue%$ loop $%XPathLoop::CurrentLoop%$");
        String path = orders().getPath();
        // The XPath selects the two id attributes, so the echo runs once per node with
        // CurrentValue 1 then 2 and CurrentLoop counting from 1.
        write(TaskTypes.XML_XPATH_LOOP, "XPathLoop", path, "//order/@id", "XPathLoopEcho");

        assertEquals(0, run("XPathLoop"));
        assertEquals(2, runs("XPathLoopEcho"));
        String echoed = log("XPathLoopEcho");
        assertTrue(echoed, echoed.contains("id 1 loop 1") && echoed.contains("id 2 loop 2"));
        assertEquals("2 1 2", var("XPathLoop", "TotalLoops") + " " + var("XPathLoop", "FirstValue") + " "
                + var("XPathLoop", "LastValue"));

        // Only the order with kind b matches, so the array holds just "ink", and with "none" as
        // the task the echo count stays at 2.
        write(TaskTypes.XML_XPATH_LOOP, "XPathLoop", path, "//order[@kind='b']/item", "none");
        assertEquals(0, run("XPathLoop"));
        assertEquals(Arrays.asList("\"ink\""), Files.readAllLines(new File(Paths.VARIABLES_FOLDER, "ARRAY--XPathLoop--List").toPath()));
        assertEquals("1 2", var("XPathLoop", "TotalLoops") + " " + runs("XPathLoopEcho"));
    }
}
