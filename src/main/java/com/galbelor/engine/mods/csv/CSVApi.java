/*
 * Gives numbered row and cell access to a CSV file on disk through opencsv, re-reading the file
 * from its start on every call instead of keeping rows in memory. Reads open a fresh CSVReader
 * built from this object's separator, quote, escape, skip and whitespace settings. Appends use a
 * FileWriter in append mode. Updates copy every record into a temp file beside the original, swap
 * in the new row or cell, then delete the original and rename the copy. Row and column numbers
 * start at 1, with row 1 being the first record after the skipped lines. Failures are logged and
 * come back as "", error-text arrays or false rather than as exceptions.
 */
package com.galbelor.engine.mods.csv;

import au.com.bytecode.opencsv.CSVParser;
import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

public class CSVApi {

    /**
     * Used by every reader, writer and parser this class builds, so changing it between a write
     * and a later read changes how the file splits.
     */
    private char seperatorCharacter = ',';
    private char quoteCharacter = '\"';
    /**
     * Only readers and CSVParser get this character; the writers are built with separator and
     * quote only.
     */
    private char escapeCharacter = '\\';
    private boolean strictQuotes = false;
    private boolean ignoreLeadingWhitespace = true;
    private String lineEnd = "\n";
    /**
     * Read methods pass this to CSVReader so these lines are never counted; the two update methods
     * read with 0 instead and offset their row counter, so the skipped lines are still copied into
     * the rewritten file.
     */
    private int linesSkipped = 0;
    private File csvFile = null;

    /**
     * A missing file is created empty so later reads find a file; if creation fails it is only
     * logged, and reads then fall back to their file-not-found results, such as 0 rows.
     */
    public CSVApi(final File csvfile) {
        this.csvFile = csvfile;
        if (!this.csvFile.exists()) {
            try {
                this.csvFile.createNewFile();
            } catch (IOException e) {
                Log.log(Log.debug, "Failed to create CSV File: " + this.csvFile.getAbsolutePath());
            }
        }

    }

