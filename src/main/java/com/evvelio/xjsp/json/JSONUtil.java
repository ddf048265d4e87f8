package com.evvelio.xjsp.json;

import org.json.simple.parser.ParseException;

/**
 * Splits the XJSP text stream into stanzas: the message objects of the messages array and the
 * closing fragment "]}".
 */
public class JSONUtil {

    private static final String CLOSING_FRAGMENT = "]}";

    /**
     * Removes the next stanza from the front of the buffer and returns it, skipping the white
     * space and commas before it. Returns null and leaves the buffer untouched while the stanza
     * is incomplete. The text after the stanza stays in the buffer.
     */
    public static String extractStanza(StringBuilder buffer) throws ParseException {
        int start = 0;
        while (start < buffer.length() && (Character.isWhitespace(buffer.charAt(start)) || buffer.charAt(start) == ',')) {
            start++;
        }
        if (start == buffer.length()) {
            return null;
        }

        char first = buffer.charAt(start);
        if (first == ']') {
            int end = start + 1;
            while (end < buffer.length() && Character.isWhitespace(buffer.charAt(end))) {
                end++;
            }
            if (end == buffer.length()) {
                return null;
            }
            if (buffer.charAt(end) != '}') {
                throw new ParseException(end, ParseException.ERROR_UNEXPECTED_CHAR, buffer.charAt(end));
            }
            buffer.delete(0, end + 1);
            return CLOSING_FRAGMENT;
        }
        if (first != '{') {
            throw new ParseException(start, ParseException.ERROR_UNEXPECTED_CHAR, first);
        }

        // Braces count only outside strings, and a quote after a backslash does not end one.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = start; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                String stanza = buffer.substring(start, i + 1);
                buffer.delete(0, i + 1);
                return stanza;
            }
        }
        return null;
    }

}
