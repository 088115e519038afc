package store;

/**
 * Stand-in for the maker's licence server, which verifies registration (promo code) keys. It
 * refuses every key.
 */
public class LicenseServer {
	public static boolean verify(String account, String key) {
		return false;
	}
}
