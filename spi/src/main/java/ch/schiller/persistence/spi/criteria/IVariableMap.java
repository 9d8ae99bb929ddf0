package ch.schiller.persistence.spi.criteria;

/**
 * Provider for query-variables.
 */
@FunctionalInterface
public interface IVariableMap {
	<T> T resolveVariable(String varName, Class<T> dstType);
}
