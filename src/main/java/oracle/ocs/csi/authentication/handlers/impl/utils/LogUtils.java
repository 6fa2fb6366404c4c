/*
 * Static logging helpers built on java.util.logging, with no shared state beyond constant level
 * aliases. The error, warning and info methods log through MessageID when a non-empty message id
 * is given and also echo the printf-formatted text at the debug level; without an id they log only
 * the formatted text. The debug and fine methods always format first and then call Logger.logp,
 * and entering and exiting turn their arguments into strings before handing them to the logger.
 * The remaining methods render byte arrays, string arrays, varargs and DOM documents as strings
 * for log messages.
 */
package oracle.ocs.csi.authentication.handlers.impl.utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ocs.core.util.MessageID;
import oracle.ocs.csi.authentication.handlers.impl.exception.StackTracer;
import oracle.ocs.csi.authentication.handlers.impl.sasl.SASLUtils;

import org.w3c.dom.Document;

public class LogUtils {


	public static final Level LEVEL_ERROR = Level.SEVERE;
	public static final Level LEVEL_WARNING = Level.WARNING;
	public static final Level LEVEL_INFO = Level.INFO;
	/**
	 * Debug maps to FINEST, which is below trace's FINER, so a logger set to FINER shows trace
	 * output but not debug output.
	 */
	public static final Level LEVEL_DEBUG = Level.FINEST;
	public static final Level LEVEL_TRACE = Level.FINER;
	public static final Level LEVEL_FINE = Level.FINE;

