package com.galbelor.engine.utils;

import com.galbelor.engine.core.Paths;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formatter for turning log records into Strings suitable for logging.
 *
 */
class LogFormatter extends Formatter
{
   //~ Static fields/initializers

   static DateFormat df = DateFormat.getDateTimeInstance(  );
   //~ Methods

   /**
    * Takes a LogRecord and converts it to a String
    * @param r the LogRecord to be converted
    * @return the String representation of the record 
    */
   @Override
   public String format( LogRecord r )
   {
      // Yields the timestamp in the locale's date-time style, " - ", the raw message without
      // parameter substitution, and the platform line separator.
      return df.format( new Date( r.getMillis(  ) ) ) + " - " + r.getMessage(  ) + Paths.line;
   }


}
