/*
 * Low-level helpers for authentication handlers: zeroing byte, char and int arrays in place,
 * converting between them element by element, comparing arrays by content, and parsing login
 * names. Conversions return new arrays and leave their input untouched, so a caller holding a
 * sensitive value can wipe both the source and the result with the destroy methods afterwards. The
 * name helpers split a login string at the last occurrence of AUTHZ_ID_DELIMITER and normalise a
 * relative distinguished name component for comparison.
 */
package oracle.ocs.csi.authentication.handlers.impl.utils;

public class Utilities {
    //-------------------------------------------------------------------------
    // Bytes & Chars Utilities
    //-------------------------------------------------------------------------

    public static void destroyBytes(byte[] arr) {
        // Overwrites every element with zero in place; a null array is ignored, so cleanup code
        // can call this without its own check.
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                arr[i] = 0;
            }
        }
    }

    public static void destroyChars(char[] arr) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                arr[i] = 0;
            }
        }
    }

    public static void destroyInts(int[] arr) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                arr[i] = 0;
            }
        }
    }

    public static char[] convertBytes(byte[] arr) {
        if (arr == null) {
            return null;
        }
        int size = arr.length;
        char[] conv = new char[size];
        for (int i = 0; i < size; i++) {
            // Each byte is cast to char, so bytes 0 to 127 keep their value and ASCII text
            // survives a round trip through convertChars.
            conv[i] = (char) arr[i];
        }
        return conv;
    }

    public static byte[] convertChars(char[] arr) {
        if (arr == null) {
            return null;
        }
        int size = arr.length;
        byte[] conv = new byte[size];
        for (int i = 0; i < size; i++) {
            // Only the low 8 bits of each char are kept, e.g. 'A' (65) stays 65, while a char
            // above 255 keeps just its low byte.
            conv[i] = (byte) arr[i];
        }
        return conv;
    }

    public static char[] convertPin(int[] arr) {
        if (arr == null) {
            return null;
        }
        int size = arr.length;
        char[] conv = new char[size];
        for (int i = 0; i < size; i++) {
            // Maps each digit value to its character, e.g. 3 becomes '3'; only values 0 to 9 give
            // digit characters.
            conv[i] = (char) (arr[i] + '0');
        }
        return conv;
    }

    public static int[] convertToPin(char[] arr) {
        if (arr == null) {
            return null;
        }
        int size = arr.length;
        int[] conv = new int[size];
        for (int i = 0; i < size; i++) {
            // Reverses convertPin, e.g. '7' gives 7; the offset is applied to any char, so 'A'
            // gives 17.
            conv[i] = arr[i] - '0';
        }
        return conv;
    }

    public static boolean isEqualBytes(byte[] src, byte[] tgt) {
        if (src == null && tgt == null) {
            return true;
        }
        if (src == null || tgt == null) {
            return false;
        }
        // The same reference always has equal content, so the element loop is skipped.
        if (src == tgt) {
            return true;
        }
        if (src.length != tgt.length) {
            return false;
        }
        for (int i = 0; i < src.length; i++) {
            if (src[i] != tgt[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEqualChars(char[] src, char[] tgt) {
        if (src == null && tgt == null) {
            return true;
        }
        if (src == null || tgt == null) {
            return false;
        }
        if (src == tgt) {
            return true;
        }
        if (src.length != tgt.length) {
            return false;
        }
        for (int i = 0; i < src.length; i++) {
            if (src[i] != tgt[i]) {
                return false;
            }
        }
        return true;
    }

    //
    // Username utilities
    //-----------------------------------------------------------------------

    static public String[] parseAuthNames(String username) {
        String[] result = new String[2];
        result[0] = null; // username
        result[1] = null; // authzid/onbehalf
        // Null or empty input leaves both slots null.
        if (username == null || username.length() <= 0) {
            return result;
        }
        // The last delimiter wins, so "a#SUb#SUc" gives user "a#SUb" and authzid "c".
        int idx = username.lastIndexOf(AUTHZ_ID_DELIMITER);
        if (idx == -1) {
            // Without a delimiter the whole string becomes the user, untrimmed.
            result[0] = username;
            return result;
        }
        // Example: " alice #SU bob " gives "alice" and "bob"; a side that is blank after trimming
        // stays null, so "#SUbob" gives null and "bob".
        String authid = username.substring(0, idx).trim();
        if (authid.length() > 0) {
            result[0] = authid;
        }
        String authzid = username.substring(idx + AUTHZ_ID_DELIMITER.length()).trim();
        if (authzid.length() > 0) {
            result[1] = authzid;
        }
        return result;
    }

    static public String trimRdn(String rdn) {
        String irdn = rdn;
        String trim = null;
        if (irdn != null) {
            irdn = irdn.trim().toLowerCase();
            // Trims and lowercases, then strips one enclosing pair of double quotes unless the
            // value ends in a backslash-escaped quote, e.g. ' "Sales" ' becomes "sales".
            if (!irdn.endsWith("\\\"") && irdn.startsWith("\"") && irdn.endsWith("\"")) {
                // A lone quote both starts and ends the string at length 1, so it becomes empty.
                if (irdn.length() < 2) {
                    irdn = "";
                } else {
                    irdn = irdn.substring(1, irdn.length() - 1).trim();
                }
            }
            // Null is returned for null input and whenever nothing remains after trimming.
            if (irdn.length() > 0) {
                trim = irdn;
            }
        }
        return trim;
    }

    /**
     * Separates the authenticating user from the identity acted for in parseAuthNames.
     */
    public static final String AUTHZ_ID_DELIMITER = "#SU";
}
