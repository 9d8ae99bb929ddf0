/*
 * Sort direction for ordering results: ascending or descending.
 */
package ch.schiller.persistence.spi.criteria;

/**
 * Ordering types
 */
public enum EOrderType {
	ASC,
	DESC
}
