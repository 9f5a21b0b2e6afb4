/*
 * Holds one sprite sheet's palettes and indexed frames, read by load from a resource, and builds
 * each frame's image for the current palette and light only when drawFrame first needs it. load
 * must run before any drawing. setPaletteAndLight drops the cached images, because the light is
 * baked into their pixels. setPalette keeps them, since every palette has its own row of images.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Indexed-colour frames drawn in one of several palettes. A file holds the palette count and the
 * colours a palette, the palettes as RGB triples, then the frame count and each frame as width,
 * height, x and y offset from the anchor and one colour index a pixel, where 0 is transparent.
 */
public final class Sprite
{
	// Added to every y, so frames drawn after drawHud moves the origin back still land in the HUD.
	static int baseY;

	private int[][] palettes;
	private byte[][] frames;
	private int palette;
	private int light = 11;
	// Images built on first use, one for each palette and frame.
	private Image[][] images;

	void load(String name)
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
			palettes = new int[in.readUnsignedByte()][in.readUnsignedByte()];

			for(int p = 0; p < palettes.length; p++)
			{
				for(int c = 0; c < palettes[p].length; c++)
				{
					palettes[p][c] = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
				}
			}

			frames = new byte[in.readUnsignedByte()][];

			for(int f = 0; f < frames.length; f++)
			{
				int w = in.readUnsignedByte();
				int h = in.readUnsignedByte();
				// In memory a frame is width, height, x and y offset, then w*h colour indices.
				frames[f] = new byte[4 + w * h];
				frames[f][0] = (byte) w;
				frames[f][1] = (byte) h;
				// Reads the two offsets and the pixels, 2 + w*h bytes, into place after the size
				// bytes.
				in.readFully(frames[f], 2, 2 + w * h);
			}

			in.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		reset();
	}

	/**
	 * Chooses the palette and the light, from 0 (black) to 11 (the colours as stored), and drops
	 * the images built so far.
	 */
	void setPaletteAndLight(int palette, int light)
	{
		this.light = light;
		// reset sets palette to 0, so the new palette is stored after it.
		reset();
		this.palette = palette;
	}

	void setPalette(int palette)
	{
		this.palette = palette;
	}

	void reset()
	{
		palette = 0;
		images = new Image[palettes.length][frames.length];
	}

	void dispose()
	{
		palettes = null;
		frames = null;
		images = null;
	}

	/**
	 * flags is a MIDP transform; 2 mirrors the frame around the anchor x.
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		byte[] data = frames[frame];
		int w = data[0] & 255;
		int h = data[1] & 255;
		if(w == 0 || h == 0)
		{
			return;
		}

		Image image = images[palette][frame];
		if(image == null)
		{
			int[] argb = new int[w * h];

			for(int i = 0; i < argb.length; i++)
			{
				int colour = data[4 + i] & 255;
				if(colour != 0)
				{
					colour = palettes[palette][colour];
					// Each channel is scaled by light/11: 200 at light 5 gives 90. Index 0 leaves
					// the pixel 0, fully transparent.
					argb[i] = 0xff000000 | ((colour >> 16 & 255) * light / 11) << 16 | ((colour >> 8 & 255) * light / 11) << 8 | (colour & 255) * light / 11;
				}
			}

			image = images[palette][frame] = Image.createRGBImage(argb, w, h, true);
		}

		// Mirrored, the offset is counted the other way from the anchor, so the frame lands on the
		// opposite side of x.
		int left = (flags & 2) != 0 ? x - data[2] - w : x + data[2];
		g.drawRegion(image, 0, 0, w, h, flags, left, y + data[3] + baseY, Graphics.TOP | Graphics.LEFT);
	}
}
