/*
 * Holds one working-set row in memory and converts it to and from named fields through the
 * serialize reader and writer interfaces. Both directions use the column names of the table
 * WorkingSetManager creates, with times kept as CalendarDate but stored as whole minutes past the
 * epoch. rowId starts at -1 and is set from _id on read or by the manager on insert.
 */
package com.galrelin.common.sdc.archive;

import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.ValueHolder;
import com.galrelin.common.util.CalendarDate;

public class WorkingSetRecord
{

    public CalendarDate time;
    public CalendarDate devTime;
    public int devLogId;
    public String devSerial;
    /**
     * Index 0 holds column 01 and index 15 holds column 16.
     */
    public float n2Tissues[] = new float[16];
    public float heTissues[] = new float[16];
    public float otuValue;
    public float cnsValue;

    protected long rowId = -1;


    protected boolean readFrom(SerializeReader r)
    {
        ValueHolder<Integer> iH = new ValueHolder<Integer>();
        ValueHolder<Float> fH = new ValueHolder<Float>();
        ValueHolder<String> sH = new ValueHolder<String>();
        r.readInt("_id", iH);
        rowId = iH.get().intValue();
        r.readString("dev_serial", sH);
        devSerial = sH.get();
        r.readInt("dev_log_id", iH);
        devLogId = iH.get().intValue();

        r.readFloat("cns", fH);
        cnsValue = fH.get().floatValue();
        r.readFloat("otu", fH);
        otuValue = fH.get().floatValue();

        // Times are stored as minutes past the epoch
        r.readInt("time", iH);
        // iH.get() unboxes to int and is multiplied by a long, so the product is a long and does
        // not overflow: 30 stored minutes become 1,800,000 ms.
        time = new CalendarDate(iH.get()*60000L);

        r.readInt("dev_time", iH);
        devTime = new CalendarDate(iH.get()*60000L);

        int listInd = 0;
        for (int i=0; i<16; i++) {
            r.readFloat(String.format("n2_tissues_%02d", i+1), fH);
            n2Tissues[listInd] = fH.get().floatValue();
            listInd ++;
        }
        listInd = 0;
        for (int i=0; i<16; i++) {
            r.readFloat(String.format("he_tissues_%02d", i+1), fH);
            heTissues[listInd] = fH.get().floatValue();
            listInd ++;
        }

        return true;
    }


    protected boolean writeTo(SerializeWriter w)
    {
        try {
            w.write("dev_serial", devSerial);
            w.write("dev_log_id", devLogId);
            w.write("cns", cnsValue);
            w.write("otu", otuValue);

            // Round partial minutes up
            if (time.getMillis() % 60000 == 0) {
                w.write("time", (int) (time.getMillis()/60000));
            } else {
                w.write("time", (int) (time.getMillis()/60000)+1);
            }

            if (devTime.getMillis() % 60000 == 0) {
                w.write("dev_time", (int) (devTime.getMillis()/60000));
            } else {
                w.write("dev_time", (int) (devTime.getMillis()/60000)+1);
            }

            int listInd = 0;
            for (int i=0; i<16; i++) {
                w.write(String.format("n2_tissues_%02d", i+1), n2Tissues[listInd]);
                listInd ++;
            }
            listInd = 0;
            for (int i=0; i<16; i++) {
                w.write(String.format("he_tissues_%02d", i+1), heTissues[listInd]);
                listInd ++;
            }

        } catch (SerializeException e) {
            return false;
        }

        return true;
    }

}
