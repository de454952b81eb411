/*
 * Part of the stand-in for the app's web service (see WebService): a JSON object, with a minimal
 * reader and writer (JDK only) for the data files in stubs/data and for the answers.
 */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** An object of the given keys and values, in that order. */
    static Json of(Object... kv) {
        Json o = new Json();
        // Keys and values alternate, so of("a", 1, "b", 2) gives {"a":1,"b":2}; an odd count
        // throws ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * A missing key and a JSON null both come back as the text "null", not as null.
     */
    String s(String key) {
        return String.valueOf(get(key));
    }

    Json o(String key) {
        return (Json) get(key);
    }

    @SuppressWarnings("unchecked")
    <T> List<T> list(String key) {
        return (List<T>) get(key);
    }

    /** The lang text of a {"eng":..,"spa":..} value (English when missing), or the value as text. */
    String t(String key, String lang) {
        Object v = get(key);
        if (v instanceof Json) {
            Json texts = (Json) v;
            return texts.s(texts.containsKey(lang) ? lang : "eng");
        }
        return String.valueOf(v);
    }

    /** The JSON text. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        write(b, this);
        return b.toString();
    }

    /** Objects become Json, arrays ArrayLists, numbers Long or Double. */
    static Json parse(String text) {
        int[] at = { 0 };
        Object v = value(text, at);
        // Unlike JSON in general, the top level must be a single object with only white space
        // after it, so "[1]" or "{} x" is refused.
        if (!(v instanceof Json) || !text.substring(at[0]).trim().isEmpty()) {
            throw new IllegalArgumentException("not one JSON object");
        }
        return (Json) v;
    }

    private static Object value(String s, int[] at) {
        char c = next(s, at);
        if (c == '{' || c == '[') {
            Json o = new Json();
            List<Object> l = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            if (next(s, at) != end) {
                // Stepping back one character lets the loop read the first member again; an empty
                // {} or [] returns at once.
                at[0]--;
                do {
                    if (end == '}') {
                        String key = (String) value(s, at);
                        if (next(s, at) != ':') {
                            throw error(at);
                        }
                        o.put(key, value(s, at));
                    } else {
                        l.add(value(s, at));
                    }
                } while ((c = next(s, at)) == ',');
                if (c != end) {
                    throw error(at);
                }
            }
            return end == '}' ? o : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            while ((c = s.charAt(at[0]++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(at[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(at[0], at[0] += 4), 16);
                    } else if ("nrt".indexOf(c) >= 0) {
                        c = "\n\r\t".charAt("nrt".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }
        int start = --at[0];
        while (at[0] < s.length() && (Character.isLetterOrDigit(s.charAt(at[0])) || "+-.".indexOf(s.charAt(at[0])) >= 0)) {
            at[0]++;
        }
        String w = s.substring(start, at[0]);
        if (w.equals("true") || w.equals("false")) {
            return Boolean.valueOf(w);
        } else if (w.equals("null")) {
            return null;
        }
        try {
            return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : Double.valueOf(w);
        } catch (NumberFormatException e) {
            throw error(at);
        }
    }

    /** The next character that is not white space. */
    private static char next(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return s.charAt(at[0]++);
    }

    private static IllegalArgumentException error(int[] at) {
        return new IllegalArgumentException("bad JSON at " + at[0]);
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map || v instanceof Collection) {
            boolean map = v instanceof Map;
            b.append(map ? '{' : '[');
            String sep = "";
            for (Object o : map ? ((Map<?, ?>) v).entrySet() : (Collection<?>) v) {
                b.append(sep);
                sep = ",";
                if (map) {
                    write(b, String.valueOf(((Map.Entry<?, ?>) o).getKey()));
                    b.append(':');
                    o = ((Map.Entry<?, ?>) o).getValue();
                }
                write(b, o);
            }
            b.append(map ? '}' : ']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }
}
