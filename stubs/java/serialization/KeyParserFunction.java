package serialization;

import java.security.GeneralSecurityException;

import keys.ParsedKey;

/**
 * Stand-in for Tink's KeyParser.KeyParsingFunction (renamed; not served here).
 */
public interface KeyParserFunction {
    ParsedKey parseKeyParameters(SerializedData data) throws GeneralSecurityException;
}
