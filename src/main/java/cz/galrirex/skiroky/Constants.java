/*
 * Holds constants that classes share by implementing this interface: indexes and string keys for
 * two ski areas, piste type codes as both strings and ints with matching values, and lift type
 * codes.
 */
package cz.galrirex.skiroky;

public interface Constants {
    
    /**
     * Interface fields are implicitly public static final, so this flag is a constant even without
     * final.
     */
    public static boolean CACHIN_ON_EXT_MEM_ENABLED = true;
	
	public static final int INDEX_SKIAREAL_DOMKY = 0;
	public static final int INDEX_SKIAREAL_STUDENOV = 1;
    
    public static final String SKIAREAL_DOMKY = "domky", SKIAREAL_STUDENOV = "studenov";
    
    public static final String SJEZD_TYPE_BLUEstr = "0", SJEZD_TYPE_REDstr = "1", SJEZD_TYPE_BLACKstr = "2";
    public static final int SJEZDOVKA_TYPE_BLUE = 0, SJEZDOVKA_TYPE_RED = 1, SJEZDOVKA_TYPE_BLACK = 2;
    
    public static final String LANOVKA_SEDACKA = "0", LANOVKA_VLEK = "1";

}
