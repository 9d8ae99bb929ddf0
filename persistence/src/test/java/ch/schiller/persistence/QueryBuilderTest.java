/*
 * Builds JPA criteria queries from the persistence Query model through JPAQueryBuilder and checks
 * them against seeded entities: typed entity queries, tuple selection queries and row counts. A
 * static method seeds three patients with visits and recordings once per class; each test opens
 * its own EntityManager, runs built queries and compares the names or types that come back. Every
 * condition is ANDed with the class's random first-name tag, so rows other tests stored in the
 * shared database never match.
 */
package ch.schiller.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.database.querybuilder.JPAQueryBuilder;
import ch.schiller.persistence.spi.criteria.ConditionGroup;
import ch.schiller.persistence.spi.criteria.EConditionType;
import ch.schiller.persistence.spi.criteria.EOrderType;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.ICondition;
import ch.schiller.persistence.spi.criteria.OrderBy;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.persistence.spi.criteria.SimpleExpression;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Tuple;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The query builder on the real entities. No mapped entity has a mapped subtype (they all share the mapped
 * superclass UniqueEntity only), so the treat() branch cannot be reached and is not tested.
 */
class QueryBuilderTest extends LocalTestBase {

    /**
     * Random per class load and written into every seeded patient's first name and patient ID,
     * which keeps this class's rows apart from rows of other tests.
     */
    private static final String TAG = UUID.randomUUID().toString();
    private static final Field<String> FIRST_NAME = new Field<>(null, Patient.class, "firstName");
    private static final Field<String> LAST_NAME = new Field<>(null, Patient.class, "lastName");
    private static final Field<LocalDate> BIRTHDATE = new Field<>(null, Patient.class, "birthdate");
    /**
     * The path walks from a Recording through its visit to the patient, so this field filters
     * recordings by their patient's tag.
     */
    private static final Field<String> REC_PATIENT_TAG = new Field<>("visit.patient", Patient.class, "firstName");

    private EntityManager em;

    /**
     * Alpha (1950, two visits, the first with the patient ID as visit ID, a restingecg and an exerciseecg),
     * Beta (1960, one visit, a restingecg), Gamma (no birthdate, no visit).
     */
    @BeforeAll
    static void data() {
        // Seeded straight through an EntityManager, not the services, and committed in one
        // transaction so the per-test EntityManagers see the rows.
        EntityManager em = ServiceLookup.lookup(EntityManagerFactory.class).createEntityManager();
        em.getTransaction().begin();
        Patient alpha = patient("Alpha", LocalDate.of(1950, 1, 1), em);
        Patient beta = patient("Beta", LocalDate.of(1960, 6, 15), em);
        patient("Gamma", null, em);
        // Alpha's first visit reuses the patient ID as visit ID, which the FIELD_EQUALS cases
        // depend on; the hour arguments 1, 2 and 3 fix the recordings' start-time order.
        recording(visit(alpha, alpha.getPatientId(), em), ERecordingType.restingecg, 1, em);
        recording(visit(alpha, "A2" + TAG, em), ERecordingType.exerciseecg, 2, em);
        recording(visit(beta, "B1" + TAG, em), ERecordingType.restingecg, 3, em);
        em.getTransaction().commit();
        em.close();
    }

    private static Patient patient(String lastName, LocalDate birthdate, EntityManager em) {
        Patient patient = new Patient();
        patient.setFirstName(TAG);
        patient.setLastName(lastName);
        // Last name plus tag gives each seeded patient a distinct patient ID.
        patient.setPatientId(lastName + TAG);
        patient.setBirthdate(birthdate);
        em.persist(patient);
        return patient;
    }

    private static Visit visit(Patient patient, String visitId, EntityManager em) {
        Visit visit = new Visit();
        visit.setVisitId(visitId);
        visit.setPatient(patient);
        em.persist(visit);
        return visit;
    }

    private static void recording(Visit visit, ERecordingType type, int hour, EntityManager em) {
        Recording recording = new Recording();
        recording.setVisit(visit);
        recording.setRecordingType(type);
        // Start times differ only by the hour offset, so ordering by startTime follows the hour
        // argument.
        recording.setStartTime(ZonedDateTime.parse("2024-01-01T00:00Z").plusHours(hour));
        em.persist(recording);
    }

    @BeforeEach
    void open() {
        // A fresh EntityManager per test, closed in close, so no persistence context carries over
        // between tests.
        em = ServiceLookup.lookup(EntityManagerFactory.class).createEntityManager();
    }

    @AfterEach
    void close() {
        em.close();
    }

    /**
     * Keeps the query's order and duplicates, for the ordering, paging and distinct checks.
     */
    private List<String> lastNames(Query<Patient> query) {
        return JPAQueryBuilder.createTypedQuery(em, query).getResultList().stream().map(Patient::getLastName)
                .collect(Collectors.toList());
    }

