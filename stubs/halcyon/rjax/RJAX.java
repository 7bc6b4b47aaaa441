// Replacement for the halcyon.rjax client library: a connection to the ActiveX Helper (see Helper).
package halcyon.rjax;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class RJAX {
	
	String host, userID, password, commAdapter;
	int port;
	Socket socket;
	ObjectOutputStream out;
	ObjectInputStream in;
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	// TCP is the only communication adapter
	public void setCommunicationAdapter(String commAdapter) {
		if (!"TCP".equals(commAdapter))
			throw new IllegalArgumentException("Unknown communication adapter: " + commAdapter);
		this.commAdapter = commAdapter;
	}
	
	// Open the connection to the ActiveX Helper and log in
	public boolean connect() {
		if (commAdapter == null) {
			System.out.println("No communication adapter is set");
			return false;
		}
		try {
			socket = new Socket(host, port);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(new String[] {userID, password});
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
			if ((Boolean) in.readObject())
				return true;
			System.out.println("The ActiveX Helper refused the login of " + userID);
		} catch (Exception e) {
			System.out.println("Cannot reach the ActiveX Helper at " + host + ":" + port + ": " + e);
		}
		disconnect();
		return false;
	}
	
	// Close the connection, which releases every object it created in the helper
	public void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		socket = null;
	}
	
	// Have the helper create the COM object of progID; the stand-in creates a new one whatever the flag
	public ActiveX getObject(String progID, boolean flag) {
		return call("create", 0, progID, null, true).getObject();
	}
	
	// Send one request; without wait the result is not read, and an error in the helper is only printed there
	TypeConverter call(String op, int id, String name, Object arg, boolean wait) {
		Object reply;
		try {
			out.writeObject(new Object[] {op, id, name, arg, wait});
			// Forget what was sent, so that an array filled again is sent anew
			out.reset();
			out.flush();
			if (!wait)
				return null;
			reply = in.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (reply instanceof Exception)
			throw new RuntimeException((Exception) reply);
		if (reply instanceof ActiveX)
			((ActiveX) reply).rjax = this;
		return new TypeConverter(reply);
	}
}
