/*
 * Tests the query criteria model: building queries and fields, replacing ${name} placeholders
 * through resolvedQuery and a VariableMap, parsing relative date patterns and their errors, and
 * sending a query through JAXB XML and back. Expected queries are built from plain values and
 * compared with equals, so the tests also depend on Query and condition equality comparing
 * resolved values. Dates are compared as midnight in the system zone through day.
 */
package ch.schiller.persistence.spi.criteria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;

class CriteriaTest {

    /**
     * LAST_NAME reaches Patient.lastName through the path visit.patient from the queried
     * Recording; STATE and START have a null path and name Recording fields directly.
     */
    private static final Field<String> LAST_NAME = new Field<>("visit.patient", Patient.class, "lastName");
    private static final Field<ERecordingState> STATE = new Field<>(null, Recording.class, "recordingState");
    private static final Field<ZonedDateTime> START = new Field<>(null, Recording.class, "startTime");

    /**
     * Midnight in the system default zone, the form the date patterns below are expected to
     * produce.
     */
    private static ZonedDateTime day(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault());
    }

    @Test
    void buildsQueryAndResolvesItsPlaceholders() {
        // fromId gives an equals condition on the String id field, all gives no condition, and a
        // Field built without a type takes it from the entity, here Long for jobId.
        assertEquals(SimpleCondition.equals(new Field<>(null, Patient.class, "id", String.class), "p-1"),
                Query.fromId(Patient.class, "p-1").getCondition());
        assertNull(Query.all(Recording.class).getCondition());
        assertEquals(Long.class, new Field<>(null, Recording.class, "jobId").getFieldType());

        var query = new Query<>(Recording.class, ConditionGroup.and(
                SimpleCondition.startsWith(LAST_NAME, new ComplexStringExpression("${prefix}-${prefix}")), ConditionGroup.single(SimpleCondition.isNull(START)),
                ConditionGroup.or(SimpleCondition.notEquals(STATE, ERecordingState.New),
                        SimpleCondition.lessThan(START, new ComplexDatePatternExpression("${from} + 1d")))));
        // A variable may appear several times: ${prefix}-${prefix} with prefix Mü becomes Mü-Mü,
        // and ${from} + 1d with from at 2024-02-28 becomes the leap day 2024-02-29.
        var resolved = query.resolvedQuery(new VariableMap(Map.of("prefix", "Mü", "from", day(LocalDate.of(2024, 2, 28)))));

        // Conditions without placeholders, the isNull and the notEquals, come through unchanged,
        // and the nested groups keep their shape.
        assertEquals(new Query<>(Recording.class, ConditionGroup.and(SimpleCondition.startsWith(LAST_NAME, "Mü-Mü"), ConditionGroup.single(SimpleCondition.isNull(START)),
                ConditionGroup.or(SimpleCondition.notEquals(STATE, ERecordingState.New),
                        SimpleCondition.lessThan(START, day(LocalDate.of(2024, 2, 29)))))), resolved);
        // Without the variables, resolution fails with NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> query.resolvedQuery(new VariableMap()));
    }

    @Test
    void resolvedQueryKeepsPagingOrderResultFieldsAndDistinct() {
        var query = new Query<>("named", "comment", 5, 20, Recording.class, SimpleCondition.startsWith(LAST_NAME, new ComplexStringExpression("${prefix}")));
        query.setOrderBy(new OrderBy("startTime", EOrderType.DESC));
        query.getResultFields().add(LAST_NAME);
        query.setDistinctResults(true);
        var resolved = query.resolvedQuery(new VariableMap(Map.of("prefix", "Mü")));

        var expected = new Query<>("named", "comment", 5, 20, Recording.class, SimpleCondition.startsWith(LAST_NAME, "Mü"));
        expected.setOrderBy(new OrderBy("startTime", EOrderType.DESC));
        // expected has no result fields and no distinct flag yet equals resolved, so Query
        // equality ignores both; the next two lines check that resolvedQuery copies them.
        assertEquals(expected, resolved);
        assertEquals(List.of(LAST_NAME), resolved.getResultFields());
        assertTrue(resolved.isDistinctResults());
    }

    @Test
    void dateExpressionsParseAndResolve() {
        var now = ZonedDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneId.of("Europe/Zurich"));
        assertEquals(now, new ComplexDateExpression(now).getValue());
        assertEquals(LocalDate.of(2024, 2, 29), new ComplexLocalDateExpression(LocalDate.of(2024, 2, 29)).getValue());
        // Surrounding whitespace is allowed and steps apply left to right: 2024-01-31 plus one
        // month is clamped to 2024-02-29, minus one day gives 2024-02-28, while taking the day
        // first would end on 2024-02-29.
        assertEquals(day(LocalDate.of(2024, 2, 28)), new ComplexDatePatternExpression(" 2024-01-31 + 1m - 1d ").getValue());
        // TODAY is the current date, and operators need no spaces around them.
        assertEquals(day(LocalDate.now().minusWeeks(2).plusYears(1)), new ComplexDatePatternExpression("TODAY-2w+1y").getValue());
        // A variable may hold another date pattern, which is resolved first: 2020-02-29 plus one
        // year is clamped to 2021-02-28.
        var variables = new VariableMap(Map.of("start", new ComplexDatePatternExpression("2020-02-29")));
        assertEquals(day(LocalDate.of(2021, 2, 28)), new ComplexDatePatternExpression("${start} + 1y").resolveValue(variables));

        // Set as unresolved text, a bare date is not accepted by ComplexDateExpression, and
        // getValue reports this as ExpressionParseException.
        var badDate = new ComplexDateExpression();
        badDate.setUnresolvedString("2024-05-06");
        assertThrows(ExpressionParseException.class, badDate::getValue);
    }

    @Test
    void datePatternErrors() {
        var variables = new VariableMap(Map.of("text", "2024-01-01"));
        // Each text is malformed in one way: empty, a dangling operator, an amount without unit,
        // the unknown unit q, a missing operator, an operator without a base date, month 13, a
        // variable holding plain text, and an unknown variable.
        for (String text : List.of("", "TODAY +", "TODAY + 1", "TODAY + 1q", "TODAY 1d", "+ 1d", "2024-13-01", "${text}", "${none}")) {
            var ex = assertThrows(ExpressionParseException.class, () -> new ComplexDatePatternExpression(text).resolveValue(variables), text);
            // Every failure keeps the parser's error as its cause, and that message mentions a
            // column.
            assertTrue(ex.getCause().getMessage().contains("column"), ex.getCause().getMessage());
        }
        // getValue resolves without any variables, so a pattern made only of a placeholder cannot
        // be evaluated there.
        assertThrows(ExpressionParseException.class, () -> new ComplexDatePatternExpression("${start}").getValue());
    }

    @Test
    void queryTravelsAsXmlAndReadsBackEqual() {
        var query = new Query<>("recent", "by state", 10, 20, Recording.class, ConditionGroup.and(
                SimpleCondition.contains(LAST_NAME, new SimpleExpression<>("ül")),
                SimpleCondition.equals(STATE, ERecordingState.Validated),
                SimpleCondition.greaterThanOrEqual(START, new ComplexDatePatternExpression("TODAY - 1m"))));
        query.getResultFields().add(LAST_NAME);
        query.getResultFields().add(START);
        query.setOrderBy(new OrderBy("startTime", EOrderType.DESC));

        var xml = new StringWriter();
        // The query is marshalled with JAXB's static helpers and read back as a raw Query.
        JAXB.marshal(query, xml);
        Query<?> back = JAXB.unmarshal(new StringReader(xml.toString()), Query.class);

        assertEquals(query, back);
        // Result fields are compared on their own because Query equality leaves them out.
        assertEquals(query.getResultFields(), back.getResultFields());
        // The second condition of the and group is the equals on STATE; the check shows the group
        // keeps its order through XML and the value returns as ERecordingState rather than as
        // text.
        var state = (SimpleCondition<?>) List.copyOf(((ConditionGroup) back.getCondition()).getConditions()).get(1);
        assertInstanceOf(ERecordingState.class, state.getExpression().getValue());
    }
}