	/**
	 * Passing an instance as a log parameter prints the mask in place of a real value, because its
	 * toString never returns anything else.
	 */
	public static class ConfidentialInfo{
		/**
		 * 
		 * @return "*****"
		 */
		@Override
		public String toString(){
			return "*****";
		}
	}
	/**
	 * The vals array itself must not be null, because vals.length is read first; null elements are
	 * appended as "null".
	 */
	public static String concatenate(String... vals){
		int size = vals.length;
		if (size < 1)
			return "";

		int bufSize = 0;
		for (int i=0; i<size; ++i){
			// Four characters are counted for each null element because StringBuffer.append writes
			// "null" for it.
			if (vals[i] == null)
				bufSize += 4;
			else
				bufSize += vals[i].length();
		}
		// The extra 8 is slack only; the buffer grows if the estimate is short. For ("ab", null)
		// the capacity is 2+4+8=14 and the result is "abnull".
		bufSize += 8;
		StringBuffer buf = new StringBuffer(bufSize);
		for (int i=0; i<size; ++i){
			buf.append(vals[i]);
		}
		return buf.toString();
	}
	/**
	 * Serializes the document with a default identity Transformer; a null document gives "", and
	 * any failure returns StackTracer's text for the exception instead of XML.
	 */
	public static String xmlDocToString(Document doc){
		if(doc == null)
			return "";

		PrintWriter  printer = null;
		String result = "";
		try {
			StringWriter  swriter = new StringWriter();
			BufferedWriter writer = new BufferedWriter(swriter);
			printer = new PrintWriter(writer);
			javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
				new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(printer));
			// The BufferedWriter keeps characters until it is flushed, so reading swriter before
			// this flush could return truncated output.
			printer.flush();
			result = swriter.toString(); 
		}
		catch (Exception e) {
			result = StackTracer.getStackTrace(e);
		}finally{
			if (printer != null){
				printer.flush();
				printer.close();
			}
		} 
		return result;
	}

	/**
	 * 
	 * @param vals
	 * @return return "null" if vals is null, return zero-length string if vals is zero-length array.
	 */
	public static String byteArryToString(byte[] vals){
		if(vals == null)
			return "null";

		int size = vals.length;
		if (size < 1)
			return "";

		// Only non-empty arrays reach SASLUtils.toHexString.
		return SASLUtils.toHexString(vals);
	}

	/**
	 * 
	 * @param vals
	 * @return return "null" if vals is null, return zero-length string if vals is zero-length array.
	 */
	public static String strArryToString(String[] vals){
		if(vals == null)
			return "null";

		int size = vals.length;
		if (size < 1)
			return "";

		int bufSize = 0;
		for (int i=0; i<size; ++i){
			if (vals[i] == null)
				bufSize += 4 + 2;
			else
				bufSize += vals[i].length() + 2;
		}
		bufSize += 8;
		StringBuffer buf = new StringBuffer(bufSize);
		for (int i=0; i<size; ++i){
			buf.append(vals[i]);
			if (i+1 < size)
				buf.append(", ");			
		}
		return buf.toString();
	}

	/**
	 * These checks only ask logger.isLoggable, so callers can skip building costly messages;
	 * logger must not be null.
	 */
	public static boolean isWarning(Logger logger){
		return logger.isLoggable(LEVEL_WARNING);
	}
	public static boolean isTrace(Logger logger){
		return logger.isLoggable(LEVEL_TRACE);
	}
	public static boolean isDebug(Logger logger){
		return logger.isLoggable(LEVEL_DEBUG);
	}
	public static boolean isInfo(Logger logger){
		return logger.isLoggable(LEVEL_INFO);
	}
	public static boolean isError(Logger logger){
		return logger.isLoggable(LEVEL_ERROR);
	}
	public static boolean isFine(Logger logger){
		return logger.isLoggable(LEVEL_FINE);
	}

	public static void error(Logger logger, String className, String methodName, String msgId, String format, Object... params){
		String clazzName = className != null ? className : "";
		String mezodName = methodName != null ? methodName : "";

		String mzgId = null;
		// An empty id counts as no id, so the call goes to the plain formatted branch at ERROR.
		if(msgId != null && (!msgId.equals("")))
			mzgId = msgId;
		if(mzgId != null){

			int paramsSize = params.length;
			// The varargs are copied element by element into a fresh Object[] before they are
			// handed to MessageID.logp.
			Object [] paramz = new Object[paramsSize];
			for(int i=0; i< paramsSize; i++){
				paramz[i] = params[i];
			}
			MessageID.logp(logger, LEVEL_ERROR, clazzName, mezodName, mzgId, paramz);
			// When FINEST is enabled, the developer format string is also rendered and logged at
			// debug, next to the id-based message.
			if(logger.isLoggable(LEVEL_DEBUG)){
				OutputStream output = new ByteArrayOutputStream();
				PrintStream   ps    = new PrintStream( output );
				// PrintStream.format uses java.util.Formatter syntax, so format must use %
				// specifiers; output.toString decodes with the platform default charset.
				ps.format(format,params);
				logger.logp(LEVEL_DEBUG, clazzName, mezodName, output.toString());
			}
		}
		else
		{
			OutputStream output = new ByteArrayOutputStream();
			PrintStream   ps    = new PrintStream( output );
			ps.format(format,params);
			logger.logp(LEVEL_ERROR, clazzName, mezodName, output.toString());
		}
	}
	
	/**
	 * Same flow as error, at WARNING: id-based message plus a debug echo, or only the formatted
	 * text when no id is given.
	 */
	public static void warning(Logger logger, String className, String methodName, String msgId, String format, Object... params){
		String clazzName = className != null ? className : "";
		String mezodName = methodName != null ? methodName : "";

		String mzgId = null;
		if(msgId != null && (!msgId.equals("")))
			mzgId = msgId;
		if(mzgId != null){
			int paramsSize = params.length;
			Object [] paramz = new Object[paramsSize];
			for(int i=0; i< paramsSize; i++){
				paramz[i] = params[i];
			}
			MessageID.logp(logger, LEVEL_WARNING, clazzName, mezodName, mzgId, paramz);
			if(logger.isLoggable(LEVEL_DEBUG)){
				OutputStream output = new ByteArrayOutputStream();
				PrintStream   ps    = new PrintStream( output );
				ps.format(format,params);
				logger.logp(LEVEL_DEBUG, clazzName, mezodName, output.toString());
			}
		}
		else
		{
			OutputStream output = new ByteArrayOutputStream();
			PrintStream   ps    = new PrintStream( output );
			ps.format(format,params);
			logger.logp(LEVEL_WARNING, clazzName, mezodName, output.toString());
		}
	}

	/**
	 * Same flow as error, at INFO.
	 */
	public static void info(Logger logger, String className, String methodName, String msgId, String format, Object... params){
		String clazzName = className != null ? className : "";
		String mezodName = methodName != null ? methodName : "";

		String mzgId = null;
		if(msgId != null && (!msgId.equals("")))
			mzgId = msgId;
		if(mzgId != null){
			int paramsSize = params.length;
			Object [] paramz = new Object[paramsSize];
			for(int i=0; i< paramsSize; i++){
				paramz[i] = params[i];
			}
			MessageID.logp(logger, LEVEL_INFO, clazzName, mezodName, mzgId, paramz);
			if(logger.isLoggable(LEVEL_DEBUG)){
				OutputStream output = new ByteArrayOutputStream();
				PrintStream   ps    = new PrintStream( output );
				ps.format(format,params);
				logger.logp(LEVEL_DEBUG, clazzName, mezodName, output.toString());
			}
		}
		else
		{
			OutputStream output = new ByteArrayOutputStream();
			PrintStream   ps    = new PrintStream( output );
			ps.format(format,params);
			logger.logp(LEVEL_INFO, clazzName, mezodName, output.toString());
		}
	}

	/**
	 * The message is formatted before logp is called, even when debug is disabled, so hot paths
	 * should guard the call with isDebug.
	 */
	public static void debug(Logger logger, String className, String methodName, String format, Object... params){
		OutputStream output = new ByteArrayOutputStream();
		PrintStream   ps    = new PrintStream( output );
		ps.format(format,params);
		String clazzName = className != null ? className : "";
		String mezodName = methodName != null ? methodName : "";
		logger.logp(LEVEL_DEBUG, clazzName, mezodName, output.toString());
	}
	/**
	 * Attaches e as the thrown value of the record, so handlers can print its stack trace.
	 */
	public static void debug(Logger logger, String className, String methodName, Throwable e, String format, Object... params){
		OutputStream output = new ByteArrayOutputStream();
		PrintStream   ps    = new PrintStream( output );
		ps.format(format,params);
		String clazzName = className != null ? className : "";
		String mezodName = methodName != null ? methodName : "";
		logger.logp(LEVEL_DEBUG, clazzName, mezodName, output.toString(),e);
	}
	/**
	 * Logs at FINE, which sits above trace and debug, so it appears under less verbose settings.
	 */
	public static void fine(Logger logger, String className, String methodName, String format, Object... params){
		OutputStream output = new ByteArrayOutputStream();
		PrintStream   ps    = new PrintStream( output );
		ps.format(format,params);
		String clazzName = className != null ? className : "";
		String mezodName = methodName != null ? methodName : "";
		logger.logp(LEVEL_FINE, clazzName, mezodName, output.toString());
	}
	/**
	 * Variant of fine that attaches the throwable to the record.
	 */
	public static void fine(Logger logger, String className, String methodName, Throwable e, String format, Object... params){
		OutputStream output = new ByteArrayOutputStream();
		PrintStream   ps    = new PrintStream( output );
		ps.format(format,params);
		String clazzName = className != null ? className : "";
		String mezodName = methodName != null ? methodName : "";
		logger.logp(LEVEL_FINE, clazzName, mezodName, output.toString(),e);
	}
	public static void entering(Logger logger, String className, String methodName, Object... params){

		// A null or empty params array uses the plain entering call, which records no parameters.
		if(params == null || params.length <1){
			logger.entering(className, methodName);
		}else{
			Object [] paramz = new Object[params.length];			
			for(int i = 0; i<params.length; i++){
				// Each parameter is stored as its toString value, or the text "null", so the
				// record holds strings instead of live objects.
				if(params[i] == null){
					paramz[i] = "null";
				}else{
					paramz[i] = params[i].toString();
				}

			}
			logger.entering(className, methodName, paramz);
		}

	}

	/**
	 * Only result[0] is logged; for exiting(l, "C", "m", a, b), b is ignored.
	 */
	public static void exiting(Logger logger, String className, String methodName, Object... result){
		if(result == null || result.length<1){
			logger.exiting(className, methodName);
		}else{

			Object rezult = null;
			// A null first value is logged as the text "null", and any other value as its
			// toString.
			if(result[0] == null){
				rezult = "null";
			}else{
				rezult = result[0].toString();
			}
			logger.exiting(className, methodName, rezult);
		}
	}
}
