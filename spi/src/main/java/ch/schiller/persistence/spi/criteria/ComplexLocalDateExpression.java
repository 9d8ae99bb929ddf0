/*
 * Calendar-date criterion stored as an ISO local-date string (year-month-day, with no time or
 * zone) and parsed back to a LocalDate. Query variables are not used.
 */
package ch.schiller.persistence.spi.criteria;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents date values entered by the user as ISO strings.
 *
 */
@XmlRootElement
public final class ComplexLocalDateExpression extends ComplexExpression<LocalDate> {
	private static final long serialVersionUID = 1L;

	public ComplexLocalDateExpression() {
	}

	public ComplexLocalDateExpression(LocalDate localDate) {
		super(DateTimeFormatter.ISO_LOCAL_DATE.format(localDate));
	}

	@Override
	protected ExpressionParser<LocalDate> createParser(IVariableMap queryVariables) {
		return new LocalDateParser();
	}

	private static final class LocalDateParser implements ExpressionParser<LocalDate> {

		@Override
		public LocalDate parse(String s) throws java.text.ParseException {
			try {
				return LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE);
			} catch (DateTimeParseException ex) {
				// Keeps the index where ISO parsing stopped, so the cause inside the base class's
				// ExpressionParseException records the failing position.
				throw new java.text.ParseException(ex.getMessage(), ex.getErrorIndex());
			}
		}
	}
}
