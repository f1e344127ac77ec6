package com.torlelin.device;

import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TouchUtils {

	public static void main(String[] args) throws IOException {
		File file = new File("c:\\out.txt");
		String file2text = FileUtils.read(new FileInputStream(file));
		System.out.println(toSendEvents(file2text));
	}

	/**
	 * Converts hex lines "device: type code value" into decimal "sendevent device type code value"
	 * lines. For example "/dev/input/event1: 0003 0035 000001f4" becomes "sendevent
	 * /dev/input/event1 3 53 500"; values are 32-bit signed, so ffffffff becomes -1. "sleep "
	 * lines, lines without exactly four tokens and lines whose last three tokens are not hex are
	 * copied unchanged.
	 */
	public static String toSendEvents(String outTxt) {
		StringBuffer buffer = new StringBuffer();
		// Runs of line-break characters are split as one separator, so blank lines are dropped
		// from the output.
		String[] lines = outTxt.split("[\r|\n]+");
		for (String line : lines) {
			if(line.trim().startsWith("sleep ")){
				buffer.append(line);
				buffer.append("\n");
			} else {
				String[] parts = line.trim().split("\\s+");
				if (parts.length != 4 || !(parts[1] + parts[2] + parts[3]).matches("[0-9a-fA-F]+")) {
					buffer.append(line);
					buffer.append("\n");
				} else {
					buffer.append("sendevent ");
					String dev = parts[0];
					long tp = Long.parseLong(stripLeadingZeros(parts[1]), 16);
					long code = Long.parseLong(stripLeadingZeros(parts[2]), 16);
					long value = (int) Long.parseLong(stripLeadingZeros(parts[3]), 16);
					if (dev.endsWith(":")) {
						dev = dev.substring(0, dev.length() - 1);
					}
					buffer.append(dev);
					buffer.append(" ");
					buffer.append(tp);
					buffer.append(" ");
					buffer.append(code);
					buffer.append(" ");
					buffer.append(value);
					buffer.append("\n");
				}
			}
		}
		return buffer.toString();
	}
	
	/**
	 * An empty or all-zero token becomes "0", so parseLong never receives an empty string.
	 */
	private static String stripLeadingZeros(String s) {
		while(s.length() != 0) {
			char c = s.charAt(0);
			if(c == '0') {
				s = s.substring(1);
			} else {
				return s;
			}
		}
		return "0";
	}
}
