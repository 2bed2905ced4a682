package serialization;

/**
 * Stand-in for Tink's ParametersParser.ParametersParsingFunction (renamed; not served here); the
 * app's parsers implement only the key parsing.
 */
public interface ParametersParserFunction {
}
