/*
 * Loads locale key and value pairs from the /Locale.cfg resource, and rewrites the shared string
 * table by filling in placeholders. loadLocale reads a count line, then that many key and value
 * line pairs. It also replaces strings and both placeholder tables with fresh empty arrays, so
 * those must be filled after it runs and before expandPlaceholders. Both methods overwrite
 * Engine's work buffers.
 */
import java.io.DataInputStream;

public final class LocaleStrings {
	public static String[] strings;
	public static int localeIndex = 0,
		localeCount = 0;
	public static String[]
		keys, // keys read from /Locale.cfg
		values; // values read from /Locale.cfg

	// to expand strings
	public static int[]
		replaceIndexes; // string index substituted for each placeholder
	public static String[]
		replaceKeys; // placeholders to be replaced

	public static void loadLocale() {
		System.gc();
		localeIndex = -1;
		strings = new String[148];
		int a = -1;
		replaceIndexes = new int[14];
		replaceKeys = new String[14];

		DataInputStream dis = null;
		try {
			dis = new DataInputStream(Engine.midlet.getClass().getResourceAsStream("/Locale.cfg"));
			StringBuffer k = Engine.workBuffer, v = Engine.valueBuffer;
			LineReader.readLine(dis, k, true); // count
			try {
				localeCount = Integer.parseInt(k.toString());
			} catch(Exception ee) {

			}
			keys = new String[localeCount];
			values = new String[localeCount];
			// a steps by two up to twice the count, so a>>1 is the pair slot: with localeCount 3,
			// a is 0, 2, 4 and fills slots 0, 1, 2.
			for(a = 0; a < (localeCount<<1); a += 2) {
				LineReader.readLine(dis, k, true);
				LineReader.readLine(dis, v, true);
				keys[a >> 1 ] = k.toString();
				values[a >> 1] = v.toString();
			}
		} catch(Exception e) {

		}  finally {
			if(dis != null) {
				try {
					dis.close();
				} catch(Exception ee) {

				}
			}
		}
		System.gc();
	}

	public static void expandPlaceholders() {
		StringBuffer s = Engine.workBuffer;
		boolean dirty = false;
		s.setLength(0);
		for(int a = 0; a < 148; ++a) {
			s.setLength(0);
			s.append(LocaleStrings.strings[a]);
			dirty = false;
			for(int b = 0; b < 14; ++b) {
				int off = 0;
				while((off=s.toString().indexOf(replaceKeys[b], off)) >= 0) {
					dirty = true;
					s.delete(off, off + replaceKeys[b].length());
					s.insert(off, LocaleStrings.strings[LocaleStrings.replaceIndexes[b]]);
					++off;
				}
			}
			// Only strings that had a replacement are written back; the others keep their original
			// object.
			if(dirty) {
				LocaleStrings.strings[a] = s.toString();
			}
		}
		System.gc();
	}
}
