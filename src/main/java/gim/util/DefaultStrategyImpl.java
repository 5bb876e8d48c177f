/*
 * Maps line and symbol names to configured defaults. Each kind keeps a list of names to replace
 * and a default name; the lookups return the default for a listed name, including null, and return
 * any other name unchanged.
 */
package gim.util;

import java.util.ArrayList;
import java.util.List;

public class DefaultStrategyImpl implements Strategy {

	private String defaultLine;

	private String defaultSymbol;

	private List<String> linesToDefault = new ArrayList<String>();

	private List<String> symbolsToDefault = new ArrayList<String>();

	@Override
	public String getLineName(String v) {
		String result = v;
		
		for (String value : linesToDefault) {			
			// Matches when both are null or the strings are equal. With "" listed, getLineName("")
			// returns the default and getLineName("DASH") returns "DASH". The default is read when
			// the lookup runs.
			if (value == null && v==null || value!= null && value.equals(v) || (v != null && v.equals(value))) {				
				result = getDefaultLine();
			}
		} return result;
	}

	@Override
	public String getSymbolName(String v) {
		String result = v;
		
		for (String value : symbolsToDefault) {			
			if (value == null && v==null || value!= null && value.equals(v) || (v != null && v.equals(value))) {				
				result = getDefaultSymbol();
			}
		} return result;
	}

	@Override
	public void addLineDefaultBehaviour(String value) {
		this.linesToDefault.add(value);
	}

	@Override
	public void addSymbolDefaultBehaviour(String value) {
		this.symbolsToDefault.add(value);
	}

	@Override
	public void removeLineDefaultBehaviour(String value) {
		// List.remove drops only the first equal entry, so a name added twice still converts after
		// one removal.
		this.linesToDefault.remove(value);
	}

	@Override
	public void removeSymbolDefaultBehaviour(String value) {
		this.symbolsToDefault.remove(value);
	}

	@Override
	public boolean isConvertedToDefaultLine(String value) {
		boolean result;
		// An empty list gives false; contains also matches null when null was added.
		if (linesToDefault.size()>0) {
			result= (linesToDefault.contains(value));
		} else { result = false; }
		
		return result;
	}

	@Override
	public boolean isConvertedToDefaultSymbol(String value) {
		boolean result;
		if (symbolsToDefault.size() > 0) {
			result = symbolsToDefault.contains(value);
		} else {result = false;}
		
		return result;
	}
	
	@Override
	public void setDefaultLine(String value) {
		defaultLine = value;
	}
	
	@Override
	public void setDefaultSymbol(String value) {
		defaultSymbol = value;
	}

	@Override
	public String getDefaultLine() {
		return defaultLine;
	}

	@Override
	public String getDefaultSymbol() {
		return defaultSymbol;
	}

}
