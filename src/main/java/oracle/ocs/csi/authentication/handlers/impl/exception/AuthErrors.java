/*
 * Defines the kinds of authentication error and gives each one a severity and a message identifier
 * through three static lookups. isInfo and isWarning split the constants into two groups that
 * never overlap, and getMsgId returns a fixed string for each constant. The lookups share no state
 * and can be called in any order. Each compares its argument to constants with ==, so a null
 * argument falls through every branch without throwing.
 */
package oracle.ocs.csi.authentication.handlers.impl.exception;

public enum AuthErrors {
    FAILURE,
    DIGEST_CALCULATION_FAILURE,
    DIGEST_VERIFICATION_FAILURE,
    AUTH_HANDLER_AUTH_DATA_NOT_NEEDED,
    AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE,
    /**
     * This is the one constant that none of the lookups matches: isInfo and isWarning both return
     * false for it, and getMsgId returns null.
     */
    AUTH_FAILURE_INVALID_PRINCIPAL,
    AUTH_FAILURE_INVALID_CREDENTIAL,
    INITIALIZATION_ERROR,
    CONFIG_ERROR,
    AUTH_TOKEN_VERIFICATION_FAILURE,
    AUTH_TOKEN_CREATION_FAILURE,
    CREDENTIAL_CIPHER_FAILURE,
    SAML_NO_SIG_ASSERTION,
    SAML_SIG_VERIFICATION_FAILURE,
    SAML_NO_ASSERTION,
    SAML_TIME_CONDITION,
    MAP_ERROR;

    /**
     * Returns true for exactly three constants. Every other constant, and null, reaches the final
     * false.
     */
    public static boolean isInfo(AuthErrors err) {
        if (err == AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED) {
            return true;
        }

        if (err == AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE) {
            return true;
        }

        if (err == AuthErrors.SAML_NO_SIG_ASSERTION) {
            return true; // Error when the assertion does not have sig.
        }
        
        // Reached by null, by AUTH_FAILURE_INVALID_PRINCIPAL and by the thirteen constants that
        // isWarning accepts.
        return false;
    }

    /**
     * Accepts thirteen constants, none of which isInfo accepts. For example, isWarning(MAP_ERROR)
     * matches its branch and returns true, while isWarning(SAML_NO_SIG_ASSERTION) reaches return
     * false.
     */
    public static boolean isWarning(AuthErrors err) {
        if (err == AuthErrors.FAILURE) {
            return true;
        }

        if (err == AuthErrors.DIGEST_CALCULATION_FAILURE) {
            return true;
        }

        if (err == AuthErrors.DIGEST_VERIFICATION_FAILURE) {
            return true;
        }

        if (err == AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL) {
            return true;
        }

        if (err == AuthErrors.INITIALIZATION_ERROR) {
            return true;
        }

        if (err == AuthErrors.CONFIG_ERROR) {
            return true;
        }

        if (err == AuthErrors.SAML_SIG_VERIFICATION_FAILURE) {
            return true;
        }

        if (err == AuthErrors.SAML_NO_ASSERTION) {
            return true;
        }

        if (err == AuthErrors.SAML_TIME_CONDITION) {
            return true;
        }

        if (err == AuthErrors.MAP_ERROR) {
            return true;
        }

        if (err == AuthErrors.AUTH_TOKEN_VERIFICATION_FAILURE) {
            return true;
        }
        
        if (err == AuthErrors.AUTH_TOKEN_CREATION_FAILURE) {
            return true;
        }
        
        if (err == AuthErrors.CREDENTIAL_CIPHER_FAILURE) {
            return true;
        }
        
        return false;
    }

    /**
     * Identifiers do not follow declaration order. For example, SAML_NO_SIG_ASSERTION is declared
     * before MAP_ERROR, yet it gives "OCSAUT-00151" while MAP_ERROR gives "OCSAUT-00116".
     */
    public static String getMsgId(AuthErrors err) {
        if (err == AuthErrors.FAILURE) {
            return "OCSAUT-00101";
        }

        if (err == AuthErrors.DIGEST_CALCULATION_FAILURE) {
            return "OCSAUT-00102";
        }

        if (err == AuthErrors.DIGEST_VERIFICATION_FAILURE) {
            return "OCSAUT-00103";
        }

        if (err == AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED) {
            return "OCSAUT-00104";
        }

        if (err == AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE) {
            return "OCSAUT-00105";
        }

        if (err == AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL) {
            return "OCSAUT-00107";
        }

        if (err == AuthErrors.INITIALIZATION_ERROR) {
            return "OCSAUT-00108";
        }
        
        if (err == AuthErrors.CONFIG_ERROR) {
            return "OCSAUT-00109";
        }
        
        if (err == AuthErrors.SAML_NO_ASSERTION) {
            return "OCSAUT-00110";
        }
        
        if (err == AuthErrors.SAML_TIME_CONDITION) {
            return "OCSAUT-00111";
        }

        if (err == AuthErrors.MAP_ERROR) {
            return "OCSAUT-00116";
        }
        
        if (err == AuthErrors.AUTH_TOKEN_VERIFICATION_FAILURE) {
            return "OCSAUT-00117";
        }
        
        if (err == AuthErrors.AUTH_TOKEN_CREATION_FAILURE) {
            return "OCSAUT-00118";
        }
        
        if (err == AuthErrors.CREDENTIAL_CIPHER_FAILURE) {
            return "OCSAUT-00119";
        }
        
        if (err == AuthErrors.SAML_NO_SIG_ASSERTION) {
            return "OCSAUT-00151";
        }
        
        if (err == AuthErrors.SAML_SIG_VERIFICATION_FAILURE) {
            return "OCSAUT-00152";
        }
        
        // Reached for null and for AUTH_FAILURE_INVALID_PRINCIPAL, so callers may receive null
        // here.
        return null;
    }
}
