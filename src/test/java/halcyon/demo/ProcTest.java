package halcyon.demo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import halcyon.rjax.Helper;

public class ProcTest {
	
	static int port;
	
	// Start the helper stand-in inside this JVM on a free port
	@BeforeClass
	public static void startHelper() throws Exception {
		// Port 0 lets the system pick a free port, and the loopback address keeps the helper off
		// other interfaces.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		Helper helper = new Helper(server, "demo", "secret");
		// As a daemon, the helper's endless accept loop does not keep the JVM alive after the
		// tests.
		helper.setDaemon(true);
		helper.start();
	}
	
	static Proc proc(String pass, String commAdapter) {
		return new Proc("127.0.0.1", port, "demo", pass, commAdapter);
	}
	
	// The index of this JVM among the process IDs
	static int self(int[] ids) {
		// Gives -1 when no entry matches this JVM's PID, which the first test rejects.
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == ProcessHandle.current().pid())
				return i;
		return -1;
	}
	
	// Run code and return what it printed
	static String output(Runnable code) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			code.run();
		} finally {
			// Restoring in finally keeps a failing run from leaving later output captured.
			System.setOut(out);
		}
		return printed.toString();
	}
	
	@Test
	public void processListHoldsThisJVM() {
		Proc proc = proc("secret", "TCP");
		int i = self(proc.GetProcessIDs());
		assertTrue(i >= 0);
		assertEquals("java", proc.GetProcessNames()[i]);
		assertTrue(proc.GetProcessExecuteTime()[i] > 0);
		assertTrue(proc.GetProcessMemorySize()[i] > 0);
	}
	
	@Test
	public void mainListsProcessesAndKillsTheOneEntered() throws Exception {
		Process sleep = new ProcessBuilder("sleep", "60").start();
		System.setIn(new ByteArrayInputStream((sleep.pid() + "\n").getBytes()));
		String printed = output(() -> Proc.main(new String[] {"127.0.0.1", String.valueOf(port), "demo", "secret", "TCP"}));
		assertTrue(printed.contains(" java\n"));
		assertTrue(printed.contains("Process " + sleep.pid() + " killed"));
		// A 60 second sleep outlasts the test, so waitFor returns true within 5 seconds only if
		// the kill ended it.
		assertTrue(sleep.waitFor(5, TimeUnit.SECONDS));
	}
	
	@Test
	public void testExcelFillsAndReadsBothRanges() {
		String printed = output(() -> proc("secret", "TCP").testExcel());
		assertTrue(printed.contains("Dogs\nCats\nHorses\n"));
		assertTrue(printed.contains("34.0\n53.0\n12.0\n"));
	}
	
	@Test
	public void releaseTwiceThenTheNextCallConnectsAnew() {
		Proc proc = proc("secret", "TCP");
		proc.GetProcessIDs();
		proc.release();
		// The second release must not throw, and the next call must connect again.
		proc.release();
		assertFalse(proc.connected);
		assertNotNull(proc.GetProcessIDs());
	}
	
	@Test
	public void wrongPasswordOrUnknownAdapterAnswersNull() {
		assertNull(proc("wrong", "TCP").GetProcessIDs());
		// RJAX accepts only TCP, so UDP fails like a refused login, and both must yield null
		// rather than throw.
		assertNull(proc("secret", "UDP").GetProcessIDs());
	}
}
