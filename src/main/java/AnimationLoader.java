import java.io.DataInputStream;

/**
 * Reads the animation data files. An .act file holds, per animation, its frame count and per
 * frame {partSetId, duration, dx, dy} followed by a box count and that many {dx, dy, w, h} hit
 * boxes. An .frm file holds part sets of {regionId, dx, dy} parts; a .cmu file holds the
 * {sx, sy, w, h} regions cut from the sheet. Like loadImage, a missing or broken file gives null.
 */
public final class AnimationLoader {
    /** Returns [animId][frame * 4 + {partSetId, duration, dx, dy}]; the boxes are passed over. */
    public static byte[][] loadAct(String path) {
        try {
            DataInputStream in = new DataInputStream(AnimationLoader.class.getResourceAsStream(path));
            byte[][] act = new byte[in.readShort()][];
            for (int anim = 0; anim < act.length; anim++) {
                act[anim] = new byte[in.readUnsignedByte() * 4];
                for (int i = 0; i < act[anim].length; i += 4) {
                    in.readFully(act[anim], i, 4);
                    in.skipBytes(in.readUnsignedByte() * 4);
                }
            }
            in.close();
            return act;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Returns the hit boxes of the same .act file: [animId][frame][{dx, dy, w, h} x k]. */
    public static byte[][][] loadBoxes(String path) {
        try {
            DataInputStream in = new DataInputStream(AnimationLoader.class.getResourceAsStream(path));
            byte[][][] boxes = new byte[in.readShort()][][];
            for (int anim = 0; anim < boxes.length; anim++) {
                boxes[anim] = new byte[in.readUnsignedByte()][];
                for (int frame = 0; frame < boxes[anim].length; frame++) {
                    in.skipBytes(4);
                    boxes[anim][frame] = new byte[in.readUnsignedByte() * 4];
                    in.readFully(boxes[anim][frame]);
                }
            }
            in.close();
            return boxes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Returns [partSetId][part][{regionId, dx, dy}]. */
    public static short[][][] loadFrm(String path) {
        try {
            DataInputStream in = new DataInputStream(AnimationLoader.class.getResourceAsStream(path));
            short[][][] frm = new short[in.readShort()][][];
            for (int set = 0; set < frm.length; set++) {
                frm[set] = new short[in.readUnsignedByte()][3];
                for (int part = 0; part < frm[set].length; part++) {
                    for (int k = 0; k < 3; k++) {
                        frm[set][part][k] = in.readShort();
                    }
                }
            }
            in.close();
            return frm;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Returns [regionId][{sx, sy, w, h}]. */
    public static short[][] loadCmu(String path) {
        try {
            DataInputStream in = new DataInputStream(AnimationLoader.class.getResourceAsStream(path));
            short[][] cmu = new short[in.readShort()][4];
            for (int region = 0; region < cmu.length; region++) {
                for (int k = 0; k < 4; k++) {
                    cmu[region][k] = in.readShort();
                }
            }
            in.close();
            return cmu;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
