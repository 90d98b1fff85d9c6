/*
 * Stand-in for the device's DNS resolver behind android.net.DnsResolver.rawQuery, which Robolectric
 * has as a class but not as behaviour (its native send returns nothing). answer() reads one raw
 * query packet (id, one question: name, type, class) and builds the answer packet the host would
 * deliver, from the system resolver (java.net.InetAddress, so /etc/hosts and literals; nothing is
 * sent anywhere): A records for type 1, AAAA for type 28, no records for other types (the system
 * resolver tells no CNAMEs), NXDOMAIN (rcode 3) for a name it does not know. The tests and the
 * example install it through the Robolectric shadow dnsstandin.ShadowDnsResolver (src/test/java).
 */
package dnsstandin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class SystemDnsStandIn {
    private SystemDnsStandIn() {
    }

    /** The answer packet for [query]; its rcode is the low four bits of byte 3. */
    public static byte[] answer(byte[] query) throws IOException {
        if (query.length < 12 || (((query[4] & 0xFF) << 8) | (query[5] & 0xFF)) != 1) {
            throw new IOException("not a one-question query");
        }
        StringBuilder name = new StringBuilder();
        int pos = 12;
        while (true) {
            if (pos >= query.length) throw new IOException("question name runs past the packet");
            int len = query[pos] & 0xFF;
            if (len == 0) break;
            if (len > 63 || pos + 1 + len > query.length) throw new IOException("bad label");
            if (name.length() > 0) name.append('.');
            name.append(new String(query, pos + 1, len, java.nio.charset.StandardCharsets.US_ASCII));
            pos += 1 + len;
        }
        int questionEnd = pos + 5;
        if (questionEnd > query.length) throw new IOException("question runs past the packet");
        int qtype = ((query[pos + 1] & 0xFF) << 8) | (query[pos + 2] & 0xFF);

        int rcode = 0;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int count = 0;
        try {
            for (InetAddress address : InetAddress.getAllByName(name.toString())) {
                boolean match = (qtype == 1 && address instanceof Inet4Address)
                        || (qtype == 28 && address instanceof Inet6Address);
                if (!match) continue;
                byte[] data = address.getAddress();
                records.write(new byte[] {(byte) 0xC0, 12, 0, (byte) qtype, 0, 1, 0, 0, 0, 60, 0, (byte) data.length});
                records.write(data);
                count++;
            }
        } catch (UnknownHostException e) {
            rcode = 3;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query, 0, 2); // id
        out.write(0x81); // QR, RD
        out.write(0x80 | rcode); // RA, rcode
        out.write(new byte[] {0, 1, (byte) (count >> 8), (byte) count, 0, 0, 0, 0});
        out.write(query, 12, questionEnd - 12);
        records.writeTo(out);
        return out.toByteArray();
    }
}
