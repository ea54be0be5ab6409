/*
 * Produces a new file name from an old one by regex substitution, choosing among three modes from
 * tokens in the rename pattern. "<REPLACE>" splits it into a find regex and a replacement string;
 * "<GROUP>" splits it into a find regex and a template whose groupN placeholders take the Nth
 * match; with neither, the file filter is the regex and the whole pattern the replacement.
 */
package com.galbelor.engine.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenameCode {

    public String getRenameFilename(String filename, String fileFilter, String renameFilename){
        // Both prefixes are seven characters; stripping them leaves the raw regex.
        try{

        	//Strip filter for regular expression if applicable
        	if (fileFilter.startsWith("REGEXF=") || fileFilter.startsWith("REGEXM="))
        		fileFilter = fileFilter.substring(7);
        	
            String replaceToken = "<REPLACE>";
            String groupToken = "<GROUP>";
            int index = renameFilename.indexOf(replaceToken);
            int indexGroup = renameFilename.indexOf(groupToken);
            // Example: pattern "abc<REPLACE>xyz" turns "abc.txt" into "xyz.txt"; an empty find
            // part falls back to the filter.
            if (index > -1) {
                String find = renameFilename.substring(0, index);
                if (find.length() == 0) {   //nothing before <REPLACE>, so use the file filter to find.
                    find = fileFilter;
                }
                String replace = renameFilename.substring(index+replaceToken.length());
                Pattern pattern = Pattern.compile(find);
                Matcher matcher = pattern.matcher(filename);
                filename = matcher.replaceAll(replace);
            }
            else if (indexGroup > -1) {
                String find = renameFilename.substring(0, indexGroup);
                if (find.length() == 0) {   //nothing before <GROUP>, so use the file filter to find.
                    find = fileFilter;
                }
                String replace = renameFilename.substring(indexGroup+groupToken.length());
                Pattern pattern = Pattern.compile(find);

                Matcher matcher = pattern.matcher(filename);
                int groups = 0;
                // each match n replaces the text "groupn" in the rename pattern
                while (matcher.find()) {
                    groups++;
                    String group = matcher.group();
                    String search = "group" + Integer.toString(groups);
                    // The lookahead stops "group1" from matching inside "group10";
                    // quoteReplacement keeps "$" or "\" in the match literal.
                    replace = replace.replaceAll(search + "(?![0-9])", Matcher.quoteReplacement(group));
                }
                filename = replace;
            }
            else {

                // The whole rename string is the replacement, so "$1"-style back-references work.
                Pattern pattern = Pattern.compile(fileFilter);
                Matcher matcher = pattern.matcher(filename);
                filename = matcher.replaceAll(renameFilename);
            }
        }catch(Exception e){
		   // Each branch assigns filename only at its end, so on an error such as an invalid regex
		   // the original name is returned.
		   Log.debug(e);
        }
        return filename;
    }
    
}
