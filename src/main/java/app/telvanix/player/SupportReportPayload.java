/*
 * Prepares the text and base JSON for a support report. description normalises the free text and
 * replaces URLs, email addresses, host names, credential keywords and token-like strings with
 * "[redacted]". It then prefixes the problem type and caps the length. basic builds the
 * version-only object that SupportDiagnostics.snapshot extends and that the dialog sends when
 * diagnostics are unchecked.
 */
package app.telvanix.player;

import com.google.gson.JsonObject;

import java.text.Normalizer;

final class SupportReportPayload {
    static String description(String type, String details) {
        // NFKC runs first so compatibility forms such as full-width letters fold into the plain
        // characters the patterns below match; control and format characters are then removed,
        // except newline, carriage return and tab.
        String clean = Normalizer.normalize(details == null ? "" : details.trim(), Normalizer.Form.NFKC)
                .replaceAll("[\\p{Cc}\\p{Cf}&&[^\\n\\r\\t]]", "")
                .replaceAll("(?i)\\b(?:[a-z][a-z0-9+.-]*://|www\\.)\\S+", "[redacted]")
                .replaceAll("(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,63}", "[redacted]")
                .replaceAll("(?i)\\b(?:[a-z0-9-]+\\.)+[a-z]{2,63}(?::[0-9]{1,5})?(?:/[^\\s]*)?", "[redacted]")
                .replaceAll("(?im)^[ \\t]*(?:password|passwd|pwd|pass|user(?:[ _-]?name)?|login|(?:access[ _-]?|refresh[ _-]?|session[ _-]?)?token|(?:client[ _-]?)?secret|api[ _-]?key|authorization|credential|session(?:id)?|cookie)\\b[ \\t]*(?:(?:[:=]|is)[ \\t]*)?(?:\\r\\n|\\r|\\n)[ \\t]*[^\\s\\r\\n][^\\r\\n]*",
                        "[redacted]")
                .replaceAll("(?i)\\b(?:password|passwd|pwd|pass|user(?:[ _-]?name)?|login|(?:access[ _-]?|refresh[ _-]?|session[ _-]?)?token|(?:client[ _-]?)?secret|api[ _-]?key|authorization|credential|session(?:id)?|cookie)\\b[^\\r\\n]*",
                        "[redacted]")
                .replaceAll("(?i)\\bBearer\\s+\\S+|\\b(?:[sr]k_(?:test|live)_[A-Za-z0-9]+|whsec_[A-Za-z0-9]+)\\b|\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\b|\\b[a-f0-9]{32,}\\b",
                        "[redacted]");
        // A null type becomes "Other"; empty details leave just the label.
        String label = (type == null ? "Other" : type.trim())
                + (clean.isEmpty() ? "" : ": " + clean);
        // Cuts to 1000 characters, or to 999 when the 1000th is a high surrogate, so a surrogate
        // pair is never split.
        return label.length() > 1000
                ? label.substring(0, Character.isHighSurrogate(label.charAt(999)) ? 999 : 1000)
                : label;
    }

    static JsonObject basic(String versionName, int versionCode) {
        JsonObject object = new JsonObject();
        object.addProperty("versionName", versionName);
        object.addProperty("versionCode", versionCode);
        return object;
    }
}
