/*
 * Finds the first link in a message and reads a UTF-8 stream into trimmed, non-blank lines.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

final class TextParser {
    static String findUrl(String text) {
        int start = text.indexOf("http");
        int www = text.indexOf("www.");
        if (start < 0 || www >= 0 && www < start) start = www;
        if (start < 0) return null;
        int end = start;
        while (end < text.length() && text.charAt(end) > ' ') end++;
        return text.substring(start, end);
    }

    static String[] readLines(InputStream in) throws Exception {
        Vector lines = new Vector();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        // c starts at 0 only to enter the loop; end of stream flushes the last unterminated line
        // before the loop ends, and trimming also drops a trailing carriage return.
        for (int c = 0; c >= 0;) {
            c = reader.read();
            if (c < 0 || c == '\n') {
                String text = line.toString().trim();
                if (text.length() > 0) lines.addElement(text);
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        reader.close();
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
