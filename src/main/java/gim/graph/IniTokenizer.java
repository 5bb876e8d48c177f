/*
 * Splits a string on a delimiter, a comma by default, but ignores delimiters inside double quotes
 * and keeps the quote marks in the token. The next token is always read one step ahead, so
 * hasMoreTokens only checks whether that look-ahead is null.
 */
package gim.graph;

public class IniTokenizer {

	protected String nextToken = null;

	protected String string = null;

	protected char delimiter = ',';

	protected char openQuota = '\"';

	protected char closeQuota = '\"';

	protected int currentPos = 0;

	protected boolean inQuota = false;

	public IniTokenizer(String string) {
		this.string = string;
		prepareNextToken();
	}

	public IniTokenizer(String string, char delimiter) {
		this.string = string;
		this.delimiter = delimiter;
		prepareNextToken();
	}

	public boolean hasMoreTokens() {
		return nextToken != null;
	}

	public String nextToken() {
		String result = nextToken;
		prepareNextToken();
		return result;
	}

	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	public Object nextElement() {
		return nextToken();
	}

	/**
	 * For a,"b,c",,d the tokens are a, "b,c", an empty token and d. An empty string yields no
	 * tokens, and a trailing delimiter yields no final empty token.
	 */
	protected void prepareNextToken() {
		StringBuffer result = null;
		boolean continueScan = true;
		if (currentPos < string.length()) {
			result = new StringBuffer();
		}
		while (currentPos < string.length() && continueScan) {
			char c = string.charAt(currentPos);
			if (inQuota) {
				if (c == closeQuota) {
					inQuota = false;
				} 
				result.append(c);
			} else if (c == openQuota) {
				inQuota = true;
				result.append(c);							
			} else if (c == delimiter) {
				continueScan = false;
			} else {
				result.append(c);
			}
			currentPos++;
		}
		if (result != null) {
			nextToken = result.toString();
		} else {
			nextToken = null;
		}
	}

}
