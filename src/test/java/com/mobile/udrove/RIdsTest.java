/*
 * Scans aapt's R source with one pattern that matches either a nested class header, which sets the
 * current resource type, or an int constant. Each constant is compared with the same field of the
 * compiled R class by reflection.
 */
package com.mobile.udrove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** aapt's own R output (written by the build, never compiled) must give every resource the id R.java holds. */
public class RIdsTest {

	@Test
	public void aaptIdsMatchRJava() throws Exception {
		File f = new File("target/aapt/r/com/mobile/udrove/u/R.java");
		// Falls back to a flat layout when the package folders are absent.
		if (!f.exists())
			f = new File("target/aapt/r/R.java");
		String src = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		Pattern line = Pattern.compile("final class (\\w+)|final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");
		Matcher m = line.matcher(src);
		String type = null;
		int checked = 0;
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
				continue;
			}
			String name = m.group(2);
			// Integer.decode reads both hex and decimal; int[] arrays do not match the pattern and
			// are not checked.
			int aapt = Integer.decode(m.group(3));
			int ours = Class.forName("com.mobile.udrove.u.R$" + type).getField(name).getInt(null);
			assertEquals("R." + type + "." + name, aapt, ours);
			checked++;
		}
		assertTrue("no resources in " + f, checked > 0);
	}
}
