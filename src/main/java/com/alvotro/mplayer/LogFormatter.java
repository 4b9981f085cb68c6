/*
 * Formats each log record as a line starting with time, level and the player id given at
 * construction. Records with a throwable also get the source class and method and the exception
 * message, or the exception class name when the message is null. They also get a stack trace,
 * except for SocketException, and one level of cause. Trailing whitespace is trimmed from
 * messages.
 */
package com.alvotro.mplayer;

import java.net.SocketException;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
	protected String playerId;
	
	public LogFormatter(String playerId) {
		this.playerId = playerId;
	}
	
    @Override
    public String format(LogRecord record) {
    	// Keeps only the simple class name, so "a.b.Foo" becomes "Foo"; it is printed only in the
    	// throwable format.
    	String name = record.getSourceClassName();
    	int index = record.getSourceClassName().lastIndexOf('.');
    	if (index != -1)  name = name.substring(index+1); //skip leading `packageNameXXX.`
    	Throwable t = record.getThrown();
    	if (t == null) {
    		// Produces lines such as "14:05:09.031 INFO [cam1] started".
    		return String.format("%1$tH:%1$tM:%1$tS.%1$tL %2$s [%3$s] %4$s\n", 
    			record.getMillis(), 
    			record.getLevel(),
    			playerId,
    			trimMessage(record.getMessage()));
    	}
    	else {
    		String exceptionMessage = t.getMessage();
    		if (exceptionMessage == null) {
    			exceptionMessage = t.getClass().getName();
    		}			
        	StringBuilder sb = new StringBuilder();
        	if (!(t instanceof SocketException)) {
        		//do not include stack trace for socket exceptions.
	    		StackTraceElement[] ste = t.getStackTrace();
	    		if (ste != null && ste.length > 0) {
	    			sb.append("\n");
	    			for (int i=0;  i<ste.length; i++) {
	    				sb.append(ste[i].toString()).append("\n");
	    			}
	    		}
    		}
    		Throwable cause = t.getCause();
    		if (cause != null) {
    			sb.append(" Caused by ").
    			   append(cause.getClass().getName()).
    			   append(" - ").
    			   append(cause.getMessage());
    		}
	    	return String.format("%1$tH:%1$tM:%1$tS.%1$tL %2$s [%3$s] %4$s:%5$s %6$s/%7$s%8$s\n", 
	    			record.getMillis(), 
	    			record.getLevel(),
	    			playerId,
	    			name,
	    			record.getSourceMethodName(),
	    			trimMessage(record.getMessage()),
	    			exceptionMessage,
	    			sb.toString());
    	}
    } 
    
    /**
     * Strips trailing space, newline, CR, tab and form feed, so "done \n" becomes "done". An
     * all-whitespace string becomes "", and the original is returned when nothing needs trimming.
     */
    private String trimMessage(String str) {
    	String trim = " \n\r\t\f";
    	int end = str.length()-1;
    	while (end>=0 && trim.indexOf(str.charAt(end)) != -1) {
    		end--;
    	}
    	if (end == str.length()-1)  return str;
    	if (end == -1)  return "";
    	return str.substring(0,end+1);
    }
}
