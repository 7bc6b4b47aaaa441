package halcyon.demo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import halcyon.rjax.ActiveX;
import halcyon.rjax.RJAX;
import halcyon.rjax.TypeConverter;

public class Proc {
	
	RJAX rjax = new RJAX();
	ActiveX proc;
	boolean connected = false;
	
	/**
	 * With this constructor, init must be called before any COM method.
	 */
	public Proc() {
	}
	
	public Proc(String host, int port, String userid, String pass, String commAdapter) {
		init(host, port, userid, pass, commAdapter);
	}
	
	// Initialize the environment
	public void init(String host, int port, String userid, String pass, String commAdapter) {
		// The password is masked so it does not end up in the output
		System.out.println(host + ", " + port + ", " + userid + ", " + "****" + ", " + commAdapter);
		
		// The first setter that throws skips the remaining ones, and the error is only printed.
		try {
			rjax.setHost(host);
			rjax.setPort(port);
			rjax.setUserID(userid);
			rjax.setPassword(pass);
			rjax.setCommunicationAdapter(commAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Connect the ActiveX Helper and create the Process COM object
	boolean connect() {
		// Is there already a connection?
		if (connected)
			return true; // return success
		
		// Establish the connection to the ActiveX Helper
		if (!rjax.connect())
			return false;
		
		// Set the connected flag
		connected = true;
		
		// The flag is set before the object is created so that disconnect() in the catch below
		// really closes the helper connection.
		try {
			// Create the Process object
			proc = rjax.getObject("HSDemo.Process", true);
			// Without an object, close the helper connection too, so the next call tries again
			if (proc == null) {
				disconnect();
				return false;
			}
			return true;
		} catch (Exception e) {
			// 	Close the connection when an error occurs
			e.printStackTrace();
			disconnect();
		}
		
		// If we are here, we have a problem
		return false;
	}
	
	// Close the connection to the ActiveX Helper and release any COM objects we are still holding
	void disconnect() {
		// Is there a connection?
		if (connected) {
			// Disconnect the Process object
			if (proc != null) {
				proc.destroyObject();
				proc = null;
			}
			
			// Close the connection to the ActiveX Helper
			rjax.disconnect();
			// Clear the connected flag
			connected = false;
		}
	}
	
	// Release any resources that should only be released manually
	public void release() {
		// Safe to call more than once, because disconnect() only acts while connected.
		disconnect();
	}

	// Call the GetProcessIDs method of the Process COM object
	public int[] GetProcessIDs() {
		// Stays null when connect() fails or the call throws before the array is allocated.
		int[] processIDs = null;
		TypeConverter[] ids;
		
		try {
			// Connect the ActiveX Helper and create the Process COM object if necessary
			if (!connect())
				return null;
			
			// Call the GetProcessIDs method of the Process object and wait (true) for the result
			ids = proc.invokeMethod("GetProcessIDs", null, true).getVarArray();
			
			// Fill the array that we will return
			processIDs = new int[ids.length];
			for (int i = 0; i < ids.length; i++)
				processIDs[i] = ids[i].lngValue();
		} catch (Exception e) {
			// Close the connection when an error occurs
			e.printStackTrace();
			// Dropping the connection clears proc and the flag, so the next call reconnects and
			// creates a fresh Process object.
			disconnect();
		}

		return processIDs;
	}
	
	// Call the GetProcessNames method of the Process COM object
	public String[] GetProcessNames() {
		String[] processNames = null;
		TypeConverter[] names;
		
		try {
			// Connect the ActiveX Helper and create the Process COM object if necessary
			if (!connect())
				return null;
			
			// Call the GetProcessNames method of the Process object and wait (true) for the result
			names = proc.invokeMethod("GetProcessNames", null, true).getVarArray();
			
			// Fill the array that we will return
			processNames = new String[names.length];
			for (int i = 0; i < names.length; i++)
				processNames[i] = names[i].strValue();
		} catch (Exception e) {
			// Close the connection when an error occurs
			e.printStackTrace();
			disconnect();
		}

		return processNames;
	}
	
	// Call the GetProcessExecuteTime method of the Process COM object
	public int[] GetProcessExecuteTime() {
		int[] processExecuteTime = null;
		TypeConverter[] exTime;
		
		try {
			// Connect the ActiveX Helper and create the Process COM object if necessary
			if (!connect())
				return null;
			
			// Call the GetProcessExecuteTime method of the Process object and wait (true) for the result
			exTime = proc.invokeMethod("GetProcessExecuteTime", null, true).getVarArray();
			
			// Fill the array that we will return
			processExecuteTime = new int[exTime.length];
			for (int i = 0; i < exTime.length; i++)
				processExecuteTime[i] = (int)exTime[i].dblValue();
		} catch (Exception e) {
			// Close the connection when an error occurs
			e.printStackTrace();
			disconnect();
		}

		return processExecuteTime;
	}
	
	// Call the GetProcessMemorySize method of the Process COM object
	public int[] GetProcessMemorySize() {
		int[] processMemorySize = null;
		TypeConverter[] memSize;
		
		try {
			// Connect the ActiveX Helper and create the Process COM object if necessary
			if (!connect())
				return null;
			
			// Call the GetProcessMemorySize method of the Process object and wait (true) for the result
			memSize = proc.invokeMethod("GetProcessMemorySize", null, true).getVarArray();
			
			// Fill the array that we will return
			processMemorySize = new int[memSize.length];
			// Same truncating conversion as in GetProcessExecuteTime, for example 4096.7 becomes
			// 4096.
			for (int i = 0; i < memSize.length; i++)
				// The double data type is used for memory size, change it back to int
				processMemorySize[i] = (int)memSize[i].dblValue();
		} catch (Exception e) {
			// Close the connection when an error occurs
			e.printStackTrace();
			disconnect();
		}

		return processMemorySize;
	}
	
	// Call the Kill method of the Process COM object
	public boolean Kill(int processID) {
		// A false result cannot be told apart from a failed connection, an exception, or Kill
		// itself reporting false.
		boolean kill = false;
		
		try {
			// Connect the ActiveX Helper and create the Process COM object if necessary
			if (!connect())
				return false;
			
			// Create the argument for the Kill method
			Object args[] = new Object[1];
			// invokeMethod takes Object arguments, so the int is boxed.
			args[0] = new Integer(processID);
			
			// Call the Kill method of the Process object and wait (true) for the result
			kill = proc.invokeMethod("Kill", args, true).bolValue();
		} catch (Exception e) {
			// Close the connection when an error occurs
			e.printStackTrace();
			disconnect();
		}
		
		return kill;
	}
	
	// Test routine for Excel
	public void testExcel() {
		String categories[] = {"Dogs", "Cats", "Horses"};
		int values[] = {34, 53, 12};

		// Connect the ActiveX Helper if necessary
		if (!connect())
			return;

		// Create Excel COM object
		ActiveX app = rjax.getObject("Excel.Application", false);
		// Unlike the Process calls, these pass false and do not wait for a result.
		app.setProperty("Visible", new Boolean(true));
		app.invokeMethod("Workbooks.Add", null, false);

		// Get active sheet from Excel application
		ActiveX worksheet = app.getProperty("ActiveSheet").getObject();
	
		// Fill in first range with categories
		Object args[] = new Object[1];
		args[0] = "A1:C1";
		ActiveX range = worksheet.invokeMethod("Range", args, true).getObject();
		range.setProperty("Value", categories);

		// Fill in second range with values
		args[0] = "A2:C2";
		ActiveX range2 = worksheet.invokeMethod("Range", args, true).getObject();
		range2.setProperty("Value", values);

		// Select area to plot graph against
		args[0] = "A1:C2";
		worksheet.invokeMethod("Range", args, true).getObject().invokeMethod("Select", null, false);

		// Add chart to workbook
		ActiveX chartObj = app.getProperty("ActiveWorkbook.Charts.Add").getObject();
		
		// Set chart properties
		chartObj.setProperty("Visible", new Boolean(true));
		chartObj.setProperty("Type", new Integer(xl3DColumn));

		// Demonstrate how to access Cells data by walking through Excel spreadsheet
		
		// Print out the data in first range
		TypeConverter[] obj = range.getProperty("Value").getVarArray();
		System.out.println("Range 1:\n");
		if (obj != null)
			for (int i = 0;i < obj.length; i++)
				System.out.println(obj[i].strValue());
		else
			System.out.println("null array");
		
		// Print out the data in second range
		obj = range2.getProperty("Value").getVarArray();
		System.out.println("\nRange 2:\n");
		if (obj != null)
			for (int i = 0;i < obj.length; i++)
				System.out.println(obj[i].dblValue());
		else
			System.out.println("null array");
		
		chartObj.setProperty("HasLegend", new Short("0"));
		
		app.setProperty("DisplayAlerts", new Short("0"));
	}

	public static void main(String[] args) {
		Proc proc = null;
		
		try {
			proc = new Proc();
			// All five arguments are required. A missing argument throws and is caught below.
			proc.init(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4]);
			int[] executeTime = proc.GetProcessExecuteTime();
			String[] procNames = proc.GetProcessNames();
			// This assumes both arrays have the same length and order. A null result throws here,
			// is caught, and release still runs.
			for (int i = 0; i < executeTime.length; i++)
				System.out.println(String.valueOf(executeTime[i]) + " " + procNames[i]);
			System.out.print("Enter a process ID to kill: ");
			int processID = Integer.parseInt(new BufferedReader(new InputStreamReader(System.in)).readLine());
			System.out.println(proc.Kill(processID) ? "Process " + processID + " killed" : "Process " + processID + " not killed");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs even after a failure, so the helper connection is always closed. If the
				// constructor failed, proc is null and the exception is caught here.
				proc.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Excel chart type constant for a 3-D column chart
	private static final int xl3DColumn = -4100;
}
