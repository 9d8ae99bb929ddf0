/*
 * Turns a Query description (result type, condition tree, ordering, paging, distinct flag and
 * result fields) into a JPA criteria query: a row count, an entity list query or a tuple
 * projection. Each static entry point builds a fresh instance, so the join map below lives for one
 * query only. Each build validates, registers the root under the null key, adds left joins for
 * every entity path named by condition fields (and by result fields for projections), then
 * converts the condition tree recursively. The joins must exist first, because predicates and
 * selections look up their From objects in that map.
 */
package ch.schiller.persistence.database.querybuilder;

import ch.schiller.persistence.spi.criteria.ConditionGroup;
import ch.schiller.persistence.spi.criteria.EConditionType;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.ICondition;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public final class JPAQueryBuilder<T> {

  private final EntityManager entityManager;
  private final CriteriaBuilder builder;
  /**
   * Maps a dotted entity path to the From it resolves to, with the null key holding the root; an
   * entry may later be replaced by a treat() downcast of itself.
   */
  private final Map<String, From<?, ?>> joinMap = new HashMap<>();

  private JPAQueryBuilder(final EntityManager entityManager) {
    this.entityManager = entityManager;
    this.builder = entityManager.getCriteriaBuilder();
  }

  /**
   * Counting applies only the condition and distinct flag; ordering and paging in the query are
   * not used.
   */
  public static <T> Long getRowCount(final EntityManager entityManager, final Query<T> query) {
    return new JPAQueryBuilder<T>(entityManager).buildRowCount(query);
  }

  public static <T> TypedQuery<T> createTypedQuery(final EntityManager entityManager, final Query<T> query) {
    return new JPAQueryBuilder<T>(entityManager).buildQuery(query);
  }

  public static <T> TypedQuery<Tuple> createTypedSelectionQuery(final EntityManager entityManager, final Query<T> query) {
    return new JPAQueryBuilder<T>(entityManager).buildSelectionQuery(query);
  }

  private Long buildRowCount(final Query<T> query) {
    validateQuery(query, false);
    CriteriaQuery<Long> resultQuery = builder.createQuery(Long.class);
    Root<T> root = resultQuery.from(query.getResultType());
    // The root under the null key lets fields with no entity path resolve to the root, and gives
    // addJoinsForEntityPath the parent for the first segment of every path.
    joinMap.put(null, root);
    createJoinObjects(getFieldList(query.getCondition()));
    // With distinct results each root entity is counted once, even when joins would repeat it.
    resultQuery.select(query.isDistinctResults() ? builder.countDistinct(root) : builder.count(root));
    if (query.getCondition() != null) {
      resultQuery.where(createPredicate(query.getCondition()));
    }
    return entityManager.createQuery(resultQuery).getSingleResult();
  }

  private TypedQuery<T> buildQuery(final Query<T> query) {
    validateQuery(query, false);
    CriteriaQuery<T> resultQuery = builder.createQuery(query.getResultType());
    resultQuery.distinct(query.isDistinctResults());
    Root<T> root = resultQuery.from(query.getResultType());
    joinMap.put(null, root);
    createJoinObjects(getFieldList(query.getCondition()));
    if (query.getCondition() != null) {
      resultQuery.where(createPredicate(query.getCondition()));
    }
    if (query.getOrderBy() != null) {
      switch (query.getOrderBy().getOrderType()) {
        case ASC:
          // The order field always resolves from the root, not from a join or treat entry; a
          // dotted name walks nested attributes through getPath.
          resultQuery.orderBy(builder.asc(getPath(root, query.getOrderBy().getFieldName())));
          break;
        case DESC:
          resultQuery.orderBy(builder.desc(getPath(root, query.getOrderBy().getFieldName())));
          break;
        default:
          throw new IllegalArgumentException("Unknown order type: "
            + query.getOrderBy().getOrderType());
      }
    }
    TypedQuery<T> typedQuery = entityManager.createQuery(resultQuery);
    // Paging is applied on the typed query, after the criteria query is complete.
    typedQuery.setFirstResult(query.getFirstResult());
    typedQuery.setMaxResults(query.getMaxResults());
    return typedQuery;
  }

  /**
   * Each Tuple holds one element per result field, in the order of getResultFields().
   */
  private TypedQuery<Tuple> buildSelectionQuery(final Query<T> query) {
    validateQuery(query, true);
    CriteriaQuery<Tuple> resultQuery = builder.createTupleQuery();
    resultQuery.distinct(query.isDistinctResults());
    Root<T> root = resultQuery.from(query.getResultType());
    joinMap.put(null, root);
    createJoinObjects(getFieldList(query.getCondition()));
    // Result fields are joined after condition fields, so paths they share reuse the same join.
    createJoinObjects(query.getResultFields());
    // Each result field resolves against the From of its own entity path, so a null path selects
    // from the root.
    resultQuery.multiselect(query.getResultFields().stream()
      .map(field -> getPath(joinMap.get(field.getEntityPath()), field.getFieldName()))
      .collect(Collectors.toList()));
    if (query.getCondition() != null) {
      resultQuery.where(createPredicate(query.getCondition()));
    }
    if (query.getOrderBy() != null) {
      switch (query.getOrderBy().getOrderType()) {
        case ASC:
          resultQuery.orderBy(builder.asc(getPath(root, query.getOrderBy().getFieldName())));
          break;
        case DESC:
          resultQuery.orderBy(builder.desc(getPath(root, query.getOrderBy().getFieldName())));
          break;
        default:
          throw new IllegalArgumentException("Unknown order type: "
            + query.getOrderBy().getOrderType());
      }
    }
    TypedQuery<Tuple> typedQuery = entityManager.createQuery(resultQuery);
    typedQuery.setFirstResult(query.getFirstResult());
    typedQuery.setMaxResults(query.getMaxResults());
    return typedQuery;
  }

  /**
   * Throws IllegalArgumentException on the first missing piece; result fields are only checked for
   * being non-empty, and only for selection queries.
   */
  private void validateQuery(final Query<T> query, final boolean selection) {
    // Validate result fields
    if (selection && query.getResultFields().isEmpty()) {
      throw new IllegalArgumentException("ResultField's not found");
    }

    // Validate Conditions
    List<Field<?>> fields = getFieldList(query.getCondition());
    for (Field<?> field : fields) {
      if (field.getEntityType() == null) {
        throw new IllegalArgumentException("Field->EntityType not found");
      }
      if (field.getFieldName() == null) {
        throw new IllegalArgumentException("Field->FieldName not found");
      }
      if (field.getFieldType() == null) {
        throw new IllegalArgumentException("Field->FieldType not found");
      }
    }

    // Validate orderBy
    if (query.getOrderBy() != null) {
      if (query.getOrderBy().getFieldName() == null) {
        throw new IllegalArgumentException("OrderBy->FieldName not found");
      }

      if (query.getOrderBy().getOrderType() == null) {
        throw new IllegalArgumentException("OrderBy->OrderType not found");
      }
    }
  }

  private Predicate createPredicate(final ICondition condition) {
    if (condition instanceof SimpleCondition) {
      return createConditionPredicate((SimpleCondition<?>) condition);
    } else if (condition instanceof ConditionGroup) {
      return createConditionPredicate((ConditionGroup) condition);
    }
    // A null condition also ends here, since instanceof is false for null.
    throw new UnsupportedOperationException("Unsupported condition");
  }

  private void createJoinObjects(final List<Field<?>> fields) {
    for (Field<?> field : fields) {
      // The null path is the root, and already mapped paths keep their existing join.
      if (field.getEntityPath() != null && !joinMap.containsKey(field.getEntityPath())) {
        addJoinsForEntityPath(field.getEntityPath());
      }
      From<?, ?> fromObject = joinMap.get(field.getEntityPath());
      Class<?> entityType = field.getEntityType();
      // Add sub entity filter to the from object
      if (fromObject.getJavaType() != entityType && fromObject.getJavaType().isAssignableFrom(entityType)) {
        if (fromObject instanceof Join) {
          joinMap.put(field.getEntityPath(), builder.treat((Join) fromObject, entityType));
        } else if (fromObject instanceof Root) {
          joinMap.put(field.getEntityPath(), builder.treat((Root) fromObject, entityType));
        }
      }
    }
  }

  /**
   * Joins each dotted prefix that is not yet mapped. Example: "owner.address" maps "owner" to
   * root.join("owner") and then "owner.address" to that join's join("address"). LEFT joins keep
   * rows whose association is empty.
   */
  private void addJoinsForEntityPath(final String entityPath) {
    StringTokenizer tokenizer = new StringTokenizer(entityPath, ".");
    String lastPath = null;
    while (tokenizer.hasMoreTokens()) {
      String nextToken = tokenizer.nextToken();
      String currentPath = "";
      if (lastPath != null) {
        currentPath = lastPath + '.';
      }
      currentPath += nextToken;
      if (!joinMap.containsKey(currentPath)) {
        // For the first segment lastPath is null, so the parent is the root registered by the
        // build method.
        joinMap.put(currentPath, joinMap.get(lastPath).join(nextToken, JoinType.LEFT));
      }
      lastPath = currentPath;
    }
  }

  /**
   * Flattens the condition tree depth-first into its fields; a null or unknown condition yields an
   * empty list, so callers may pass getCondition() unchecked.
   */
  private List<Field<?>> getFieldList(final ICondition condition) {
    List<Field<?>> fieldList = new ArrayList<>();
    if (condition instanceof SimpleCondition) {
      SimpleCondition<?> simple = (SimpleCondition<?>) condition;
      fieldList.add(simple.getField());
      // The value of a FIELD_EQUALS condition is itself a Field, so it is collected to get its
      // entity path joined too.
      if (simple.getType() == EConditionType.FIELD_EQUALS) {
        fieldList.add((Field<?>) simple.getExpression().getValue());
      }
    } else if (condition instanceof ConditionGroup) {
      for (ICondition subCondition : ((ConditionGroup) condition).getConditions()) {
        fieldList.addAll(getFieldList(subCondition));
      }
    }
    return fieldList;
  }

  /**
   * Relies on createJoinObjects having run, because the field's From is looked up in the join map
   * by entity path.
   */
  private Predicate createConditionPredicate(final SimpleCondition<?> condition) {
    Field<?> field = condition.getField();
    From<?, ?> fromObject = joinMap.get(field.getEntityPath());
    // The raw Path type lets the typed builder methods below accept the untyped value.
    Path fieldPath = getPath(fromObject, field.getFieldName());
    Predicate predicate = null;
    switch (condition.getType()) {
      case EQUALS:
        predicate = builder.equal(fieldPath, condition.getExpression().getValue());
        break;
      case EQUALS_NO_CASE:
        // Case-insensitive match: the column is lowered in the database and the value in Java with
        // the default locale.
        predicate = builder.equal(builder.lower(fieldPath), String.valueOf(condition.getExpression().getValue()).toLowerCase());
        break;
      case FIELD_EQUALS:
        // The other side is another column, resolved through its own From, rather than a literal.
        Field<?> secondField = (Field<?>) condition.getExpression().getValue();
        From<?, ?> secondFromObject = joinMap.get(secondField.getEntityPath());
        Path<?> secondFieldPath = getPath(secondFromObject, secondField.getFieldName());
        predicate = builder.equal(fieldPath, secondFieldPath);
        break;
      case GREATER:
        // The unchecked cast only needs the value to be Comparable; otherwise a ClassCastException
        // is thrown here.
        predicate = builder.greaterThan(fieldPath, (Comparable<Object>) condition.getExpression().getValue());
        break;
      case GREATER_EQUAL:
        predicate = builder.greaterThanOrEqualTo(fieldPath, (Comparable<Object>) condition.getExpression().getValue());
        break;
      case LESS:
        predicate = builder.lessThan(fieldPath, (Comparable<Object>) condition.getExpression().getValue());
        break;
      case LESS_EQUAL:
        predicate = builder.lessThanOrEqualTo(fieldPath, (Comparable<Object>) condition.getExpression().getValue());
        break;
      case LIKE:
        // Prefix match: the value "Sm" becomes the pattern "Sm%"; any % or _ inside the value
        // keeps its wildcard meaning.
        predicate = builder.like(fieldPath, condition.getExpression().getValue() + "%");
        break;
      case CONTAINS:
        // Substring match: the value "Sm" becomes "%Sm%".
        predicate = builder.like(fieldPath, "%" + condition.getExpression().getValue() + "%");
        break;
      case NOT_EQUALS:
        predicate = builder.notEqual(fieldPath, condition.getExpression().getValue());
        break;
      case IS_NULL:
        predicate = builder.isNull(fieldPath);
        break;
      default:
        throw new UnsupportedOperationException("Unsupported condition type: " + condition.getType());
    }
    return predicate;
  }

  /**
   * Walks dotted attribute names from the given From. Example: "address.city" gives
   * from.get("address").get("city"); unlike entity paths, this adds no join to the map.
   */
  private Path<?> getPath(final From<?, ?> fromObject, final String fieldPath) {
    Path<?> path = fromObject;
    for (String pathElement : fieldPath.split("\\.")) {
      path = path.get(pathElement);
    }
    return path;
  }

  /**
   * Converts all children first, in order, then combines them; an empty AND group gives a true
   * conjunction and an empty OR a false disjunction, as CriteriaBuilder defines for no arguments.
   */
  private Predicate createConditionPredicate(final ConditionGroup conditionGroup) {
    Predicate groupPredicate = null;
    List<Predicate> predicates = new ArrayList<>(conditionGroup.getConditionCount());
    for (ICondition condition : conditionGroup.getConditions()) {
      predicates.add(createPredicate(condition));
    }
    switch (conditionGroup.getType()) {
      case AND:
        groupPredicate = builder.and(predicates.toArray(new Predicate[predicates.size()]));
        break;
      case OR:
        groupPredicate = builder.or(predicates.toArray(new Predicate[predicates.size()]));
        break;
      default:
        throw new UnsupportedOperationException("Unsupported conditiongroup type: "
          + conditionGroup.getType());
    }
    return groupPredicate;
  }
}
