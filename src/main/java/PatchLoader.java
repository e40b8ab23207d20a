/*
 * Loads the resource /bin/unitTest.bin, which holds a version short and then two counted lists of
 * (index, value) short pairs, and applyPatches writes those values into two caller-supplied short
 * arrays. applyPatches changes nothing unless load has succeeded and found a non-empty list.
 */
import java.io.DataInputStream;

public final class PatchLoader
{
    public static short version;
    private static short[] patchB;
    private static short[] patchA;
    
    /**
     * Any failure, including a missing resource, returns false; fields read before the failure
     * keep their new values.
     */
    public static boolean load() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(PatchLoader.class.getResourceAsStream("/" + "bin" + "/" + "unitTest" + ".bin"));
            PatchLoader.version = dataInputStream.readShort();
            final short short1 = dataInputStream.readShort();
            if (short1 > 0) {
                // The count is in pairs, so the array holds twice that many shorts.
                PatchLoader.patchA = new short[short1 << 1];
                for (int i = 0; i < PatchLoader.patchA.length; ++i) {
                    PatchLoader.patchA[i] = dataInputStream.readShort();
                }
            }
            final short short2 = dataInputStream.readShort();
            if (short2 > 0) {
                PatchLoader.patchB = new short[short2 << 1];
                for (int j = 0; j < PatchLoader.patchB.length; ++j) {
                    PatchLoader.patchB[j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    // Each patch is a list of (index, value) pairs.
    public static void applyPatches(final short[] array, final short[] array2) {
        if (PatchLoader.patchA != null) {
            for (int i = 0; i < PatchLoader.patchA.length; i += 2) {
                array[PatchLoader.patchA[i]] = PatchLoader.patchA[i + 1];
            }
        }
        if (PatchLoader.patchB != null) {
            for (int j = 0; j < PatchLoader.patchB.length; j += 2) {
                array2[PatchLoader.patchB[j]] = PatchLoader.patchB[j + 1];
            }
        }
    }
}
