/*
 * Checks an XML file in one of six ways chosen by a mode string given at construction:
 * well-formedness only, DTD or XSD validation driven by the document's own declarations,
 * validation against a separately named DTD or XSD, or checking that a file is itself a valid XML
 * Schema. isValid() dispatches on the mode to one private routine. Each routine resets the shared
 * isValid flag, runs a SAX parser or a JAXP Validator, and clears the flag on any reported
 * problem. Parser callbacks go to ValidationErrorHandler, which appends line and column messages
 * to the shared errorMessages list. The DTD and internal XSD modes route entity lookups through
 * MyResolver.
 */
package com.galbelor.engine.mods.xml;

import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class SaxValidator {

	/**
	 * Written by both the catch blocks and the inner error handler and never cleared, so repeated
	 * isValid() calls keep appending; getErrorMessages hands out this same list object.
	 */
	private ArrayList<String> errorMessages;
    private String xmlFile;
    /**
     * Compared with equals against the six constants below; any other string makes isValid()
     * return false with no message added.
     */
    private String validationMethod;
    /**
     * Path or http(s) URL of the DTD or XSD; stays null when the constructor receives null, and
     * MyResolver then falls back to looking beside the XML file.
     */
    private String validationFile;
    /**
     * Shared between the validation routines and the inner handler classes; each routine sets it
     * to true first so an earlier failure does not carry over.
     */
    private boolean isValid = true;

    public static final String WELLFORMED_ONLY = "Wellformed Only";
    public static final String INTERNAL_DTD = "Internal DTD validation";
    public static final String INTERNAL_XSD = "Internal XSD validation";
    public static final String EXTERNAL_DTD = "External DTD validation";
    public static final String EXTERNAL_XSD = "External XSD validation";
    public static final String VALIDATE_SCHEMA_FILE = "Validate Schema File";


    public SaxValidator(final String xmlfile, final String validationmethod, final String xsdvalidationfile) {
        this.xmlFile = xmlfile;
        this.validationMethod = validationmethod;
        if (xsdvalidationfile != null) {
            this.validationFile = xsdvalidationfile;
        }
        this.errorMessages = new ArrayList<String>();
    }

    
    public ArrayList<String> getErrorMessages() {
        return this.errorMessages;
    }

    /**
     * Only one branch runs per call, and its routine's result is returned directly; an unmatched
     * mode leaves the default false.
     */
    public boolean isValid() {
        boolean isvalid = false;

        if (validationMethod.equals(WELLFORMED_ONLY)) {
            isvalid = this.validateForWellformednessOnly();
        } else if (validationMethod.equals(INTERNAL_DTD)) {
            isvalid = this.validateInternalDTD();
        } else if (validationMethod.equals(INTERNAL_XSD)) {
            isvalid = this.validateInternalXSD();
        } else if (validationMethod.equals(EXTERNAL_DTD)) {
            isvalid = this.validateExternalDTD();
        } else if (validationMethod.equals(EXTERNAL_XSD)) {
            isvalid = this.validateExternalXSD();
        } else if (validationMethod.equals(VALIDATE_SCHEMA_FILE)) {
            isvalid = this.validateSchemaFile();
        }


        return isvalid;
    }

    /**
     * With validation off, the parser still reports malformed markup through the handler but does
     * not check content against any DTD.
     */
    private boolean validateForWellformednessOnly() {
        this.isValid = true;
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(false);
        factory.setNamespaceAware(true);
        FileReader fr = null;
        try {
            // A FileReader decodes with the platform default charset before the parser sees the
            // text.
            fr = new FileReader(this.xmlFile);
            final InputSource inputSource = new InputSource(fr);
            final SAXParser parser = factory.newSAXParser();
            final javax.xml.parsers.SAXParser jaxpParser = parser;
            final XMLReader xmlReader = jaxpParser.getXMLReader();
            // Without a handler, recoverable SAX errors would be dropped silently; this one
            // records them and lets parsing continue.
            xmlReader.setErrorHandler(new ValidationErrorHandler());
            xmlReader.parse(inputSource);
        } catch (final FileNotFoundException fnfe) {
            this.isValid = false;
            this.errorMessages.add(fnfe.getMessage());
        } catch (final ParserConfigurationException pce) {
            this.isValid = false;
            this.errorMessages.add(pce.getMessage());
        } catch (final SAXException se) {
            this.isValid = false;
            this.errorMessages.add(se.getMessage());
        } catch (final IOException ioe) {
            this.isValid = false;
            this.errorMessages.add(ioe.getMessage());
        }
        finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (final IOException ex) {
                }
            }
        }
        return this.isValid;
    }

    private boolean validateInternalDTD() {
        this.isValid = true;
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        // Validating mode makes the parser check the document against the DTD named in its
        // DOCTYPE.
        factory.setValidating(true);
        factory.setNamespaceAware(true);
        FileReader fr = null;
        try {
            fr = new FileReader(this.xmlFile);
            final InputSource inputSource = new InputSource(fr);
            final SAXParser parser = factory.newSAXParser();
            final javax.xml.parsers.SAXParser jaxpParser = parser;
            final XMLReader xmlReader = jaxpParser.getXMLReader();
            // The resolver can swap in validationFile or a same-named file next to the XML file
            // for the declared DTD.
            xmlReader.setEntityResolver(new MyResolver());
            xmlReader.setErrorHandler(new ValidationErrorHandler());
            xmlReader.parse(inputSource);
        } catch (final FileNotFoundException fnfe) {
            this.isValid = false;
            this.errorMessages.add(fnfe.getMessage());
        } catch (final ParserConfigurationException pce) {
            this.isValid = false;
            this.errorMessages.add(pce.getMessage());
        } catch (final SAXException se) {
            this.isValid = false;
            this.errorMessages.add(se.getMessage());
        } catch (final IOException ioe) {
            this.isValid = false;
            this.errorMessages.add(ioe.getMessage());
        }
        finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (final IOException ex) {
                }
            }
        }
        return this.isValid;
    }

    private boolean validateInternalXSD() {
        this.isValid = true;
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        factory.setNamespaceAware(true);
        FileReader fr = null;
        try {
            fr = new FileReader(this.xmlFile);
            final InputSource inputSource = new InputSource(fr);
            final SAXParser parser = factory.newSAXParser();
            // Switches the validating parser from DTD to W3C XML Schema, driven by the document's
            // own schema location hints; it must be set on the parser before parse, and an
            // unsupported property surfaces as a SAXException caught below.
            parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
            final javax.xml.parsers.SAXParser jaxpParser = parser;
            final XMLReader xmlReader = jaxpParser.getXMLReader();
            xmlReader.setEntityResolver(new MyResolver());
            xmlReader.setErrorHandler(new ValidationErrorHandler());
            xmlReader.parse(inputSource);
        } catch (final FileNotFoundException fnfe) {
            this.isValid = false;
            this.errorMessages.add(fnfe.getMessage());
        } catch (final ParserConfigurationException pce) {
            this.isValid = false;
            this.errorMessages.add(pce.getMessage());
        } catch (final SAXException se) {
            this.isValid = false;
            this.errorMessages.add(se.getMessage());
        } catch (final IOException ioe) {
            this.isValid = false;
            this.errorMessages.add(ioe.getMessage());
        }
        finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (final IOException ex) {
                }
            }
        }
        
        return this.isValid;
    }

    /**
     * Runs the same steps as validateInternalDTD; the external DTD takes effect only because
     * MyResolver returns validationFile for the entity the parser requests, so the XML file still
     * needs a DOCTYPE for the resolver to be asked.
     */
    private boolean validateExternalDTD() {
        this.isValid = true;
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        factory.setNamespaceAware(true);
        FileReader fr = null;
        try {
            fr = new FileReader(this.xmlFile);
            final InputSource inputSource = new InputSource(fr);
            final SAXParser parser = factory.newSAXParser();
            final javax.xml.parsers.SAXParser jaxpParser = parser;
            final XMLReader xmlReader = jaxpParser.getXMLReader();
            xmlReader.setEntityResolver(new MyResolver());
            xmlReader.setErrorHandler(new ValidationErrorHandler());
            xmlReader.parse(inputSource);
        } catch (final FileNotFoundException fnfe) {
            this.isValid = false;
            this.errorMessages.add(fnfe.getMessage());
        } catch (final ParserConfigurationException pce) {
            this.isValid = false;
            this.errorMessages.add(pce.getMessage());
        } catch (final SAXException se) {
            this.isValid = false;
            this.errorMessages.add(se.getMessage());
        } catch (final IOException ioe) {
            this.isValid = false;
            this.errorMessages.add(ioe.getMessage());
        }
        finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (final IOException ex) {
                }
            }
        }
        return this.isValid;
    }

    private boolean validateExternalXSD() {
        this.isValid = true;
        InputStream fr = null;
        try {
            // No error handler is set on the Validator, so the first error is thrown as a
            // SAXException and only that single message, without the line and column prefix, is
            // recorded.
            final SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            fr = new FileInputStream(this.xmlFile);
            // Feeding bytes rather than characters lets the parser take the encoding from the XML
            // declaration.
            final Source xmlFileSource = new StreamSource(fr);
            Schema schema = null;
            // Any value beginning with http, including https, is loaded as a URL; anything else is
            // a file path resolved against the working directory.
            if (this.validationFile.startsWith("http")) {
                final URL url = new URL(this.validationFile);
                schema = factory.newSchema(url);
            } else {
                schema = factory.newSchema(new File(this.validationFile));
            }
            final Validator validator = schema.newValidator();
            validator.validate(xmlFileSource);
        } catch (final FileNotFoundException fnfe) {
            this.isValid = false;
            this.errorMessages.add(fnfe.getMessage());
        } catch (final SAXException se) {
            this.isValid = false;
            this.errorMessages.add(se.getMessage());
        } catch (final IOException ioe) {
            this.isValid = false;
            this.errorMessages.add(ioe.getMessage());
        }
        finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (final IOException ex) {
                }
            }
        }
        return this.isValid;
    }

    /**
     * Here xmlFile names the schema itself and validationFile is not used; a missing or unreadable
     * file is reported by newSchema as a SAXException.
     */
    private boolean validateSchemaFile() {
        this.isValid = true;
        try {
            final SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            factory.newSchema(new File(this.xmlFile));
        } catch (final SAXException se) {
            this.isValid = false;
            this.errorMessages.add(se.getMessage());
        }
        return this.isValid;
    }

    /**
     * Warnings count as failures too, and because each callback returns normally, one parse can
     * collect several messages.
     */
    private class ValidationErrorHandler implements ErrorHandler {

        public void warning(final SAXParseException exception) throws SAXException {
            isValid = false;
            errorMessages.add("Warning:  line " + Integer.toString(exception.getLineNumber()) + ", column " + Integer.toString(exception.getColumnNumber()) + " : " + exception.getMessage());
        }

        public void error(final SAXParseException exception) throws SAXException {
        	isValid = false;
        	errorMessages.add("Error:  line " + Integer.toString(exception.getLineNumber()) + ", column " + Integer.toString(exception.getColumnNumber()) + " : " + exception.getMessage());        }

        public void fatalError(final SAXParseException exception) throws SAXException {
            isValid = false;
            errorMessages.add("Fatal Error:  line " + Integer.toString(exception.getLineNumber()) + ", column " + Integer.toString(exception.getColumnNumber()) + " : " + exception.getMessage());
        }
    }

    // Uses the configured validation file if set, otherwise looks for a file: entity next to the XML file.
    private class MyResolver implements EntityResolver {

        /**
         * Returning null tells the parser to resolve the system identifier itself.
         */
        public InputSource resolveEntity(final String publicID, final String systemID) throws SAXException {
            InputSource inputsource = null;
            try {
                // An empty validationFile is treated the same as null; a non-empty one is returned
                // for every entity, whatever its identifiers.
                if (validationFile != null && validationFile.length() != 0) {
                    inputsource = new InputSource(validationFile);
                } else {
                    // Only file: identifiers are redirected. For example, a DTD at
                    // file:/x/rules.dtd with xmlFile mods/a.xml resolves to the absolute path of
                    // mods/rules.dtd.
                    if (systemID.startsWith("file:")) {
                        final File sidf = new File(systemID);
                        final String sidfName = sidf.getName();
                        final File xfile = new File(xmlFile);
                        // When xmlFile has no directory part this is null, and the File built from
                        // it names the file relative to the working directory.
                        final File baseDir = xfile.getParentFile();
                        final File valFile = new File(baseDir, sidfName);
                        inputsource = new InputSource(valFile.getAbsolutePath());
                    }	
                }
            } catch (final Exception exception) {
                // Any failure is logged, and the null result leaves resolution to the parser's
                // default.
                Log.debug(exception);
                Log.log(Log.debug, "Error: Failed to resolve: " + systemID);
                inputsource = null;
            }
            return inputsource;
        }
    }

}
