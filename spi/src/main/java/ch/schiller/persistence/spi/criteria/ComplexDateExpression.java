/*
 * Date-time criterion stored as an ISO date-time string and parsed back to a ZonedDateTime on
 * demand. The parser ignores query variables, so getValue and resolveValue give the same result.
 */
package ch.schiller.persistence.spi.criteria;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents date values entered by the user as ISO strings.
 *
 */
@XmlRootElement
public class ComplexDateExpression extends ComplexExpression<ZonedDateTime> {
	private static final long serialVersionUID = 1L;

	public ComplexDateExpression() {
	}

	public ComplexDateExpression(ZonedDateTime zonedDateTime) {
		// Formatting with ISO_DATE_TIME, the same format the parser reads, means a value built
		// here parses back to an equal date-time.
		super(zonedDateTime.format(DateTimeFormatter.ISO_DATE_TIME));
	}

	@Override
	protected ExpressionParser<ZonedDateTime> createParser(IVariableMap queryVariables) {
		return new DateParser();
	}

	private static final class DateParser implements ExpressionParser<ZonedDateTime> {

		@Override
		public ZonedDateTime parse(String s) throws java.text.ParseException {
			try {
				return ZonedDateTime.parse(s, DateTimeFormatter.ISO_DATE_TIME);
			} catch (DateTimeParseException ex) {
				throw new java.text.ParseException(ex.getMessage(), ex.getErrorIndex());
			}
		}
	}
}
