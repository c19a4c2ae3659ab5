/*
 * Reads one effect record from the resource /text/EffectCollection/<idx>. It puts eight shorts and
 * then one int into a nine-slot array, reads two UTF strings, and appends all three to a list that
 * it returns, or returns null on any failure.
 */
package battle;

import java.io.DataInputStream;
import java.util.Vector;

public final class EffectLoader {
    /**
     * The list is kept across calls, so each successful load appends three more elements after
     * those from earlier loads.
     */
    private Vector effectList = new Vector();

    private int[] effectValues;

    public final Vector loadEffectCollection(int idx) {
        try {
            DataInputStream s = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text/EffectCollection/").append(idx).toString()));

            effectValues = new int[9];
            for (int i = 0; i < effectValues.length - 1; i++) {
                effectValues[i] = s.readShort();
            }

            effectValues[8] = s.readInt();
            
            effectList.addElement(effectValues);
            effectList.addElement(s.readUTF());
            effectList.addElement(s.readUTF());

            s.close();
            return effectList;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
