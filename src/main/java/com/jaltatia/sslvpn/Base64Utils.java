/*
 * Converts between bytes and standard Base64 text with '=' padding, in four forms: decoding to
 * bytes or to a string of 0–255 chars, and encoding to ASCII bytes or to a String. Both decoders
 * share the toInt lookup, which is built once from base64chars; both encoders index base64chars
 * directly.
 */
package com.jaltatia.sslvpn;

public class  Base64Utils {
    private static final String base64chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Reverse lookup from character code to 6-bit value. Only codes below 128 fit, and any
     * character outside the alphabet, including '=', maps to 0.
     */
    private static int[] toInt;
    
    
	static {
	    
		toInt = new int[128];
	    for (int i = 0; i < base64chars.toCharArray().length; i++){
	        toInt[base64chars.toCharArray()[i]] = i;
	    }
	    
	}

	/**
	 * Decodes the specified Base64 string into a byte array.
	 *
	 * @param s the Base64 string (not null)
	 * @return the decoded bytes (not null)
	 */
	
	public static byte[] decode(String s) {
	    // Padding is detected only at the end, so the input is expected to be whole groups of
	    // four. For "TWE=", delta is 1 and the buffer gets 4*3/4-1 = 2 bytes.
	    int delta = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
	    byte[] buffer = new byte[s.length()*3/4 - delta];
	    int mask = 0xff;
	    int index = 0;
	    for (int i = 0; i < s.length(); i+=4) {
	        // Input must use only character codes below 128, or the lookup throws
	        // ArrayIndexOutOfBoundsException.
	        int c0 = toInt[s.charAt(i)];
	        int c1 = toInt[s.charAt(i + 1)];
	        buffer[index++] = (byte)(((c0 << 2) | (c1 >> 4)) & mask);
	        // The early returns stop once the buffer is full, before any padding character is
	        // read. For the final group "TWE=" this yields two bytes, and c3 is never looked up.
	        if (index >= buffer.length) {
	            return buffer;
	        }
	        int c2 = toInt[s.charAt(i + 2)];
	        buffer[index++] = (byte)(((c1 << 4) | (c2 >> 2)) & mask);
	        if (index >= buffer.length) {
	            return buffer;
	        }
	        int c3 = toInt[s.charAt(i + 3)];
	        buffer[index++] = (byte)(((c2 << 6) | c3) & mask);
	    }
	    return buffer;
	}
	
	/**
	 * Decodes exactly as decode does, but each byte becomes one char of value 0–255. The result
	 * therefore equals ISO-8859-1 decoding of the bytes, not UTF-8.
	 */
	public static String decodeToString(String s) {
	    int delta = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
	    char[] buffer = new char[s.length()*3/4 - delta];
	    int mask = 0xff;
	    int index = 0;
	    for (int i = 0; i < s.length(); i+=4) {
	        int c0 = toInt[s.charAt(i)];
	        int c1 = toInt[s.charAt(i + 1)];
	        buffer[index++] = (char)(((c0 << 2) | (c1 >> 4)) & mask);
	        if (index >= buffer.length) {
	            return new String(buffer);
	        }
	        int c2 = toInt[s.charAt(i + 2)];
	        buffer[index++] = (char)(((c1 << 4) | (c2 >> 2)) & mask);
	        if (index >= buffer.length) {
	            return new String(buffer);
	        }
	        int c3 = toInt[s.charAt(i + 3)];
	        buffer[index++] = (char)(((c2 << 6) | c3) & mask);
	    }
	    return new String(buffer);
	}

	 public static byte[] encode(byte[] buf){
	        String chars = base64chars;
	        int size = buf.length;
	        // number of output characters carrying data; the rest are '=' padding
	        int dataLen = (size * 4 + 2) / 3;
	        // Output is four characters per started 3-byte group. For "Ma" (2 bytes) the array
	        // holds 4 chars and dataLen is (8+2)/3 = 3, so only position 3 becomes '=', giving
	        // "TWE=".
	        byte[] ar = new byte[((size + 2) / 3) * 4];
	        int i = 0;
	        int j = 0;
	        while (i < size){
	            int b0 = buf[i++] & 0xff;
	            // Missing bytes of the last group count as zero so that c1 and c2 are still
	            // defined; the padding check below hides the characters only they would produce.
	            int b1 = i < size ? buf[i++] & 0xff : 0;
	            int b2 = i < size ? buf[i++] & 0xff : 0;
	            int c0 = b0 >>> 2;
	            int c1 = ((b0 & 3) << 4) | (b1 >>> 4);
	            int c2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
	            int c3 = b2 & 0x3f;
	            ar[j++] = (byte)chars.charAt(c0);
	            ar[j++] = (byte)chars.charAt(c1);
	            ar[j] = j < dataLen ? (byte)chars.charAt(c2) : (byte)'=';
	            j++;
	            ar[j] = j < dataLen ? (byte)chars.charAt(c3) : (byte)'=';
	            j++;
	        }
	        return ar;

	    }
	    
	    /**
	     * Uses the same algorithm as encode but returns a String instead of ASCII bytes.
	     */
	    public static String encodeToString(byte[] buf){
	        String chars = base64chars;
	        int size = buf.length;
	        // number of output characters carrying data; the rest are '=' padding
	        int dataLen = (size * 4 + 2) / 3;
	        char[] ar = new char[((size + 2) / 3) * 4];
	        int i = 0;
	        int j = 0;
	        while (i < size){
	            int b0 = buf[i++] & 0xff;
	            int b1 = i < size ? buf[i++] & 0xff : 0;
	            int b2 = i < size ? buf[i++] & 0xff : 0;
	            int c0 = b0 >>> 2;
	            int c1 = ((b0 & 3) << 4) | (b1 >>> 4);
	            int c2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
	            int c3 = b2 & 0x3f;
	            ar[j++] = chars.charAt(c0);
	            ar[j++] = chars.charAt(c1);
	            ar[j] = j < dataLen ? chars.charAt(c2) : '=';
	            j++;
	            ar[j] = j < dataLen ? chars.charAt(c3) : '=';
	            j++;
	        }
	        return String.valueOf(ar);

	    }
}
