/*
 * Converts bytes and strings to and from a Base64-style text that uses its own 64-character
 * alphabet instead of the standard one. It keeps the standard grouping of three bytes into four
 * characters and the '=' padding. The public encode and decode methods pass the shared alphabet to
 * real_encode and real_decode, which do all the bit arithmetic. A string round-trips only through
 * this same alphabet, and the String overloads convert with the platform default charset.
 */
package net.quarino.kream.util;

public class HNKBase64 {


    private static byte [] encode_data_url_safe;

    /**
     * A character's position in this string is its 6-bit value: index 0 to 63 maps to the
     * character at that index, and real_decode looks values back up with indexOf.
     */
    private static String charSet_HNK = "aKLM89QRSTUVNOjklmnopq_PrstuJ67W3wCXYZ~xyz012DEF45bcdevGHIfghiAB";

    /**
     * Byte copy of charSet_HNK, filled once by the static block, so real_encode can index it
     * directly with a 6-bit value.
     */
    private static byte [] encode_data_hnk = new byte[64];
    static {
        for(int i = 0; i < 64; i ++) {
            encode_data_hnk[i] = (byte) charSet_HNK.charAt(i);
        }
    }

    public static String encode(String s) {
        if(s == null) {
            return null;
        } else {
            // Converts with the platform default charset, and decodeToString uses the same
            // default, so both sides need matching defaults for non-ASCII text to round-trip.
            return encode(s.getBytes());
        }
    }
    
    /**
     * 본격 인코딩 stage
     * @param src 인코딩할 원본 바이너리 데이타 
     * @return 베이스 64 스트링
     */
    public static String encode(byte[] src) {
        
        return real_encode(src, encode_data_hnk);
    }
    
    public static byte[] decode(String s) {
        if(s == null) {
            return null;
        } else {
            return real_decode(s, charSet_HNK);
        }
    }
    
    public static String decodeToString(String s) {
        if(s == null) {
            return null;
        } else {
            return new String(real_decode(s, charSet_HNK));
        }
    }
    
    
    private static String real_encode(byte[] src, byte[] encodeData) {

        int data_pos = 0;
        int result_pos = 0;
        //인코딩된 데이타가 들어갈 버퍼
        //3바이트의 값이 4바이트로 변환됨으로 
        //src.length/3*4 하면 됨
        int size_result = (src.length/3)*4;
        if(src.length%3 > 0) {
            size_result+=4;
        }
        byte [] result=new byte[size_result];
        int first, second, third;
        for (int i = 0; i < src.length/3; i++) {
            // Bytes are signed, so a value such as 0xC3 arrives negative; every shift below is
            // masked to keep only the wanted bits, which undoes the sign extension.
            first = src[data_pos++];
            second = src[data_pos++];
            third = src[data_pos++];
            // For "Man" (77, 97, 110) the four lines give alphabet indices 19, 22, 5 and 46.
            result[result_pos++] = encodeData[(first >> 2) & 0x3f];
            result[result_pos++] = encodeData[((first << 4) & 0x30) | ((second >> 4) & 0x0f)];
            result[result_pos++] = encodeData[((second << 2) & 0x3c) | ((third >> 6) & 0x03)];
            result[result_pos++] = encodeData[(third & 0x3f)];
        }
        //남는 바이트가 없는 경우에는 그대로 끝내면 되지만
        //나머지가 있을대는 나머지 처리를 해줘야 한다. 
        switch (src.length % 3) {
        case 0 :
            break;
        case 1 : 
            //byte1만 처리  XX==
            first = src[data_pos++];
            result[result_pos++] = encodeData[(first >> 2) & 0x3f];
            // With one byte left, only its low two bits remain; they move to the top of the second
            // 6-bit value with zeros below them.
            result[result_pos++] = encodeData[(first << 4) & 0x30];
            result[result_pos++] = (byte) '=';
            result[result_pos++] = (byte) '=';
            break;
        case 2 : 
            //byte1,2만 처리 XXX=
            first = src[data_pos++];
            second = src[data_pos++];
            result[result_pos++] = encodeData[(first >> 2) & 0x3f];
            result[result_pos++] = encodeData[((first << 4) & 0x30) | ((second >> 4) & 0x0f)];
            result[result_pos++] = encodeData[((second << 2) & 0x3c)];
            result[result_pos++] = (byte) '=';
            break;
        default : 
                break;
        }

        return new String(result);
    }
    
    /**
     * 
     * @param s 64진법 문자열
     * @param charSet 64개 문자로 된 문자표
     * @return 디코딩된 바이트 배열
     */
    private static byte[] real_decode(String s, String charSet) {
        // A length-8 string ending in "=" yields 6, then 5 bytes; one ending in "==" triggers both
        // checks, giving 4.
        int len = (s.length() / 4) * 3;
        if(s.endsWith("=")) {
            --len;
        }        
        if(s.endsWith("==")) {
            --len;
        }
        byte [] result = new byte[len];
        
        int d_pt = 0;
        int r_pt = 0;
        int sextet0;
        int sextet1;
        int sextet2;
        int sextet3;
        int bytes0;
        int bytes1;
        int bytes2;        
        for(int i = 0; i < s.length()/4; i ++) {
            sextet0 = charSet.indexOf(s.charAt(d_pt ++));
            sextet1 = charSet.indexOf(s.charAt(d_pt ++));
            // Padding counts as value 0 only in the third and fourth positions of a group; the
            // first two characters are always looked up.
            sextet2 = (s.charAt(d_pt) == '=')?0:charSet.indexOf(s.charAt(d_pt));
            d_pt++;
            sextet3 = (s.charAt(d_pt) == '=')?0:charSet.indexOf(s.charAt(d_pt));
            d_pt++;
            bytes0 = ((sextet0<< 2) & 0xfc) | ((sextet1 >> 4) & 0x03);
            result[r_pt ++] = (byte)bytes0;
            // These length checks stop writing past the array in the final padded group, so "XX=="
            // yields one byte and "XXX=" yields two.
            if(r_pt >= len) {
                break;
            }
            bytes1 = ((sextet1 << 4) & 0xf0) | ((sextet2 >> 2) & 0x0f);
            result[r_pt ++] = (byte)bytes1;
            if(r_pt < len) {
                bytes2 = ((sextet2 << 6) & 0xc0) | sextet3 & 0x3f;
                result[r_pt ++] = (byte)bytes2;
            }
        }
        
        return result;
    }
}
