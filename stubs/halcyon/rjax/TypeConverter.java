// Replacement for the halcyon.rjax client library: one value that came back from the ActiveX Helper.
package halcyon.rjax;

import java.lang.reflect.Array;

public class TypeConverter {
	
	final Object value;
	
	TypeConverter(Object value) {
		this.value = value;
	}
	
	// One TypeConverter for each element, or null where the value is no array
	public TypeConverter[] getVarArray() {
		if (value == null || !value.getClass().isArray())
			return null;
		TypeConverter[] elements = new TypeConverter[Array.getLength(value)];
		for (int i = 0; i < elements.length; i++)
			elements[i] = new TypeConverter(Array.get(value, i));
		return elements;
	}
	
	public int lngValue() {
		return ((Number) value).intValue();
	}
	
	public double dblValue() {
		return ((Number) value).doubleValue();
	}
	
	public String strValue() {
		return String.valueOf(value);
	}
	
	public boolean bolValue() {
		return (Boolean) value;
	}
	
	public ActiveX getObject() {
		return (ActiveX) value;
	}
}
