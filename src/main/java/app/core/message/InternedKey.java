/*
 * Keeps one InternedKey per code in a shared synchronized map. find only looks a code up, while
 * intern creates and stores an entry on first use.
 */
package app.core.message;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.config.PropertyType;

public class InternedKey extends PropertyType {

	public static final InternedKey EMPTY = new InternedKey("", "", "");
	
	
	private static final Map<String, InternedKey> CACHE=Collections.synchronizedMap(new HashMap<>());

	private final String category;
	
	public String getCategory(){
		return category;
	}
	
	/** The code the key is interned under. */
	public String getValue(){
		return getCode();
	}

	public static InternedKey find(String code){
		return CACHE.get(code);
	}
	
	
	public static InternedKey intern(String code, String name, String category){
		InternedKey ik = CACHE.get(code);
		if (ik == null){
			// The second lookup under the map lock stops two threads that both missed from storing
			// different instances for one code. The first creator's name and category win.
			synchronized (CACHE) {
				ik = CACHE.get(code);
				if (ik==null){
					ik = new InternedKey(code, name, category);
					CACHE.put(code, ik);
				}
			}
		}
		return ik;
	}
	
	private InternedKey(String code, String name, String category) {
		super(code, name);
		this.category = category;
	}



}
