/*
 * Configures a Strategy that maps null and empty line names to "CONTINOUS", and null and empty
 * symbol names to "POINT".
 */
package gim.util;

public class DefaultStrategyBuilderImpl implements StrategyBuilder {
	Strategy strategy = new DefaultStrategyImpl();

	@Override
	public void buildLineStrategy() {
		strategy.addLineDefaultBehaviour(null);
		strategy.addLineDefaultBehaviour("");
		strategy.setDefaultLine("CONTINOUS");
		
	}

	@Override
	public void buildSymbolStrategy() {
		strategy.addSymbolDefaultBehaviour(null);
		strategy.addSymbolDefaultBehaviour("");
		strategy.setDefaultSymbol("POINT");
		
		
	}

	@Override
	public Strategy getStrategy() {
		// Each call reruns both steps on the same instance, adding null and "" to its lists again.
		this.buildLineStrategy();
		this.buildSymbolStrategy();
		return strategy;
	}

	
	
}
