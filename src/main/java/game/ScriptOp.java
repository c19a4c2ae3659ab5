/*
 * Decodes one script operation from a stream: an opcode byte followed by zero, one or two argument
 * bytes chosen by the opcode. Opcode 9 reads two, opcodes 10, 15 and 16 read one, and all others
 * read none; a failed read is printed and leaves unread fields at zero.
 */
package game;

import java.io.DataInputStream;

public final class ScriptOp {
    byte opcode;
    byte arg1;
    byte arg2;

    public ScriptOp(final DataInputStream stream) {
        try {
            this.opcode = stream.readByte();
            switch (this.opcode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
                break;
            case 9:
                this.arg1 = stream.readByte();
                this.arg2 = stream.readByte();
                break;
            case 10:
                this.arg1 = stream.readByte();
                break;
            case 16:
                this.arg1 = stream.readByte();
                break;
            case 15:
                this.arg1 = stream.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
