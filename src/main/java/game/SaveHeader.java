package game;

import java.io.DataInputStream;
import java.io.IOException;

public final class SaveHeader extends Transition {

	int count;
	byte row;
	byte col;
	byte layer;
	boolean visible;
	boolean locked;

	SaveHeader(DataInputStream stream) {
		this.kind = 0;
		try {
			this.count = stream.readInt();
			this.row = stream.readByte();
			this.col = stream.readByte();
			this.layer = stream.readByte();
			this.visible = stream.readBoolean();
			this.locked = stream.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
