package com.galbelor.engine.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The name and folder filters of the archive, monitor and loop tasks. */
public class FilenameFilterTest {

    private static String accepted(String filter, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (FilenameFilter.accept(name, filter)) {
                sb.append(sb.length() == 0 ? "" : " ").append(name);
            }
        }
        return sb.toString();
    }

    @Test
    public void wildcardsExclusionsExactNamesCaseAndRegex() {
        String[] names = {"a.txt", "B.TXT", "a.log", "x.tmp", "acb", "axbyc", "a.txt.gz"};
        assertEquals("a.txt B.TXT a.log x.tmp acb axbyc a.txt.gz", accepted("", names));
        // wildcard pieces must appear in the name in their order
        assertEquals("a.txt a.txt.gz", accepted("*.txt", names));
        assertEquals("axbyc", accepted("a*b*c", names));
        // "^" separates alternatives; the first that matches decides, "!" rejects
        assertEquals("a.txt a.log a.txt.gz", accepted("*.txt^*.log", names));
        assertEquals("a.txt B.TXT a.log acb axbyc a.txt.gz", accepted("!*.tmp^*", names));
        assertEquals("a.txt", accepted("#a.txt", names));
        assertEquals("a.txt B.TXT a.txt.gz", accepted("(?i)*.txt", names));
        // REGEXM= must match the whole name, REGEXF= anywhere; a bad pattern matches nothing
        assertEquals("a.txt B.TXT", accepted("REGEXM=(?i).*\\.txt", names));
        assertEquals("a.txt B.TXT a.txt.gz", accepted("REGEXF=(?i)\\.txt", names));
        assertEquals("", accepted("REGEXF=[", names));
    }

    @Test
    public void starsMayMatchNothing() {
        assertEquals("abc abxyc", accepted("a*b*c", "abc", "abxyc", "acb"));
    }
}
