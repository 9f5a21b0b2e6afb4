/*
 * Reads an animation set in two steps: read stores the raw bytes from the stream, and load later
 * resolves the sprite from GameCanvas.spriteLayers and splits the frames. The sprite layers must
 * therefore be loaded before load runs. draw puts a frame's parts on screen, and Actor.tick steps
 * through anims.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation set, the look of one kind of actor. An entry of "/a" holds the sprite layer its
 * frames come from, the frames (a u16 byte count, then each frame as a part count and three bytes
 * a part: sprite frame, x and y), then the animations, each a loop flag, a step count and a frame
 * and a duration in paints a step.
 */
public final class TileLayer
{
	// The parts of each frame, made by load from the bytes read.
	byte[][] frameData;
	Sprite sprite;
	byte[][] anims;
	private int spriteIndex;
	private int frameCount;
	private byte[] frameBytes;

	void read(DataInputStream in) throws IOException
	{
		spriteIndex = in.readUnsignedByte();
		frameCount = in.readUnsignedByte();
		frameBytes = new byte[in.readUnsignedShort()];
		in.readFully(frameBytes);
		anims = new byte[in.readUnsignedByte()][];

		for(int i = 0; i < anims.length; i++)
		{
			int loop = in.readUnsignedByte();
			int steps = in.readUnsignedByte();
			// Each entry is loop flag, step count, then a frame and a duration for each step, the
			// layout Actor.tick reads.
			anims[i] = new byte[2 + steps * 2];
			anims[i][0] = (byte) loop;
			anims[i][1] = (byte) steps;
			in.readFully(anims[i], 2, steps * 2);
		}
	}

	void load()
	{
		sprite = GameCanvas.spriteLayers[spriteIndex];
		frameData = new byte[frameCount][];

		for(int f = 0, pos = 0; f < frameCount; f++)
		{
			// Each frame begins with its part count. Bytes 2, then six part bytes, make a frame of
			// 6 bytes, and the next frame starts at pos 7.
			frameData[f] = new byte[frameBytes[pos] * 3];
			System.arraycopy(frameBytes, pos + 1, frameData[f], 0, frameData[f].length);
			pos += 1 + frameData[f].length;
		}
	}

	/**
	 * Draws within the 240 by 280 play area from the current origin, whatever clip drawMapAt's
	 * last copy left. Bit 1 of drawFlags hides the frame, as an actor blinks after a hit.
	 */
	void draw(int frame, int x, int y, boolean facingLeft, int drawFlags)
	{
		GameCanvas.screenGfx.setClip(0, 0, 240, 280);
		if((drawFlags & 1) != 0)
		{
			return;
		}

		byte[] parts = frameData[frame];

		for(int i = 0; i < parts.length; i += 3)
		{
			// Facing left, each part's x offset is negated and the part is drawn with transform 2,
			// so the whole figure mirrors around x.
			sprite.drawFrame(GameCanvas.screenGfx, parts[i] & 255, facingLeft ? x - parts[i + 1] : x + parts[i + 1], y + parts[i + 2], facingLeft ? 2 : 0);
		}
	}
}