    private Set<String> lastNames(ICondition condition) {
        // A set, so only membership counts; the condition is ANDed with the tag to ignore other
        // tests' patients.
        return Set.copyOf(lastNames(new Query<>(Patient.class, ConditionGroup.and(SimpleCondition.equals(FIRST_NAME, TAG), condition))));
    }

    @Test
    void buildsTypedSelectionAndCountQueriesJoinedByEntityPath() {
        Query<Recording> query = new Query<>(Recording.class, ConditionGroup.and(SimpleCondition.equals(REC_PATIENT_TAG, TAG),
                SimpleCondition.equals(new Field<>("visit.patient", Patient.class, "lastName"), "Alpha")));
        query.setOrderBy(new OrderBy("startTime", EOrderType.DESC));
        // Alpha's recordings sorted by start time descending: hour 2 (exerciseecg) before hour 1
        // (restingecg).
        assertEquals(List.of(ERecordingType.exerciseecg, ERecordingType.restingecg), JPAQueryBuilder.createTypedQuery(em, query)
                .getResultList().stream().map(Recording::getRecordingType).collect(Collectors.toList()));

        Query<Recording> selection = new Query<>(Recording.class, SimpleCondition.equals(REC_PATIENT_TAG, TAG));
        selection.getResultFields().add(new Field<>(null, Recording.class, "recordingType"));
        selection.getResultFields().add(new Field<>("visit.patient", Patient.class, "lastName"));
        selection.setOrderBy(new OrderBy("startTime", EOrderType.ASC));
        // Tuple positions follow the order the result fields were added: 0 is the recording type,
        // 1 the patient's last name; ascending start time gives hours 1, 2, 3.
        List<Tuple> tuples = JPAQueryBuilder.createTypedSelectionQuery(em, selection).getResultList();
        assertEquals(List.of("restingecg Alpha", "exerciseecg Alpha", "restingecg Beta"),
                tuples.stream().map(t -> t.get(0) + " " + t.get(1)).collect(Collectors.toList()));

        // The count reuses the typed query with its ordering and still returns Alpha's two
        // recordings.
        assertEquals(2L, JPAQueryBuilder.getRowCount(em, query));
    }

    @Test
    void everyConditionTypeFilters() {
        LocalDate y1950 = LocalDate.of(1950, 1, 1);
        LocalDate y1960 = LocalDate.of(1960, 6, 15);
        Map<ICondition, Set<String>> expected = new LinkedHashMap<>();
        // Each condition maps to the last names it must return among Alpha, Beta and Gamma.
        expected.put(SimpleCondition.equals(LAST_NAME, "Beta"), Set.of("Beta"));
        // bETA matches Beta only because case is ignored.
        expected.put(new SimpleCondition<>(LAST_NAME, EConditionType.EQUALS_NO_CASE, new SimpleExpression<>("bETA")), Set.of("Beta"));
        expected.put(SimpleCondition.notEquals(LAST_NAME, "Beta"), Set.of("Alpha", "Gamma"));
        expected.put(SimpleCondition.startsWith(LAST_NAME, "Ga"), Set.of("Gamma"));
        expected.put(SimpleCondition.contains(LAST_NAME, new SimpleExpression<>("et")), Set.of("Beta"));
        // Boundaries are seeded birthdates: greater than Alpha's excludes Alpha itself, greater or
        // equal keeps it; Gamma's null birthdate matches no comparison.
        expected.put(SimpleCondition.greaterThan(BIRTHDATE, y1950), Set.of("Beta"));
        expected.put(SimpleCondition.greaterThanOrEqual(BIRTHDATE, y1950), Set.of("Alpha", "Beta"));
        expected.put(SimpleCondition.lessThan(BIRTHDATE, y1960), Set.of("Alpha"));
        expected.put(SimpleCondition.lessThanOrEqual(BIRTHDATE, y1960), Set.of("Alpha", "Beta"));
        expected.put(SimpleCondition.isNull(BIRTHDATE), Set.of("Gamma"));
        // The condition's text is the failure message, naming the case that failed.
        expected.forEach((condition, names) -> assertEquals(names, lastNames(condition), condition.toString()));

        // FIELD_EQUALS compares two fields, here on two joined paths: only Alpha's first visit
        // carries the patient ID.
        Query<Recording> fieldEquals = new Query<>(Recording.class, ConditionGroup.and(SimpleCondition.equals(REC_PATIENT_TAG, TAG),
                new SimpleCondition<>(new Field<>("visit", Visit.class, "visitId"), EConditionType.FIELD_EQUALS,
                        new SimpleExpression(new Field<>("visit.patient", Patient.class, "patientId")))));
        assertEquals(1L, JPAQueryBuilder.getRowCount(em, fieldEquals));
        // the compared field may name a nested attribute with dots
        Query<Recording> nestedFieldEquals = new Query<>(Recording.class, ConditionGroup.and(SimpleCondition.equals(REC_PATIENT_TAG, TAG),
                new SimpleCondition<>(new Field<>("visit", Visit.class, "visitId"), EConditionType.FIELD_EQUALS,
                        new SimpleExpression(new Field<>("visit", Visit.class, "patient.patientId")))));
        assertEquals(1L, JPAQueryBuilder.getRowCount(em, nestedFieldEquals));

        Set<EConditionType> covered = expected.keySet().stream().map(c -> ((SimpleCondition<?>) c).getType())
                .collect(Collectors.toCollection(() -> EnumSet.of(EConditionType.FIELD_EQUALS)));
        assertEquals(EnumSet.allOf(EConditionType.class), covered);
    }

