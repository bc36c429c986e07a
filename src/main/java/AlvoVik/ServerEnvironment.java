/*
 * Enumerates server environments, each holding a private code string equal to its own constant
 * name.
 */
package AlvoVik;

/**
 * Lists different server environments
 *
 */
public enum ServerEnvironment 
{
	QA("QA"),
    PROD("PROD"),
    HK("HK"),
    INTERNAL("INTERNAL"),
    HANDYKEY("HANDYKEY"),
    HANDYKEY_HK("HANDYKEY_HK"),
    LOCAL_DEV("LOCAL_DEV");
    
    private final String code;
    
    private ServerEnvironment(String code) 
    { 
    	this.code = code; 
    }
}
