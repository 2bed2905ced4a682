package keys;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import E0.SecretBytes;

/**
 * Stand-in for Tink's Key (renamed keys.ParsedKey; not served here): parameters, key bytes, id
 * requirement and the output prefix they give.
 */
public class ParsedKey {
    public final KeyParams parameters;
    public final SecretBytes keyBytes;
    public final Integer idRequirement;
    public final byte[] outputPrefix;

    public ParsedKey(KeyParams parameters, SecretBytes keyBytes, Integer idRequirement, int expectedKeySize) throws GeneralSecurityException {
        if (parameters == null || keyBytes == null) {
            throw new GeneralSecurityException("Cannot build without parameters and/or key material");
        }
        if (keyBytes.size() != expectedKeySize) {
            throw new GeneralSecurityException("Key size mismatch");
        }
        if (parameters.hasIdRequirement() && idRequirement == null) {
            throw new GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement");
        }
        if (!parameters.hasIdRequirement() && idRequirement != null) {
            throw new GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement");
        }
        this.parameters = parameters;
        this.keyBytes = keyBytes;
        this.idRequirement = idRequirement;
        String variant = String.valueOf(parameters.variant);
        if (variant.equals("TINK")) {
            this.outputPrefix = ByteBuffer.allocate(5).put((byte) 1).putInt(idRequirement).array();
        } else if (variant.equals("CRUNCHY") || variant.equals("LEGACY")) {
            this.outputPrefix = ByteBuffer.allocate(5).put((byte) 0).putInt(idRequirement).array();
        } else {
            // Any variant besides TINK, CRUNCHY and LEGACY gets an empty prefix in this stub,
            // whereas Tink gives one only for NO_PREFIX and throws on an unknown variant.
            this.outputPrefix = new byte[0];
        }
    }

    public KeyParams getParameters() {
        return this.parameters;
    }

    public Integer getIdRequirementOrNull() {
        return this.idRequirement;
    }
}
