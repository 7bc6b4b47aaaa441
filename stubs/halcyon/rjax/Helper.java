// Plain stand-in for the ActiveX Helper server, run on this machine. It hosts HSDemo.Process, which reads
// this machine's processes, and a stand-in for Excel.Application.
package halcyon.rjax;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper extends Thread {
	
	final ServerSocket server;
	final String userID, password;
	
	public Helper(ServerSocket server, String userID, String password) {
		this.server = server;
		this.userID = userID;
		this.password = password;
	}
	
	// Usage: Helper PORT USERID PASSWORD
	public static void main(String[] args) throws Exception {
		new Helper(new ServerSocket(Integer.parseInt(args[0])), args[1], args[2]).start();
		System.out.println("ActiveX Helper stand-in listening on port " + args[0]);
	}
	
	// Serve each connection in a thread of its own
	public void run() {
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// The objects that the connection created, by ID, live until they are destroyed or the connection closes
	void serve(Socket socket) {
		List<Dispatch> objects = new ArrayList<>();
		try (socket; ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
			String[] login = (String[]) in.readObject();
			boolean loggedIn = userID.equals(login[0]) && password.equals(login[1]);
			out.writeObject(loggedIn);
			out.flush();
			while (loggedIn) {
				Object[] request = (Object[]) in.readObject();
				Object reply;
				try {
					reply = call(objects, (String) request[0], (Integer) request[1], (String) request[2], request[3]);
				} catch (Exception e) {
					reply = e;
				}
				if ((Boolean) request[4]) {
					out.writeObject(reply);
					out.reset();
					out.flush();
				} else if (reply instanceof Exception)
					((Exception) reply).printStackTrace();
			}
		} catch (Exception e) {
			// The connection is closed
		}
	}
	
	// Carry out one request; an object that comes back is sent as the ActiveX proxy of its ID
	Object call(List<Dispatch> objects, String op, int id, String name, Object arg) {
		Object value;
		if (op.equals("create")) {
			if (name.equals("HSDemo.Process"))
				value = new Processes();
			else if (name.equals("Excel.Application"))
				value = new Excel();
			else
				throw new IllegalArgumentException("Unknown ProgID: " + name);
		} else if (op.equals("destroy")) {
			objects.set(id, null);
			return null;
		} else
			value = objects.get(id).invoke(op, name, arg);
		if (!(value instanceof Dispatch))
			return value;
		if (!objects.contains(value))
			objects.add((Dispatch) value);
		return new ActiveX(objects.indexOf(value));
	}
	
	// An object that lives in the helper; op is call, get or set, and arg the arguments or the value
	interface Dispatch {
		Object invoke(String op, String name, Object arg);
	}
	
	// HSDemo.Process: one snapshot of the running processes, taken when it is created
	static class Processes implements Dispatch {
		
		record Entry(int id, String name, double executeTime, double memorySize) {}
		
		final List<Entry> entries = new ArrayList<>();
		
		Processes() {
			ProcessHandle.allProcesses().forEach(p -> {
				try {
					String status = Files.readString(Path.of("/proc/" + p.pid() + "/status"));
					entries.add(new Entry((int) p.pid(), field(status, "Name:\\s*(.*)", ""),
							p.info().totalCpuDuration().map(Duration::toMillis).orElse(0L),
							Double.parseDouble(field(status, "VmRSS:\\s*(\\d+)", "0"))));
				} catch (Exception e) {
					// The process ended meanwhile and is left out
				}
			});
		}
		
		static String field(String status, String regex, String none) {
			Matcher m = Pattern.compile(regex).matcher(status);
			return m.find() ? m.group(1) : none;
		}
		
		public Object invoke(String op, String name, Object arg) {
			if (op.equals("call"))
				switch (name) {
				case "GetProcessIDs":
					return entries.stream().mapToInt(Entry::id).toArray();
				case "GetProcessNames":
					return entries.stream().map(Entry::name).toArray(String[]::new);
				case "GetProcessExecuteTime":
					return entries.stream().mapToDouble(Entry::executeTime).toArray();
				case "GetProcessMemorySize":
					return entries.stream().mapToDouble(Entry::memorySize).toArray();
				case "Kill":
					return ProcessHandle.of((Integer) ((Object[]) arg)[0]).map(ProcessHandle::destroyForcibly).orElse(false);
				}
			throw new IllegalArgumentException("HSDemo.Process has no " + op + " " + name);
		}
	}
	
	// Stand-in for Excel.Application: a property keeps its value, any other member is an object of its own
	static class Excel implements Dispatch {
		
		final Map<String, Object> members = new HashMap<>();
		
		public Object invoke(String op, String name, Object arg) {
			// Follow a dotted name such as Workbooks.Add
			int dot = name.indexOf('.');
			if (dot >= 0)
				return ((Excel) member(name.substring(0, dot))).invoke(op, name.substring(dot + 1), arg);
			if (op.equals("set")) {
				members.put(name, arg);
				return null;
			}
			// A method is told apart by its arguments
			return member(op.equals("call") && arg != null ? name + Arrays.deepToString((Object[]) arg) : name);
		}
		
		Object member(String key) {
			return members.computeIfAbsent(key, k -> new Excel());
		}
	}
}
