/*
 * Reads the resource /bin/flyer.bin as five consecutive big-endian sections: points, sprites,
 * events, path steps and paths. Most sections start with a short entry count, and each entry holds
 * a short record count and that many fixed-length short records. Any exception, including a
 * missing resource, is printed and ends loading.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceLoader
{

	static short pathSteps[][];
	static short pathTable[][][];

	public static void load()
	{
		try
		{
			DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream("/bin/flyer.bin"));
			// Each reader consumes its whole section, so these calls must keep the file's order.
			readPoints(in);
			readSprites(in);
			readEvents(in);
			pathSteps = readPathSteps(in);
			pathTable = readPaths(in);
			in.close();
		}
		catch(Exception e)
		{
			// A failure leaves the table being read, and those after it, unassigned.
			e.printStackTrace();
		}
	}

	private static short[][][] readPoints(DataInputStream in)
		throws IOException
	{
		// Records here, and in readPaths, are three shorts each.
		short frameCount = in.readShort();
		short points[][][] = new short[frameCount][][];
		for(int i = 0; i < frameCount; i++)
		{
			short pointCount = in.readShort();
			short frames[][] = new short[pointCount][];
			for(int j = 0; j < pointCount; j++)
			{
				short point[] = new short[3];
				point[0] = in.readShort();
				point[1] = in.readShort();
				point[2] = in.readShort();
				frames[j] = point;
			}

			points[i] = frames;
		}

		return points;
	}

	private static short[][][] readSprites(DataInputStream in)
		throws IOException
	{
		short frameCount = in.readShort();
		short sprites[][][] = new short[frameCount][][];
		for(int i = 0; i < frameCount; i++)
		{
			short spriteCount = in.readShort();
			short frames[][] = new short[spriteCount][];
			for(int j = 0; j < spriteCount; j++)
			{
				// Sprite records are 14 shorts; field 4, an angle, is converted on read.
				short sprite[] = new short[14];
				sprite[0] = in.readShort();
				sprite[1] = in.readShort();
				sprite[2] = in.readShort();
				sprite[3] = in.readShort();
				sprite[4] = in.readShort();
				if(sprite[4] < 0)
				{
					sprite[4] += 360;
				}
				// Degrees become 256ths of a turn counted backwards: 90 gives 256 - 64 = 192, -90
				// becomes 270 and gives 64, and 0 gives 256.
				sprite[4] = (short)(256 - (sprite[4] << 8) / 360);
				sprite[5] = in.readShort();
				sprite[6] = in.readShort();
				sprite[7] = in.readShort();
				sprite[8] = in.readShort();
				sprite[9] = in.readShort();
				sprite[10] = in.readShort();
				sprite[11] = in.readShort();
				sprite[12] = in.readShort();
				sprite[13] = in.readShort();
				frames[j] = sprite;
			}

			sprites[i] = frames;
		}

		return sprites;
	}

	private static short[][][] readEvents(DataInputStream in)
		throws IOException
	{
		short frameCount = in.readShort();
		short events[][][] = new short[frameCount][][];
		for(int i = 0; i < frameCount; i++)
		{
			short eventCount = in.readShort();
			short frames[][] = new short[eventCount][];
			for(int j = 0; j < eventCount; j++)
			{
				short event[] = new short[5];
				event[0] = in.readShort();
				event[1] = in.readShort();
				event[2] = in.readShort();
				event[3] = in.readShort();
				event[4] = in.readShort();
				frames[j] = event;
			}

			events[i] = frames;
		}

		return events;
	}

	private static short[][] readPathSteps(DataInputStream in)
		throws IOException
	{
		short rowCount = in.readShort();
		short pixels[][] = new short[rowCount][];
		for(int i = 0; i < rowCount; i++)
		{
			// Count is doubled: a stored 3 reads 6 bytes.
			int colCount = in.readShort() << 1;
			short rows[] = new short[colCount];
			for(int j = 0; j < colCount; j++)
			{
				// readByte keeps the sign, so byte 0xFF becomes -1.
				rows[j] = (short)in.readByte();
			}
			pixels[i] = rows;

		}

		return pixels;
	}

	private static short[][][] readPaths(DataInputStream in)
		throws IOException
	{
		short frameCount = in.readShort();
		short paths[][][] = new short[frameCount][][];
		for(int i = 0; i < frameCount; i++)
		{
			short pointCount = in.readShort();
			short frames[][] = new short[pointCount][];
			for(int j = 0; j < pointCount; j++)
			{
				short point[] = new short[3];
				point[0] = in.readShort();
				point[1] = in.readShort();
				point[2] = in.readShort();
				frames[j] = point;
			}

			paths[i] = frames;
		}

		return paths;
	}

}
