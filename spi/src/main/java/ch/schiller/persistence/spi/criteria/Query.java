package ch.schiller.persistence.spi.criteria;

import ch.schiller.devicemanagement.model.EDeviceMode;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.pdms.model.EAdditionalDisease;
import ch.schiller.ecg.pdms.model.EAdmissionType;
import ch.schiller.ecg.pdms.model.EBloodtype;
import ch.schiller.ecg.pdms.model.ECardioVascularDisease;
import ch.schiller.ecg.pdms.model.ECommInterface;
import ch.schiller.ecg.pdms.model.EConsciousness;
import ch.schiller.ecg.pdms.model.EDataSourceFlag;
import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EIndication;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.EInterpretationMode;
import ch.schiller.ecg.pdms.model.EMessageLevel;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.EPain;
import ch.schiller.ecg.pdms.model.EPatientClass;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ERhesusfactor;
import ch.schiller.ecg.pdms.model.ESkin;
import ch.schiller.ecg.pdms.model.EWorkItemPriority;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.IUnique;
import ch.schiller.settings.model.ESettingLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Query for entities of a specific type.
 *
 * @param <T> result type for this query
 */
@XmlRootElement
@XmlSeeAlso({EAdditionalDisease.class, EAdmissionType.class, EBloodtype.class, ECardioVascularDisease.class,
    ECommInterface.class, EConsciousness.class, EDataSourceFlag.class, EDeviceMode.class, EEthnicity.class,
    EFileFormat.class, EGender.class, EIndication.class, EInterpretationCategory.class, EInterpretationMode.class,
    EMessageLevel.class, EPacemaker.class, EPain.class, EPatientClass.class, ERecordingState.class, ERecordingType.class,
    ERhesusfactor.class, ESkin.class, EWorkItemPriority.class, EWorkItemState.class, ESettingLevel.class, ELeadConfiguration.class})
public class Query<T> {

  private static final long serialVersionUID = 1L;

  private static final int DEFAULT_MAX_RESULT_COUNT = 1000;

  private static final int DEFAULT_FIRST_RESULT = 0;

  private String queryName;

  private String comment;

  private boolean distinctResults;

  private int firstResult;

  private int maxResults;

  private OrderBy orderBy;

  private Class<T> resultType;

  private List<Field<?>> resultFields;

  private ICondition condition;

  // No-arg constructor for JAXB unmarshalling. Unlike the other constructors it leaves maxResults
  // at 0 rather than 1000; fields missing from the XML stay 0, false or null.
  public Query() {
    resultFields = new ArrayList<>();
  }

  /**
   * Constructs query
   *
   * @param  resultType the result type
   * @param  group                the restriction of query
   */
  public Query(final Class<T> resultType, ICondition group) {
    // Unnamed query without a comment, using the default paging of first result 0 and at most 1000
    // results.
    this(null, null, resultType, group);
  }

  /**
   * Constructs query
   *
   * @param  resultType the result type
   * @param queryName optional name of the query (NULL = unnamed)
   * @param comment optional comment for the query (NULL = no commment)
   * @param  group                the restriction of query
   */
  public Query(String queryName, String comment, final Class<T> resultType, ICondition group) {
    this(queryName, comment, DEFAULT_FIRST_RESULT, DEFAULT_MAX_RESULT_COUNT, resultType, group);
  }

  /**
   * Constructs query
   *
   * @param queryName optional name of the query (NULL = unnamed)
   * @param comment optional comment for the query (NULL = no commment)
   * @param firstResult index of the first result to be retrieved
   * @param maxResults max. number of results to be retrieved, must be postive
   * @param  resultType the result type
   * @param  group                the restriction of query
   */
  public Query(String queryName, String comment, int firstResult, int maxResults, final Class<T> resultType, ICondition group) {
    // The result field list always starts empty and mutable; orderBy stays null and
    // distinctResults false until set.
    this.queryName = queryName;
    this.comment = comment;
    this.firstResult = firstResult;
    this.maxResults = maxResults;
    this.resultType = resultType;
    this.resultFields = new ArrayList<>();
    this.condition = group;
  }

  /**
   * Convenience method to create a query for all entities of the result type, i.e. entities match the empty predicate.
   *
   * @param  <T>      type of entities that are queried
   * @param  resultType result type
   * @return          a query for all entities
   */
  public static <T> Query<T> all(final Class<T> resultType) {
    // A null condition stands for no restriction. The query still carries the default maxResults
    // of 1000, so "all" is bounded by that value wherever paging is applied.
    return new Query<>(resultType, null);
  }

  public boolean isDistinctResults() {
    return distinctResults;
  }

  public void setDistinctResults(boolean distinctResults) {
    this.distinctResults = distinctResults;
  }

  /**
   * Gets the value of queryName
   *
   * @return the value of queryName
   */
  public String getQueryName() {
    return queryName;
  }

  /**
   * Sets the value of queryName
   *
   * @param queryName new value of queryName
   */
  public void setQueryName(String queryName) {
    this.queryName = queryName;
  }

  /**
   * Gets the comment of this query
   *
   * @return the comment
   */
  public String getComment() {
    return comment;
  }

