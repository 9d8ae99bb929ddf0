/*
 * Comparison kinds a condition can apply, from equality to null checks.
 */
package ch.schiller.persistence.spi.criteria;

/**
 * Types of conditions
 */
public enum EConditionType {
	EQUALS,
	EQUALS_NO_CASE,
	FIELD_EQUALS,
	NOT_EQUALS,
	LIKE,
	CONTAINS,
	GREATER,
	GREATER_EQUAL,
	LESS,
	LESS_EQUAL,
	IS_NULL
}
