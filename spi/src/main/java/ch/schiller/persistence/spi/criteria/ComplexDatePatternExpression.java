/*
 * Date criterion whose string is a pattern handed to DateParserInternal together with the query
 * variables, so its value can depend on those variables. Parse failures are rethrown as
 * java.text.ParseException, which the base class wraps in ExpressionParseException.
 */
package ch.schiller.persistence.spi.criteria;

import java.io.StringReader;
import java.time.ZonedDateTime;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a complex search expression that evaluates to a date when
 * {@link Expression#resolveValue(IVariableMap queryVariables)}
 * is called.
 *
 */
@XmlRootElement
public class ComplexDatePatternExpression extends ComplexExpression<ZonedDateTime> {
	private static final long serialVersionUID = 1L;

	public ComplexDatePatternExpression() {
	}

	public ComplexDatePatternExpression(String unresolvedString) {
		super(unresolvedString);
	}

	@Override
	protected ExpressionParser<ZonedDateTime> createParser(IVariableMap queryVariables) {
		return new DateParser(queryVariables);
	}

	private static final class DateParser implements ExpressionParser<ZonedDateTime> {
		private final IVariableMap variableMap;

		/**
		 * The map is null when the value is requested through getValue rather than resolveValue.
		 */
		public DateParser(IVariableMap variableMap) {
			this.variableMap = variableMap;
		}

		@Override
		public ZonedDateTime parse(String s) throws java.text.ParseException {
			try (var reader = new StringReader(s)) {
				var parser = new DateParserInternal(reader);

				parser.setVariableMap(this.variableMap);
				return parser.parseExpression();
			} catch (ParseException ex) {
				// The grammar exception's position is not carried over, so offset 0 is reported.
				throw new java.text.ParseException(ex.getMessage(), 0);
			}
		}
	}
}
