// Stand-in for the application server's hex dump utility.
package jeus.util.dump;

public class HexaDump {
    public static String dump(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02x", bytes[i] & 0xFF)).append(i % 16 == 15 ? '\n' : ' ');
        }
        return sb.toString();
    }
}
