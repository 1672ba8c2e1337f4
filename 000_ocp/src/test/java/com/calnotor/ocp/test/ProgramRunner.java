package com.calnotor.ocp.test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * For tests that reach another program over REST: starts that program from its executable jar
 * (&lt;folder&gt;/target/&lt;folder&gt;-*-exec.jar, built earlier in the reactor) on its port, as
 * scripts/run.sh does, and stops it when the test JVM ends. A program already answering there is used as it is.
 */
public class ProgramRunner {

	/** Starts folder's program on port and waits (three minutes at most) until its /rest answers. */
	public static void start(String folder, int port) throws Exception {
		if (answers(port)) {
			return;
		}
		// The test runs in its own module folder, and the other programs sit beside it under the
		// parent folder.
		File root = new File(System.getProperty("user.dir")).getParentFile();
		// When several jars match, the first one listed is started.
		File[] jars = new File(root, folder + "/target").listFiles((d, n) -> n.startsWith(folder) && n.endsWith("-exec.jar"));
		if (jars == null || jars.length == 0) {
			throw new IllegalStateException("no executable jar of " + folder + ": build it first (mvn install)");
		}
		Process p = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-jar", jars[0].getPath(),
				"--server.port=" + port).redirectErrorStream(true)
				.redirectOutput(new File(System.getProperty("user.dir"), "target/" + folder + ".log")).start();
		// The child is stopped when the test JVM ends. A program that was already answering was
		// not started here and is left running.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		// At most 180 checks one second apart, which is three minutes. The loop gives up early if
		// the process dies.
		for (int i = 0; i < 180 && !answers(port); i++) {
			if (!p.isAlive()) {
				throw new IllegalStateException(folder + " stopped, see target/" + folder + ".log");
			}
			Thread.sleep(1000);
		}
		if (!answers(port)) {
			throw new IllegalStateException(folder + " does not answer on " + port);
		}
	}

	private static boolean answers(int port) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest?method=version").openConnection();
			con.setConnectTimeout(1000);
			// Any status other than 200, or any failure to connect within one second, counts as
			// not answering.
			return con.getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}
}
