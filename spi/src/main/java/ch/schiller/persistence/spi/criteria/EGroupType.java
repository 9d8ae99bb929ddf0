package ch.schiller.persistence.spi.criteria;

/**
 * Types of condition groups
 */
public enum EGroupType {
	/**
	 * AND is also the type that ConditionGroup.single uses.
	 */
	AND,
	OR,
}