  /**
   * Sets the comment of this query
   *
   * @param comment the comment to set
   */
  public void setComment(String comment) {
    this.comment = comment;
  }

  /**
   * Index of the first result to be retrieved
   *
   * @return the index of the first result to be retrieved
   */
  public int getFirstResult() {
    return firstResult;
  }

  /**
   * Sets the first result
   *
   * @param firstResult the first result to set
   */
  public void setFirstResult(int firstResult) {
    this.firstResult = firstResult;
  }

  /**
   * Max. number of results to be retrieved, must be positive
   *
   * @return the max. number of results to be retrieved
   */
  public int getMaxResults() {
    return maxResults;
  }

  // No range check is made here; keeping the value positive is left to the caller.
  public void setMaxResults(int maxResults) {
    this.maxResults = maxResults;
  }

  /**
   * Gets the order by clause
   *
   * @return the order by clause
   */
  public OrderBy getOrderBy() {
    return orderBy;
  }

  /**
   * Sets the order by clause
   *
   * @param orderBy the order by clause to set
   */
  public void setOrderBy(OrderBy orderBy) {
    this.orderBy = orderBy;
  }

  /**
   * Gets the resultType
   *
   * @return the resultType
   */
  public Class<T> getResultType() {
    return resultType;
  }

  /**
   * Sets the value of resultType
   *
   * @param resultType new value of resultType
   */
  public void setResultType(Class<T> resultType) {
    this.resultType = resultType;
  }

  /**
   * Fetches the selected result fields.
   *
   * @return the selected result fields
   */
  @XmlElement(name = "field")
  @XmlElementWrapper(name = "resultFields")
  public List<Field<?>> getResultFields() {
    // Returns the live list, so adding to it changes this query's selection. Equals and hashCode
    // do not look at these fields.
    return resultFields;
  }

  /**
   * Sets the selected result fields.
   *
   * @param resultFields the result fields to select
   */
  public void setResultFields(List<Field<?>> resultFields) {
    this.resultFields = resultFields;
  }

  /**
   * Returns the restriction for the query.
   *
   * @return the restriction for the query
   */
  @XmlElementRefs({
      // JAXB picks the XML element from the runtime type. Only these two ICondition
      // implementations can be marshalled through this property, so a new implementation has to be
      // listed here.
      @XmlElementRef(type = SimpleCondition.class),
      @XmlElementRef(type = ConditionGroup.class)
  })
  public ICondition getCondition() {
    return condition;
  }

  /**
   * Sets the restriction for the query.
   *
   * @param condition new restriction to set
   */
  public void setCondition(ICondition condition) {
    this.condition = condition;
  }

  // Returns a new query whose condition has its variables replaced by values. The condition must
  // be non-null. Everything else carries over: name, comment, paging, orderBy, distinctResults,
  // result type and a copy of the result fields.
  public Query<T> resolvedQuery(IVariableMap variables) {
    Query<T> resolved = new Query<>(queryName, comment, firstResult, maxResults, resultType, condition.resolve(variables));
    resolved.setOrderBy(orderBy);
    resolved.setDistinctResults(distinctResults);
    resolved.setResultFields(new ArrayList<>(resultFields));
    return resolved;
  }

  @Override
  public String toString() {
    return "Query{" + "queryName=" + queryName + "comment=" + comment + "resultType=" + resultType + "\ncondition=" + condition + '}';
  }

  // Equality needs the exact same class and covers name, comment, paging, orderBy, result type and
  // condition, but not distinctResults or resultFields. A field added here must also enter
  // hashCode.
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Query<?> other = (Query<?>) obj;
    if (!Objects.equals(this.queryName, other.queryName)) {
      return false;
    }
    if (!Objects.equals(this.comment, other.comment)) {
      return false;
    }
    if (this.firstResult != other.firstResult) {
      return false;
    }
    if (this.maxResults != other.maxResults) {
      return false;
    }
    if (!Objects.equals(this.orderBy, other.orderBy)) {
      return false;
    }
    if (!Objects.equals(this.resultType, other.resultType)) {
      return false;
    }
    if (!Objects.equals(this.condition, other.condition)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal queries hash alike. Int overflow simply
    // wraps, which does no harm to a hash.
    int hash = 5;
    hash = 79 * hash + (this.queryName != null ? this.queryName.hashCode() : 0);
    hash = 79 * hash + (this.comment != null ? this.comment.hashCode() : 0);
    hash = 79 * hash + this.firstResult;
    hash = 79 * hash + this.maxResults;
    hash = 17 * hash + (this.orderBy != null ? this.orderBy.hashCode() : 0);
    hash = 79 * hash + (this.resultType != null ? this.resultType.hashCode() : 0);
    hash = 79 * hash + (this.condition != null ? this.condition.hashCode() : 0);
    return hash;
  }

  // Builds a lookup of one entity by an EQUALS test on its "id" field. The query keeps the default
  // paging.
  public static <X extends IUnique> Query<X> fromId(Class<X> type, String id) {
    SimpleCondition<String> idPredicate = SimpleCondition.equals(new Field<>(null, type, "id"), id);
    return new Query<>(type, idPredicate);
  }

}
