/*
 * Reads a record in fixed order: map index, column, row, facing, then music and fade flags. After
 * an IOException, the unread fields keep their defaults.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public final class SaveHeader extends Transition {

	int mapIndex;
	byte col;
	byte row;
	byte facing;
	boolean changeMusic;
	boolean fade;

	SaveHeader(DataInputStream stream) {
		this.kind = 0;
		try {
			this.mapIndex = stream.readInt();
			this.col = stream.readByte();
			this.row = stream.readByte();
			this.facing = stream.readByte();
			this.changeMusic = stream.readBoolean();
			this.fade = stream.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
