package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.calnotor.config.ReadFile;
import com.calnotor.omp.work.componet.popmodel.Ean13Check;

/** The plain mains ReadFile and Ean13Check, run as java -cp runs them. */
public class MainsTest {

	/**
	 * Runs main with System.out swapped for a buffer and returns what it printed. The old stream
	 * is put back in finally, so a main that throws still leaves later tests printing normally.
	 */
	static String stdout(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		// Drops carriage returns, so the expected text with plain \n line ends matches on Windows
		// too.
		return buf.toString().replace("\r", "");
	}

	/** The Windows file URL is neither a plain path nor, here, an existing file. */
	@Test
	public void readFileFallsBackToUrlThenNo() {
		assertEquals("BDDDDDDDDDDDD\nNO\n", stdout(() -> ReadFile.main(new String[0])));
	}

	/** 2+0+0+0+0+0 + 3*(5+0+0+1+0+0) = 20, so the check digit of 250000010000 is 0. */
	@Test
	public void ean13CheckDigit() {
		assertEquals("1:2500000100000\n", stdout(() -> Ean13Check.main(new String[0])));
		assertEquals("4006381333931", Ean13Check.ean13("400638133393"));
	}
}
