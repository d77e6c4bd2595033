// Stand-in: part of AppServe, which replaces the church's content server (see AppServe.java).
package appserve;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Just enough JSON for AppServe: parse() gives LinkedHashMap (key order kept), ArrayList, String,
 * Long, Double, Boolean or null; write() turns those back into text.
 */
final class Json {

	private final String s;
	private int p;

	private Json(String text) {
		s = text;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.ws();
		if (j.p != j.s.length()) throw j.error();
		return v;
	}

	private Object value() {
		ws();
		char c = s.charAt(p);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			p++;
			ws();
			if (s.charAt(p) == '}') { p++; return m; }
			do {
				ws();
				String k = string();
				ws();
				expect(':');
				m.put(k, value());
				ws();
			} while (s.charAt(p++) == ',');
			if (s.charAt(p - 1) != '}') throw error();
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			p++;
			ws();
			if (s.charAt(p) == ']') { p++; return l; }
			do {
				l.add(value());
				ws();
			} while (s.charAt(p++) == ',');
			if (s.charAt(p - 1) != ']') throw error();
			return l;
		}
		if (c == '"') return string();
		if (s.startsWith("true", p)) { p += 4; return Boolean.TRUE; }
		if (s.startsWith("false", p)) { p += 5; return Boolean.FALSE; }
		if (s.startsWith("null", p)) { p += 4; return null; }
		int start = p;
		while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
		String n = s.substring(start, p);
		if (n.isEmpty()) throw error();
		// Only an optional minus sign followed by digits becomes a Long, so "-12" gives Long -12,
		// while "1.5" or "1e3" gives a Double.
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(p++)) != '"';) {
			if (c != '\\') { b.append(c); continue; }
			c = s.charAt(p++);
			switch (c) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
	}

	private void expect(char c) {
		if (s.charAt(p++) != c) throw error();
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + p);
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object v, StringBuilder b) {
		if (v instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				b.append(sep);
				quote(e.getKey(), b);
				b.append(':');
				write(e.getValue(), b);
				sep = ",";
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			String sep = "";
			for (Object o : (List<Object>) v) {
				b.append(sep);
				write(o, b);
				sep = ",";
			}
			b.append(']');
		} else if (v instanceof String) {
			quote((String) v, b);
		} else {
			// Other values are written with StringBuilder.append, so Long 5 gives 5, Boolean.TRUE
			// gives true, and a null value gives the text null.
			b.append(v);
		}
	}

	private static void quote(String str, StringBuilder b) {
		b.append('"');
		for (char c : str.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c == '\r') b.append("\\r");
			else if (c == '\t') b.append("\\t");
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}
}
