/*
 * Condition contract: resolve returns a condition with variables filled from the map.
 */
package ch.schiller.persistence.spi.criteria;

@FunctionalInterface
public interface ICondition {
	ICondition resolve(IVariableMap variables);
}
