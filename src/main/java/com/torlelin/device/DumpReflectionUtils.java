/*
 * Builds a JSON array string that describes the non-public methods declared by a class and by each
 * of its superclasses below java.lang.Object, and skips any method whose name contains "$"; main
 * prints this for ReflectionSample.
 */
package com.torlelin.device;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class DumpReflectionUtils {
	public static void main(String... args) {
		Class cls = ReflectionSample.class;
		System.out.println(describeMethods(cls));
	}
	
	public static String describeMethods(Class<?> cls) {
		JSONArray jarr = new JSONArray();
		int counter = 0;
		// The walk climbs through getSuperclass, so superinterfaces are never visited, and the
		// loop stops before java.lang.Object's own methods.
		while(cls != null && !cls.getName().equals("java.lang.Object")) {
			Method[] methods = cls.getDeclaredMethods();
			for (int index = 0; index < methods.length; index++) {
				Method mm = methods[index];
				// skip generated methods and public ones
				if(mm.getName().indexOf("$") >= 0 || (mm.getModifiers()&Modifier.PUBLIC) > 0) {
					continue;
				}
				
				JSONObject jobj = new JSONObject();
				jobj.put("mn", mm.getName());
				
				Class rtn = mm.getReturnType();
				String rtnv = "void";
				if(rtn != null) {
					rtnv = rtn.getName();
				}
				jobj.put("r", rtnv);
				
				Class[] paramClss = mm.getParameterTypes();
				JSONArray jparr = new JSONArray();
				for(int ind=0; ind<paramClss.length; ind++) {
					jparr.put(ind, paramClss[ind].getName());
				}
				jobj.put("p", jparr);
				
				// counter runs on across every class in the chain, so entries stay contiguous,
				// each like {"mn":"helper","r":"int","p":["java.lang.String"]}.
				jarr.put(counter, jobj);
				counter++;
			}
			cls = cls.getSuperclass();
		}
		return jarr.toString();
	}

}
