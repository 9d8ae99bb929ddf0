/*
 * Tree node that joins child conditions with AND or OR; children may be simple conditions or
 * nested groups, as the XML mapping allows. Resolving walks the tree, resolving each child against
 * the variable map and building a new group of the same type. The source group is left unchanged.
 */
package ch.schiller.persistence.spi.criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a group of conditions.
 *
 */
@XmlRootElement
public final class ConditionGroup implements ICondition {
	private EGroupType type;
	private Collection<ICondition> conditions;

	public ConditionGroup() {
		// The no-argument form keeps a mutable list for XML unmarshalling to fill. The other
		// constructor copies its input into an unmodifiable list, so groups built by it, or by
		// single, and, or and resolve, reject changes made through getConditions.
		this.conditions = new ArrayList<>();
	}

	public ConditionGroup(EGroupType type, Collection<? extends ICondition> conditions) {
		this.type = type;
		this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
	}

	public EGroupType getType() {
		return type;
	}

	public void setType(EGroupType type) {
		this.type = type;
	}

	@XmlElementRefs({
		@XmlElementRef(type = SimpleCondition.class),
		@XmlElementRef(type = ConditionGroup.class)
	})
	public Collection<ICondition> getConditions() {
		return conditions;
	}

	public void setConditions(Collection<ICondition> conditions) {
		this.conditions = conditions;
	}

	public int getConditionCount() {
		return conditions.size();
	}

	@Override
	public ICondition resolve(IVariableMap variables) {
		List<ICondition> conditionList = new ArrayList<>(conditions.size());

		for (var c : conditions) {
			conditionList.add(c.resolve(variables));
		}

		return new ConditionGroup(type, conditionList);
	}

	public static ConditionGroup single(ICondition condition) {
		return new ConditionGroup(EGroupType.AND, Arrays.asList(condition));
	}

	public static ConditionGroup and(ICondition... conditions) {
		return new ConditionGroup(EGroupType.AND, Arrays.asList(conditions));
	}

	public static ConditionGroup or(ICondition... conditions) {
		return new ConditionGroup(EGroupType.OR, Arrays.asList(conditions));
	}

	@Override
	public String toString() {
		var sb = new StringBuilder();
		sb.append("ConditionGroup{");
		var first = true;

		// The type name is written only between conditions, so and(a, b) prints "ConditionGroup{a
		// AND b}". A group with one condition or none prints without its type.
		for (var condition : conditions) {
			if (!first) {
				sb.append(' ').append(type.name()).append(' ');
			}

			sb.append(condition.toString());
			first = false;
		}

		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ConditionGroup other = (ConditionGroup) obj;
		if (this.type != other.type) {
			return false;
		}
		// When both collections are lists, as the constructors create, they compare element by
		// element in order, so the same children in another order make the groups unequal.
		if (!Objects.equals(this.conditions, other.conditions)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 53 * hash + (this.type != null ? this.type.hashCode() : 0);
		hash = 53 * hash + (this.conditions != null ? this.conditions.hashCode() : 0);
		return hash;
	}
}
