/* Stand-in for the Base64 encoder class the app was built with (not served): hands on to java.util.Base64. */
package Decoder;

public class BASE64Encoder {
	public String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
