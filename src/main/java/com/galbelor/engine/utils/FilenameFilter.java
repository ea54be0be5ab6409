package com.galbelor.engine.utils;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FilenameFilter {

	private static String regexFind="REGEXF=";
	private static String regexMatch="REGEXM=";
	
	private static String find="FIND";
	private static String match="MATCH";
	

	/**
	 * A "REGEXF=" filter matches if the regex is found anywhere in the name, and "REGEXM=" only if
	 * it matches the whole name. Otherwise the filter is a "^"-separated list tried in order,
	 * where the first item that matches decides. Example: "!*.tmp^*" rejects .tmp names and
	 * accepts the rest.
	 */
	public static boolean accept(String name, String filterString) {
		//identify if using regex
		
		try{
			
			boolean acceptName=true;
			
			if (filterString.startsWith(regexFind)) {
					
					//find rest of string and pull out reg ex for FIND
					String regEx=filterString.substring(regexFind.length());
					acceptName = processRegex(name, regEx, find);
				}
			else if (filterString.startsWith(regexMatch)) {
					
					//find rest of string and pull out reg ex for MATCH
					String regEx=filterString.substring(regexMatch.length());
					acceptName = processRegex(name, regEx, match);
				}
			else{
				//instantiate a stringtokenizer object
				StringTokenizer st = new StringTokenizer(filterString, "^");
				//get the number of the filter strings
				int sCntr = st.countTokens();
				//an empty filter accepts every name
				if(sCntr==0)
					return acceptName;
				String s;
		
				//filter file name
				
				//check file name against each filter string; a matching "!" string rejects
				//the name, any other matching string accepts it
				for(int i=0; i< sCntr; i++){
					//retrieve the ith filter string from the line
					s=st.nextToken();
					//the filterString may start with a "!"
					if(s.startsWith("!")){
						s=s.substring(1);
						//inverse the result of accepSet
						if(acceptSet(name, s)){
							return false;
						}
					}
					else
						if(acceptSet(name, s))
							return true;
				}
				//no filter string accepted the name
				return false;
			}
			return acceptName;
		}
		catch (Exception ex){
			Log.debug(ex);
			// Any exception, such as a null argument, rejects the name.
			return false;
		}

	}
	
	
	/**
	 * An invalid regex or an unknown method gives false.
	 */
	private static boolean processRegex(String name, String regEx, String method) {
		boolean b=false;
		
		try {  
			// Compile regular expression
			Pattern pattern = Pattern.compile(regEx);
			// Determine if match exists
			Matcher matcher = pattern.matcher(name);    
			if(method.equals(find)){
				b = matcher.find();
				return b;
			}
			if(method.equals(match)){
				b = matcher.matches();
				return b;
			}
			Log.log(Log.out, "Invalid Regex format, use:  REGEXF=...." +" , or REGEXM=....."  );
			return b;
		}  
		catch (PatternSyntaxException ex) { 
			// Syntax error in the regular expression
			Log.log(Log.out, "Error in the regular expression: " + ex.getPattern());
			Log.log(Log.out, "Error description : " + ex.getDescription());
			return b;
		}

	}

	/**
	 * A "(?i)" prefix lower-cases both sides and is removed first, so "(?i)#Name" is an exact
	 * case-insensitive match. Otherwise each "*"-separated piece must appear in the name.
	 */
	private static boolean acceptSet(String name, String filterString) {
	    //check a single filter string, which may start with # (exact match)
	    //or contain * wildcards
		boolean acceptName=true;
		
		try{
			
			
			String caseInsensitiveToken="(?i)";
			//take out case insensitive and lowercase both name and string
			if(filterString.startsWith(caseInsensitiveToken)){
				name=name.toLowerCase();
				filterString=filterString.substring(caseInsensitiveToken.length()).toLowerCase();
			}
			
			//instantiate a stringtokenizer object
			StringTokenizer st = new StringTokenizer(filterString, "*");
			//get the number of the filter strings
			int sCntr = st.countTokens();
			String[] s = new String[sCntr];
	
			if(filterString.startsWith("#")){
				filterString=filterString.substring(1);
				//return true only if name equals filterString
				if(name.equals(filterString))
					return true;	
				else
					return false;
			}
			
			
			// Stars are not counted, so "a*b*c" needs a name of at least three characters.
			if(name.length()<filterString.replace("*", "").length())
				return false;			

			for(int i=0; i< sCntr; i++){
				s[i]=st.nextToken();
				if(name.indexOf(s[i])==-1){
					return false;
				}
				// A piece may not occur earlier in the name than in the pattern, stars not counted.
				// Example: ".txt" in "*.txt" is at offset 0, so it may start the name.
				if( name.indexOf(s[i]) < filterString.replace("*", "").indexOf(s[i])){
					return false;
				}
			}

			if(sCntr>1){
				
				//make sure that filters come in the proper order in name
				//e.g.  filterstring =   a*b*c   name=(<abc> or <aabbcc> or <aaddbb11234qcc>), but not (<acb>)
				for(int k=1; k< sCntr; k++){
					
					// Only the first occurrence of each piece is compared.
					int n=name.indexOf(s[k]);
					int n0=name.indexOf(s[k-1]);
					if(n < (n0+s[k-1].length())){	
						return false;
					}
				}
			}
			
		} catch (Exception e) {
			Log.debug(e);
		}
		
		return acceptName;
	}

}
