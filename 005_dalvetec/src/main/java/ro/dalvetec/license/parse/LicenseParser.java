package ro.dalvetec.license.parse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import ro.dalvetec.license2.LicenseParseException;
import ro.dalvetec.license2.License;

/**
 * Utility class for parsing and normalizing licenses.
 */
public final class LicenseParser {

    /**
     * Static helpers only; reflective instantiation is refused too.
     */
    private LicenseParser() {
        throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
    }

    /**
     * Normalizes the license by removing any characters before the first alphanumeric character found on every line
     *
     *
     * @param licenseLines The collection of lines contained in the license
     * @return the resulting text (after eliminating the characters preceding the first alphanumeric on every line)
     */
    private static String normalizeLines(String licenseLines) throws LicenseParseException {
        StringBuilder result = new StringBuilder();

        String readLine;
        try {
            // ISO-8859-1 bytes are decoded as ISO-8859-1, so non-Latin-1 characters are not preserved.
            ByteArrayInputStream bais = new ByteArrayInputStream(licenseLines.getBytes(StandardCharsets.ISO_8859_1));
            BufferedReader in = new BufferedReader(new InputStreamReader(bais, StandardCharsets.ISO_8859_1));
            while ((readLine = in.readLine()) != null) {
                // Leading punctuation or whitespace, such as comment or quote marks, is stripped;
                // "  > Name=x" becomes "Name=x".
                int firstAlphaNumeric = 0;
                for (int i = 0; i < readLine.length(); i++) {
                    if (Character.isLetterOrDigit(readLine.charAt(i))) {
                        firstAlphaNumeric = i;
                        break;
                    } else if (i == readLine.length() - 1) {
                        firstAlphaNumeric = -1;
                    }
                }

                String normalizedLine;
                if (firstAlphaNumeric != -1) {
                    normalizedLine = readLine.substring(firstAlphaNumeric);
                } else {
                    normalizedLine = "";
                }

                result.append(normalizedLine).append('\n');
            }
        } catch (IOException ioEx) {
            throw new LicenseParseException("The license cannot be read due to: " + ioEx.getMessage());
        }

        return result.toString();
    }

    /**
     * If a known component key follows other text on the same line, the space or tab before it is replaced by a newline.
     * @param licenseText The license text.
     */
    private static String fixMissingNewlines(String licenseText) {
        // Scans every '=' in the text, including ones inside values.
        int equalSignIndex = licenseText.indexOf('='); //first key=value pair
        while (equalSignIndex != -1) {
            String keyName = null;
            boolean stopSearching = false;
            for (int i = equalSignIndex - 1; i >= 0; i--) {
                switch (licenseText.charAt(i)) {
                    case '\t':
                    case ' ':
                        // The key is the text between the last space or tab and '='; reaching a
                        // newline first means the key already starts a line.
                        keyName = licenseText.substring(i + 1, equalSignIndex);
                        stopSearching = true;
                        break;
                    case '\n':
                        stopSearching = true;
                        break;
                }
                if (keyName != null && License.getExtraComponentKeys().contains(keyName)) {
                    // Only the one separating character is replaced, so the text length stays the
                    // same and later '=' indices remain valid.
                    licenseText = licenseText.substring(0, i) + "\n" + licenseText.substring(i + 1);
                    break;
                }
                if (stopSearching) {
                    break;
                }
            }
            equalSignIndex = licenseText.indexOf('=', equalSignIndex + 1);//next key value pair
        }
        return licenseText;
    }

    /**
     * Parse the license key text
     *
     * @param licenseKeyText The license key text
     * @return a Properties instance with all the read properties
     * @throws LicenseParseException - if the license was not read correctly
     */
    public static Properties parse(final String licenseKeyText) throws LicenseParseException {

        // Order matters: after normalizing, keys start each line, and only then are run-together
        // keys split onto their own lines.
        String keyTextToParse = fixMissingNewlines(normalizeLines(licenseKeyText));
        Properties licenseProperties = new Properties();
        // Properties.load(InputStream) reads ISO-8859-1, matching the encoding used here.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(keyTextToParse.getBytes(StandardCharsets.ISO_8859_1))){
            licenseProperties.load(bais);
        } catch (IOException ioEx) {
            throw new LicenseParseException("The license cannot be read due to: " + ioEx.getMessage());
        }

        return licenseProperties;
    }
}
