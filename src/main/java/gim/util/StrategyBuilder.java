package gim.util;

/**
 * Builds a {@link Strategy}: its line part, its symbol part, and the strategy itself.
 */
public interface StrategyBuilder {

	void buildLineStrategy();

	void buildSymbolStrategy();

	Strategy getStrategy();
}
