/*
 * Holds either an already resolved key or a code to look up lazily with InternedKey.find. resolve
 * caches the first non-null result and looks up again on each call while the result is still null.
 */
package app.core.message;

public class KeyRef {
	
	@Override
	public String toString() {
		return resolved != null ? resolved.toString() : key;
	}


	private final String key;
	
	private InternedKey resolved;
	
	public KeyRef(InternedKey ref) {
		resolved = ref==null ? InternedKey.EMPTY : ref;
		key = resolved.getCode()==null ? "" : resolved.getCode();
	}
	

	public KeyRef(String code) {
		key = code==null ? "" : code;
	}



	public InternedKey getValue(){
		return resolve();
	}

	public InternedKey resolve(){
		if (resolved==null){
			synchronized (key) {
				if (resolved==null){
					resolved = InternedKey.find(key);
				}
			}
		}
		return resolved;
	}

}
