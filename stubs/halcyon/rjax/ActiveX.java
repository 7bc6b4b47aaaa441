// Replacement for the halcyon.rjax client library: the proxy of one object that lives in the ActiveX Helper.
package halcyon.rjax;

import java.io.Serializable;

public class ActiveX implements Serializable {
	
	final int id;
	transient RJAX rjax;
	
	ActiveX(int id) {
		this.id = id;
	}
	
	public TypeConverter invokeMethod(String name, Object[] args, boolean wait) {
		return rjax.call("call", id, name, args, wait);
	}
	
	public TypeConverter getProperty(String name) {
		return rjax.call("get", id, name, null, true);
	}
	
	public void setProperty(String name, Object value) {
		rjax.call("set", id, name, value, true);
	}
	
	public void destroyObject() {
		rjax.call("destroy", id, null, null, true);
	}
}
