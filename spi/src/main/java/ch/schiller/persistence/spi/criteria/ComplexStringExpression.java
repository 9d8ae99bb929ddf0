/*
 * String criterion in which each ${name} placeholder is replaced by the string value of that query
 * variable; text without placeholders comes back unchanged.
 */
package ch.schiller.persistence.spi.criteria;

import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents string values with variables entered by the user.
 *
 */
@XmlRootElement
public final class ComplexStringExpression extends ComplexExpression<String> {
	private static final long serialVersionUID = 1L;

	public ComplexStringExpression() {
	}

	public ComplexStringExpression(String value) {
		super(value);
	}

	@Override
	protected ExpressionParser<String> createParser(IVariableMap variableMap) {
		return new StringParser(variableMap);
	}

	private static final class StringParser implements ExpressionParser<String> {
		private final IVariableMap variables;

		public StringParser(IVariableMap variables) {
			this.variables = variables;
		}

		@Override
		public String parse(String s) {
			// Reluctant match so that several ${...} placeholders are resolved one at a time
			var variablePattern = Pattern.compile("\\$\\{(.*?)}");
			var currentString = s;

			// The matcher is rebuilt on the new string after every replacement, so placeholders
			// are handled left to right and any ${...} inside a substituted value is expanded as
			// well. For example, "a${x}b" with x resolving to "1" becomes "a1b".
			for (var matcher = variablePattern.matcher(currentString); matcher.find(); matcher = variablePattern.matcher(currentString)) {
				var varName = currentString.substring(matcher.start(1), matcher.end(1));
				var varValue = resolveVariable(varName);

				currentString = currentString.substring(0, matcher.start()) + varValue + currentString.substring(matcher.end());
			}

			return currentString;
		}

		private String resolveVariable(String varName) {
			String value = null;

			if (variables != null) {
				value = variables.resolveVariable(varName, String.class);
			}

			// A missing map, as with getValue, or an unknown variable throws
			// NoSuchElementException, which the base class does not wrap.
			if (value == null) {
				throw new NoSuchElementException("Variable " + varName + " not found");
			}

			return value;
		}
	}
}
