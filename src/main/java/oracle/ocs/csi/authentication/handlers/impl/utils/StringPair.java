package oracle.ocs.csi.authentication.handlers.impl.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The {@code StringPair} type represents a pair of strings - name & value.
 */
public class StringPair {
	/** The name part. */
	public String m_name;
	/** The value part. */
	public String m_value;
	/**
	 * Constructs a {@code StringPair} instance.
	 * 
	 * @param name the name part.
	 * @param value the value part.
	 */
	public StringPair(String name, String value) {
		m_name = name;
		m_value = value;
	}
	/**
	 * Gets the name part.
	 * 
	 * @return the name part.
	 */
	public String getName() {
		return m_name;
	}
	/**
	 * Gets the value part.
	 * 
	 * @return the value part.
	 */
	public String getValue() {
		return m_value;
	}
	
	/**
	 * Parses a string representation of a {@code StringPair} instance.
	 * 
	 * @param stringPair a ';'-separated sequence of pairs in the form &lt;name&gt;':'&lt;value&gt;.
	 * 
	 * @return array of pairs, or an empty array if any part is malformed.
	 */
	public static StringPair[] parse(String stringPair) {
		List<StringPair> list = new ArrayList<StringPair>(8);
		StringTokenizer tokenizer = new StringTokenizer(stringPair, ";");
		while (tokenizer.hasMoreTokens()) {
			String part = tokenizer.nextToken();
			int pos = part.indexOf(":");
			if (pos == -1 || (pos + 1) >= part.length())
				return new StringPair[0];
			String name = part.substring(0, pos);
			String value = part.substring(pos+1);
			StringPair pair = new StringPair(name, value);
			list.add(pair);
		}
		StringPair[] pairs = new StringPair[list.size()];
		list.toArray(pairs);
		return pairs;
	}
}
