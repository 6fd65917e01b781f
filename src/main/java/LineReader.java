/*
 * Reads one line into the buffer, dropping CR and LF; returns true only if the line held another
 * character, so blank lines, end of stream and read errors give false.
 */
import java.io.DataInputStream;

public final class LineReader {
	public static boolean readLine(DataInputStream stream, StringBuffer buffer, boolean flag) {
		int count = 0;
		buffer.setLength(0);

		try {
			char ch;
			int value;
			do {
				if((value = stream.read()) < 0) {
					break;
				}

				if((ch = (char)value) != 10 && ch != 13) {
					count++;
					buffer.append(ch);
				}
			} while(ch != 10);
		} catch (Exception e) {
			return false;
		}

		if(count > 0) {
			return true;
		} else {
			return false;
		}
	}
}
