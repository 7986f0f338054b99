/*
 * Builds a command frame in a 1024-byte buffer with this layout: 'U', 0xaa, payload length, the
 * two-byte command code high byte first, the payload, then a checksum. setPayload fills the body
 * and redoes the checksum. toBytes returns length plus six bytes.
 */
package app.ui;

import java.util.Vector;

public final class FramePacket {
	public byte length = 0;
	public int command = 0;
	public Vector payload;
	public final byte[] frame;

    public FramePacket(int command) {
        this.command = command;
        this.frame = new byte[1024];
        frame[0] = (byte) 'U';
        frame[1] = (byte) 0xaa;
        frame[2] = (byte) this.length;
        int code = CommandCodes.codeOf(command);
        frame[3] = (byte) ((code >> 8) & 0xff);
        frame[4] = (byte) (code & 0xff);
        // 校验和：从第2字节起累加后取负
        int i = 2;
        byte check = 0;
        while (i < this.frame[2] + 5) {
            check += this.frame[i];
            i += 1;
        }
        // Negation makes bytes 2 through the checksum sum to zero modulo 256. For example, code
        // 0x0102 with no payload sums to 3 and stores 0xFD.
        frame[i] = (byte) (0 - check);
    }

    public final Vector toBytes() {
        Vector c = new Vector();
        int i = 0;
        while (i < ((this.frame[2] & 0xff) + 6)) {
            c.add((byte) this.frame[i]);
            i++;
        }
        return c;
    }

    public final void setPayload(Vector p) {
        this.payload = new Vector(p);
        // Sizes over 255 wrap (300 elements store 44), and elements must be Byte objects.
        this.length = (byte) p.size();
        frame[2] = length;
        int i = 0;
        while (i < (this.length & 0xff)) {
            byte v = (byte) this.payload.get(i);
            frame[i + 5] = v;
            i += 1;
        }
        i = (frame[2] & 0xff) + 5;
        byte check = 0;
        int j = 2;
        while (j < ((frame[2] & 0xff) + 5)) {
            check += frame[j];
            j += 1;
        }
        frame[i] = (byte) (0 - check);
    }
}
