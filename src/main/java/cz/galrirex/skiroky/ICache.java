/*
 * Cache tiers that index HTTPCache's timeout table, so names with the same value share a lifetime;
 * tier 0 gets timeout 0, never expires and survives the non-forced NetCache cleanup.
 */
package cz.galrirex.skiroky;

public interface ICache {

	public static final int TIMEOUT_FOREVER = 0;
	public static final int TIER_FOREVER = 0;
	public static final int TIER_APP = 1;
	public static final int TIER_CENIKY = 1;
	public static final int TIER_SJEZDOVKY = 2;
	public static final int TIER_POCASI = 2;
	public static final int TIER_PANORAMA = 2;
	public static final int TIER_DYNAMIC_CONTENT = 2;
	public static final int TIER_STAV_SJEZDOVEK = 2;
	public static final int TIER_NOVINKY = 3;
	public static final int TIER_IMAGES = 4;
	public static final int TIER_LONGLIVE = 5;
	public static final int TIER_article_content = 3;
	public static final int TIER_IMMEDIATE = 6;

}