    @Test
    void groupsNestAndEmptyGroupsAreTrueForAndFalseForOr() {
        // Alpha matches the first branch and Gamma the second (null birthdate, starting with G);
        // the third needs Beta with a null birthdate, which it lacks.
        assertEquals(Set.of("Alpha", "Gamma"), lastNames(ConditionGroup.or(SimpleCondition.equals(LAST_NAME, "Alpha"),
                ConditionGroup.and(SimpleCondition.isNull(BIRTHDATE), SimpleCondition.startsWith(LAST_NAME, "G")),
                ConditionGroup.and(SimpleCondition.equals(LAST_NAME, "Beta"), SimpleCondition.isNull(BIRTHDATE)))));
        // Under the tag filter, an empty and group keeps all three patients and an empty or group
        // keeps none.
        assertEquals(Set.of("Alpha", "Beta", "Gamma"), lastNames(ConditionGroup.and()));
        assertEquals(Set.of(), lastNames(ConditionGroup.or()));
    }

    @Test
    void orderPagingAndDistinct() {
        // Descending last names give Gamma, Beta, Alpha; getting only Beta means the two 1s skip
        // one row and take one.
        Query<Patient> query = new Query<>(null, null, 1, 1, Patient.class, SimpleCondition.equals(FIRST_NAME, TAG));
        query.setOrderBy(new OrderBy("lastName", EOrderType.DESC));
        assertEquals(List.of("Beta"), lastNames(query));
        // Paging plays no part in the count.
        assertEquals(3L, JPAQueryBuilder.getRowCount(em, query));

        // The condition on the joined visits repeats Alpha (two visits) unless results are distinct.
        Query<Patient> joined = new Query<>(Patient.class, SimpleCondition.equals(new Field<>("visits.patient", Patient.class, "firstName"), TAG));
        joined.setOrderBy(new OrderBy("lastName", EOrderType.ASC));
        assertEquals(List.of("Alpha", "Alpha", "Beta"), lastNames(joined));
        assertEquals(3L, JPAQueryBuilder.getRowCount(em, joined));
        joined.setDistinctResults(true);
        // Distinct collapses Alpha's two rows, in both the result list and the count.
        assertEquals(List.of("Alpha", "Beta"), lastNames(joined));
        assertEquals(2L, JPAQueryBuilder.getRowCount(em, joined));
    }

    @Test
    void invalidQueriesAreRefused() {
        Map<String, Query<Patient>> invalid = new LinkedHashMap<>();
        // Query.all selects no result fields, so only the selection query refuses it; every other
        // case goes through createTypedQuery.
        invalid.put("ResultField's not found", Query.all(Patient.class));
        invalid.put("Field->EntityType not found", new Query<>(Patient.class, SimpleCondition.equals(new Field<>(null, null, "lastName", String.class), "x")));
        invalid.put("Field->FieldName not found", new Query<>(Patient.class, SimpleCondition.equals(new Field<>(null, Patient.class, null, String.class), "x")));
        // No type is given and noSuchField is no attribute of Patient, so the type cannot be
        // found.
        invalid.put("Field->FieldType not found", new Query<>(Patient.class, SimpleCondition.equals(new Field<>(null, Patient.class, "noSuchField"), "x")));
        Query<Patient> noOrderField = Query.all(Patient.class);
        noOrderField.setOrderBy(new OrderBy(null, EOrderType.ASC));
        invalid.put("OrderBy->FieldName not found", noOrderField);
        Query<Patient> noOrderType = Query.all(Patient.class);
        noOrderType.setOrderBy(new OrderBy("lastName", null));
        invalid.put("OrderBy->OrderType not found", noOrderType);
        invalid.forEach((message, query) -> {
            Function<Query<Patient>, ?> build = message.startsWith("Result")
                    ? q -> JPAQueryBuilder.createTypedSelectionQuery(em, q) : q -> JPAQueryBuilder.createTypedQuery(em, q);
            // Both the exception type and its exact message are checked, so a changed message text
            // fails the test.
            assertEquals(message, assertThrows(IllegalArgumentException.class, () -> build.apply(query)).getMessage());
        });
    }
}
