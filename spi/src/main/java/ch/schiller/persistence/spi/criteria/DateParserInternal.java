/*
 * Turns a date pattern into a ZonedDateTime in one pass. The constructor reads the whole text up
 * front. next() is the lexer: it skips whitespace and matches one TOKEN at the current position.
 * parseExpression, base and expect form the parser and always look at one current token, held in
 * kind, image and column. If the pattern contains ${...}, the variable map must be set before
 * parsing. Every syntax error becomes a ParseException naming a 1-based column.
 */
package ch.schiller.persistence.spi.criteria;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.NoSuchElementException;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recursive-descent parser for date patterns over the tokens of {@link DateParserInternalConstants}:
 * <pre>
 * expression := base ( ("+" | "-") NUMBER ("d" | "w" | "m" | "y") )* EOF
 * base       := "TODAY" | DATE | VARIABLE
 * </pre>
 * DATE is an ISO date (2024-03-31), VARIABLE is ${name}, resolved through the variable map to a
 * ZonedDateTime. TODAY and dates stand for the start of that day in the system zone. Blanks, tabs
 * and line breaks between tokens are skipped. For example "TODAY - 2w" or "${start} + 1m".
 */
public class DateParserInternal implements DateParserInternalConstants {
    /**
     * One group per token kind, in the order of KINDS; DATE comes before NUMBER so that the longer
     * match wins.
     */
    private static final Pattern TOKEN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})|(\\d+)|(\\$\\{[^}]*})|(TODAY)|(-)|(\\+)|(d)|(w)|(m)|(y)");
    /**
     * KINDS[i] is the token kind for regex group i + 1, so it must stay in the same order as the
     * groups of TOKEN.
     */
    private static final int[] KINDS = {DATE, NUMBER, VARIABLE, TODAY, MINUS, PLUS, DAY, WEEK, MONTH, YEAR};

    private final String text;
    private final Matcher matcher;
    /**
     * Index of the next character the lexer has not read yet.
     */
    private int pos;
    private int kind;
    private String image;
    /**
     * 1-based column where the current token starts, used in error messages.
     */
    private int column;
    private IVariableMap variableMap;

    public DateParserInternal(Reader reader) {
        var sb = new StringBuilder();
        try {
            for (int c = reader.read(); c != -1; c = reader.read()) {
                sb.append((char) c);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        text = sb.toString();
        matcher = TOKEN.matcher(text);
    }

    public void setVariableMap(IVariableMap variableMap) {
        this.variableMap = variableMap;
    }

    public ZonedDateTime parseExpression() throws ParseException {
        // Loads the first token before base() looks at it.
        next();
        ZonedDateTime value = base();
        while (kind == PLUS || kind == MINUS) {
            final long sign = kind == PLUS ? 1 : -1;
            next();
            // For "TODAY - 2w": base gives today, MINUS sets the sign to -1, NUMBER 2 gives an
            // amount of -2, and WEEK calls plusWeeks(-2). A digit run too long for a long makes
            // parseLong throw NumberFormatException.
            final long amount = sign * Long.parseLong(expect(NUMBER));
            switch (kind) {
                case DAY:
                    value = value.plusDays(amount);
                    break;
                case WEEK:
                    value = value.plusWeeks(amount);
                    break;
                case MONTH:
                    value = value.plusMonths(amount);
                    break;
                case YEAR:
                    value = value.plusYears(amount);
                    break;
                default:
                    throw unexpected(DAY, WEEK, MONTH, YEAR);
            }
            next();
        }
        // Anything left after the last term fails here; for example "TODAY 5" stops at the 5.
        expect(EOF);
        return value;
    }

    private ZonedDateTime base() throws ParseException {
        // Saved before next() overwrites image and column with the following token.
        final String token = image;
        final int tokenColumn = column;
        switch (kind) {
            case TODAY:
                next();
                return LocalDate.now().atStartOfDay(ZoneId.systemDefault());
            case DATE:
                next();
                try {
                    // The regex checks only the shape, so a date such as 2024-02-30 is rejected
                    // here and reported with its column.
                    return LocalDate.parse(token).atStartOfDay(ZoneId.systemDefault());
                } catch (DateTimeParseException ex) {
                    throw new ParseException("Invalid date \"" + token + "\" at column " + tokenColumn);
                }
            case VARIABLE:
                next();
                // Drops the leading "${" and the trailing "}" to get the bare name.
                final String name = token.substring(2, token.length() - 1);
                if (variableMap == null) {
                    throw new ParseException("No variables to resolve ${" + name + "} at column " + tokenColumn);
                }
                try {
                    return variableMap.resolveVariable(name, ZonedDateTime.class);
                } catch (NoSuchElementException ex) {
                    throw new ParseException(ex.getMessage() + " at column " + tokenColumn);
                }
            default:
                throw unexpected(TODAY, DATE, VARIABLE);
        }
    }

    /**
     * Returns the image of the current token if it has the kind, and moves on.
     */
    private String expect(int expected) throws ParseException {
        if (kind != expected) {
            throw unexpected(expected);
        }
        final String token = image;
        next();
        return token;
    }

    private void next() throws ParseException {
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        column = pos + 1;
        if (pos == text.length()) {
            kind = EOF;
            image = "";
            return;
        }
        // The region restarts at pos on every call, and lookingAt requires the match to begin
        // right there. A character that no group matches, such as "x", is a lexical error.
        if (!matcher.region(pos, text.length()).lookingAt()) {
            throw new ParseException("Lexical error at column " + column + ": unexpected \"" + text.charAt(pos) + "\"");
        }
        // Exactly one group is set for a match; its index tells which alternative matched. Because
        // DATE comes first, "2024-03-31" becomes one DATE rather than NUMBER "2024".
        int group = 1;
        while (matcher.group(group) == null) {
            group++;
        }
        kind = KINDS[group - 1];
        image = matcher.group();
        pos = matcher.end();
    }

    /**
     * Builds, without throwing it, an error naming the current token (or EOF) and the names of the
     * expected kinds from tokenImage.
     */
    private ParseException unexpected(int... expected) {
        var sj = new StringJoiner(", ");
        for (int e : expected) {
            sj.add(tokenImage[e]);
        }
        return new ParseException("Encountered " + (kind == EOF ? tokenImage[EOF] : "\"" + image + "\"")
                + " at column " + column + ". Was expecting one of: " + sj);
    }
}