    /**
     * Returns the cell at a 1-based row and column, or a message string when either number is
     * above the current count. Both counts are found by re-reading the file, and the column limit
     * is the width of the first record only. A row below 1 matches no record and gives "".
     */
    public synchronized String getValueAt(final int row, final int col) {
        String s = "";
        CSVReader reader = null;
        try {
            // The test is ">", so a row equal to the count is still read; for a 3-row file, row 3
            // is valid and row 4 gives "Invalid row. Total rows = 3".
            if (row > this.getRowCount()) {
                s = "Invalid row. Total rows = " + Integer.toString(this.getRowCount());
            } else if (col > this.getColumnCount()) {
                s = "Invalid column. Total columns = " + Integer.toString(this.getColumnCount());
            } else {
                int currentRow = 0;
                reader = new CSVReader(new FileReader(this.csvFile),
                        this.seperatorCharacter,
                        this.quoteCharacter,
                        this.escapeCharacter,
                        this.linesSkipped,
                        this.strictQuotes,
                        this.ignoreLeadingWhitespace);

                String[] nextLine;
                // Records are read in order until the wanted one; for "a,b,c" then "d,e,f", row 2
                // col 3 stops on the second record and returns nextLine[2], "f".
                while ((nextLine = reader.readNext()) != null) {
                    currentRow++;
                    if (currentRow == row) {
                        // A record narrower than the first one can still be asked for a wider
                        // column, e.g. "x,y" with col 3, which gives "" here rather than an index
                        // error.
                        if (nextLine.length < col) {
                            return "";
                        } else {
                            s = nextLine[col - 1];
                            break;
                        }
                    }
                }
            }

        } catch (FileNotFoundException e) {
            Log.debug(e);
            s = "";
        } catch (IOException e) {
            Log.debug(e);
            s = "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.debug(e);
                }
            }
        }

        return s;
    }

    /**
     * Renders the row with this object's separator and quote, so a parser with the same settings
     * splits it back into the same fields. Any failure gives "".
     */
    public synchronized String getRowString(final int row) {
        String s = "";
        try {
            // Error arrays from getRowArray are rendered as well, so an out-of-range row comes
            // back as a CSV line holding the "ERROR:Maximum rows=" text rather than "".
            String[] nextLine = getRowArray(row);
            StringWriter sw = new StringWriter();
            // The result is one record as CSVWriter writes it, including the writer's line
            // terminator.
            CSVWriter csvw = new CSVWriter(sw, this.seperatorCharacter, this.quoteCharacter);
            csvw.writeNext(nextLine);
            csvw.close();
            s = sw.toString();
        } catch (RuntimeException e) {
            s = "";
            Log.debug(e);
        } catch (IOException e) {
            s = "";
            Log.debug(e);
        }
        return s;

    }

    /**
     * Returns the fields of a 1-based row as parsed with this object's settings. A row above the
     * count gives a one-element array with an error message, and a row below 1 matches nothing and
     * keeps the initial {""}. Callers can only tell errors apart by inspecting the text.
     */
    public synchronized String[] getRowArray(final int row) {
        String[] out = {""};
        CSVReader reader = null;
        // The count is taken before the reader below opens, by a separate full pass over the file;
        // for 3 rows, asking for row 5 gives {"ERROR:Maximum rows=3"}.
        int maxrow = this.getRowCount();
        try {
            if (row > maxrow) {
                out = new String[]{"ERROR:Maximum rows=" + Integer.toString(maxrow)};
            } else {
                int currentRow = 0;

                reader = new CSVReader(new FileReader(this.csvFile),
                        this.seperatorCharacter,
                        this.quoteCharacter,
                        this.escapeCharacter,
                        this.linesSkipped,
                        this.strictQuotes,
                        this.ignoreLeadingWhitespace);

                String[] nextLine;
                while ((nextLine = reader.readNext()) != null) {
                    currentRow++;
                    if (currentRow == row) {
                        out = nextLine;
                        break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.debug(e);
            out = new String[]{"ERROR: File not found"};
        } catch (Exception e) {
            Log.debug(e);
            out = new String[]{"ERROR: IO error"};
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.debug(e);
                }
            }
        }
        return out;
    }

    /**
     * The text is split and written in this object's separator and quote characters. The file is
     * opened in append mode, so the new record goes after the last existing one.
     */
    public synchronized boolean AddRow(final String value) {
        boolean out = true;
        CSVWriter writer = null;
        try {
            writer = new CSVWriter(new FileWriter(csvFile, true), this.seperatorCharacter, this.quoteCharacter);
            // The text is parsed with the escape character too, so a value like a,"b,c" becomes
            // two fields, a and b,c, before being written back with quotes.
            CSVParser csvp = new CSVParser(this.seperatorCharacter, this.quoteCharacter, this.escapeCharacter);
            String[] temp = csvp.parseLine(value);
            writer.writeNext(temp);
            // Closing inside the try flushes the record so a write failure is reported as false;
            // the finally block closes again for the path where an earlier step threw.
            writer.close();
        } catch (Exception e) {
            Log.debug(e);
            out = false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    Log.debug(e);
                }
            }
        }
        return out;
    }

    /**
     * The fields are written as given, in this object's separator and quote characters, in append
     * mode, after the last existing record.
     */
    public synchronized boolean AddRow(final String[] value) {
        boolean out = true;
        CSVWriter writer = null;
        try {
            writer = new CSVWriter(new FileWriter(csvFile, true), this.seperatorCharacter, this.quoteCharacter);
            writer.writeNext(value);
            writer.close();
        } catch (Exception e) {
            Log.debug(e);
            out = false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    Log.debug(e);
                }

            }
        }
        return out;
    }

    /**
     * Replaces one whole row with the parsed text by rewriting the file through a temp copy. A row
     * above the count is refused before anything is written, and returns false after logging to
     * both outputs.
     */
    public synchronized boolean setRowString(final int row, final String value) {
        boolean isOk = true;
        File tempFile = null;
        if (row > this.getRowCount()) {
            Log.log(Log.out, "Cannot set row number:" + row + ", Total rows = " + Integer.toString(this.getRowCount()));
            Log.log(Log.debug, "Cannot set row number:" + row + ", Total rows = " + Integer.toString(this.getRowCount()));
            isOk = false;
        } else {
            try {
                // The copy is made beside the CSV file, so the rename below stays on one file system.
                tempFile = File.createTempFile(csvFile.getName(), ".tmp", csvFile.getAbsoluteFile().getParentFile());

                CSVWriter writer = null;
                CSVReader reader = null;
                try {
                    // The temp file is opened without append so it holds only what this pass
                    // copies.
                    writer = new CSVWriter(new FileWriter(tempFile, false), this.seperatorCharacter, this.quoteCharacter);
                    reader = new CSVReader(new FileReader(csvFile),
                            this.seperatorCharacter,
                            this.quoteCharacter,
                            this.escapeCharacter,
                            0,
                            this.strictQuotes,
                            this.ignoreLeadingWhitespace);

                    // The skipped lines are copied too, so the row number counts from the first
                    // line after them.
                    int currentRow = -this.linesSkipped;
                    String[] nextLine;
                    while ((nextLine = reader.readNext()) != null) {
                        currentRow++;
                        // With linesSkipped 1 and row 1, the header line is read at counter 0 and
                        // copied, and the next line at counter 1 is replaced.
                        if (currentRow == row) {
                            // The new text is split the same way AddRow(String) splits it, so
                            // quoting and escapes in value follow this object's characters.
                            CSVParser csvp = new CSVParser(this.seperatorCharacter, this.quoteCharacter, this.escapeCharacter);
                            String[] temp = csvp.parseLine(value);
                            writer.writeNext(temp);
                        } else {
                            writer.writeNext(nextLine);
                        }
                    }

                } catch (Exception e) {
                    Log.debug(e);
                    isOk = false;
                } finally {
                    // the temp file must be flushed and released before it replaces the original
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception e) {
                            Log.debug(e);
                        }
                    }

                    try {
                        if (reader != null) {
                            reader.close();
                        }
                        // On failure only the temp file is removed and the original stays as it
                        // was; on success the original is deleted so the rename can take its name.
                        if (!isOk) {
                            tempFile.delete();
                        } else if (!csvFile.delete()) {
                            Log.log(Log.debug, "Failed to delete array file: " + csvFile.getName());
                        }
                        // A failed delete or rename is only logged, and the method still returns
                        // true.
                        if (isOk && !tempFile.renameTo(csvFile)) {
                            Log.log(Log.debug, "Failed to create array file: " + csvFile.getName());
                        }
                    } catch (Exception e) {
                        Log.debug(e);
                    }
                }
            } catch (IOException e) {
                Log.debug(e);
                Log.log(Log.out, "Cannot create tempFile for:" + csvFile.getName());
                Log.log(Log.debug, "Cannot create tempFile for:" + csvFile.getName());
                isOk = false;
            }

        }

        return isOk;
    }

    /**
     * Sets one cell by rewriting the whole file through a temp copy, keeping every other field.
     * Row is checked against the record count and column against the width of the first record,
     * each by a separate pass over the file, and out-of-range numbers return false without
     * writing.
     */
    public synchronized boolean setValueAt(final int row, final int col, final String value) {
        boolean isOk = true;
        File tempFile = null;
        if (row > this.getRowCount()) {
            Log.log(Log.out, "Cannot set row number:" + row + ", Total rows = " + Integer.toString(this.getRowCount()));
            Log.log(Log.debug, "Cannot set row number:" + row + ", Total rows = " + Integer.toString(this.getRowCount()));
            isOk = false;
        } else if (col > this.getColumnCount()) {
            Log.log(Log.out, "Cannot set col number:" + col + ", Total cols = " + Integer.toString(this.getColumnCount()));
            Log.log(Log.debug, "Cannot set col number:" + col + ", Total cols = " + Integer.toString(this.getColumnCount()));
            isOk = false;
        } else {
            try {
                tempFile = File.createTempFile(csvFile.getName(), ".tmp", csvFile.getAbsoluteFile().getParentFile());

                CSVWriter writer = null;
                CSVReader reader = null;
                try {
                    // The writer is built with separator and quote only, so every copied record is
                    // re-quoted in its default style rather than kept byte for byte.
                    writer = new CSVWriter(new FileWriter(tempFile, false), this.seperatorCharacter, this.quoteCharacter);
                    reader = new CSVReader(new FileReader(csvFile),
                            this.seperatorCharacter,
                            this.quoteCharacter,
                            this.escapeCharacter,
                            0,
                            this.strictQuotes,
                            this.ignoreLeadingWhitespace);

                    // The skipped lines are copied too, so the row number counts from the first
                    // line after them.
                    int currentRow = -this.linesSkipped;
                    String[] nextLine;
                    while ((nextLine = reader.readNext()) != null) {
                        currentRow++;
                        if (currentRow == row) {
                            // A target row shorter than col throws here. The exception is caught
                            // below, and the original file is kept.
                            nextLine[col - 1] = value;
                        }

                        // Every record, changed or not, is written back in the order read, so row
                        // numbers stay the same after the rewrite.
                        writer.writeNext(nextLine);
                    }
                } catch (Exception e) {
                    Log.debug(e);
                    isOk = false;
                } finally {
                    try {
                        // Both streams are closed before the swap so the temp file is flushed and
                        // neither file is still open when it is deleted or renamed.
                        if (reader != null) {
                            reader.close();
                        }
                        if (writer != null) {
                            writer.close();
                        }
                        // Same swap as in setRowString: temp removed on failure, original deleted
                        // and temp renamed on success, with delete or rename failures only logged.
                        if (!isOk) {
                            tempFile.delete();
                        } else if (!csvFile.delete()) {
                            Log.log(Log.debug, "Failed to delete array file: " + csvFile.getName());
                        }
                        if (isOk && !tempFile.renameTo(csvFile)) {
                            Log.log(Log.debug, "Failed to create array file: " + csvFile.getName());
                        }
                    } catch (Exception e) {
                        Log.debug(e);
                    }
                }
            } catch (IOException e) {
                Log.debug(e);
                Log.log(Log.out, "Cannot create tempFile for:" + csvFile.getName());
                Log.log(Log.debug, "Cannot create tempFile for:" + csvFile.getName());
                isOk = false;
            }

        }
        return isOk;
    }

    /**
     * Counts records after the skipped lines by reading to the end; a quoted field spanning
     * several lines is part of one record. A missing file or read error gives 0, which the callers
     * above then use as the row limit. This method does not take the object lock.
     */
    public int getRowCount() {
        CSVReader reader = null;
        int currentRow = 0;
        try {

            reader = new CSVReader(new FileReader(this.csvFile),
                    this.seperatorCharacter,
                    this.quoteCharacter,
                    this.escapeCharacter,
                    this.linesSkipped,
                    this.strictQuotes,
                    this.ignoreLeadingWhitespace);

            while (reader.readNext() != null) {
                currentRow++;
            }
        } catch (FileNotFoundException e) {
            Log.debug(e);
            return 0;
        } catch (IOException e) {
            Log.debug(e);
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.debug(e);
                }
            }
        }
        return currentRow;

    }

    /**
     * Reports the width of the first record after the skipped lines only; for "a,b,c" followed by
     * "d" it returns 3, and later rows may be wider or narrower.
     */
    public int getColumnCount() {
        CSVReader reader = null;
        int currentCol = 0;
        try {

            reader = new CSVReader(new FileReader(this.csvFile),
                    this.seperatorCharacter,
                    this.quoteCharacter,
                    this.escapeCharacter,
                    this.linesSkipped,
                    this.strictQuotes,
                    this.ignoreLeadingWhitespace);

            String[] nextLine = reader.readNext();
            // an empty file has no first line
            currentCol = nextLine == null ? 0 : nextLine.length;
        } catch (FileNotFoundException e) {
            Log.debug(e);
            return 0;
        } catch (IOException e) {
            Log.debug(e);
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.debug(e);
                }
            }
        }
        return currentCol;
    }

    /**
     * @return the quoteCharacter
     */
    public char getQuoteCharacter() {
        return quoteCharacter;
    }

    /**
     * @param quoteCharacter the quoteCharacter to set
     */
    public void setQuoteCharacter(char quoteCharacter) {
        this.quoteCharacter = quoteCharacter;
    }

    /**
     * @return the strictQuotes
     */
    public boolean isStrictQuotes() {
        return strictQuotes;
    }

    /**
     * @param strictQuotes the strictQuotes to set
     */
    public void setStrictQuotes(boolean strictQuotes) {
        this.strictQuotes = strictQuotes;
    }

    /**
     * @return the ignoreLeadingWhitespace
     */
    public boolean isIgnoreLeadingWhitespace() {
        return ignoreLeadingWhitespace;
    }

    /**
     * @param ignoreLeadingWhitespace the ignoreLeadingWhitespace to set
     */
    public void setIgnoreLeadingWhitespace(boolean ignoreLeadingWhitespace) {
        this.ignoreLeadingWhitespace = ignoreLeadingWhitespace;
    }

    /**
     * @return the escapeCharacter
     */
    public char getEscapeCharacter() {
        return escapeCharacter;
    }

    /**
     * @param escapeCharacter the escapeCharacter to set
     */
    public void setEscapeCharacter(char escapeCharacter) {
        this.escapeCharacter = escapeCharacter;
    }

    /**
     * @return the seperatorCharacter
     */
    public char getSeperatorCharacter() {
        return seperatorCharacter;
    }

    /**
     * @param separator the seperatorCharacter to set
     */
    public void setSeperatorCharacter(char separator) {
        this.seperatorCharacter = separator;
    }

    /**
     * @return the lineEnd
     */
    public String getLineEnd() {
        return lineEnd;
    }

    /**
     * @param defaultLineEnd the lineEnd to set
     */
    public void setLineEnd(String defaultLineEnd) {
        this.lineEnd = defaultLineEnd;
    }

    /**
     * @return the linesSkipped
     */
    public int getLinesSkipped() {
        return linesSkipped;
    }

    /**
     * @param linesSkipped the linesSkipped to set
     */
    public void setLinesSkipped(int linesSkipped) {
        // Changes which line is row 1 for reads and how many leading lines the updates copy
        // unchanged, so it should be set before rows are read or written.
        this.linesSkipped = linesSkipped;
    }

}
