/*
 * Holds one catalog item's identity, price and ownership state, and converts it to and from named
 * fields through the serialize reader and writer. serialize writes owned as Y or N and, only for
 * owned items, an expires flag plus an endUse day; deserialize rebuilds endUse from those flags.
 * gearBitmap and count are neither written nor read.
 */
package com.galrelin.common.libcomputer;

import android.graphics.Bitmap;

import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.ValueHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ComputerInfo extends Serializable
{
  public String gearId;
  public String gearName     = "";
  public String gearManufacturer   = "";
  public String gearIcon;
  public Bitmap gearBitmap;
  public String folder;

  public Date endUse = null;
  public boolean owned  = false;
  public float price = 0.99f;
  public int count = 0;

  public ComputerInfo() {
    gearBitmap = null;
  }


   @Override
    public void serialize(SerializeWriter s) throws SerializeException {
        s.write("gearId", gearId);
        s.write("gearName", gearName);
        s.write("gearManufacturer", gearManufacturer);
        s.write("gearIcon", gearIcon);
        s.write("price", Float.valueOf(price));
        s.write("folder", folder);

        if (owned) {
            s.write("owned", "Y");
        } else {
            s.write("owned", "N");
        }
        // An owned item with an end date writes expires=Y and the day as MM/dd/yy in the default
        // time zone; the time of day is dropped, so reading it back yields midnight of that day.
        if (owned && endUse != null) {
           SimpleDateFormat gmtFormat = new SimpleDateFormat("MM/dd/yy");
            s.write("endUse", gmtFormat.format(endUse));
            s.write("expires", "Y");
        } else if (owned) {
            s.write("expires", "N");
        }
    }
    
    @Override
    public boolean deserialize(SerializeReader s) {
        boolean result = false;
        // One holder is reused for every string key, so each field is copied out right after its
        // read.
        final ValueHolder<String> strVal = new ValueHolder<String>();
        final ValueHolder<Float> f4 = new ValueHolder<Float>();

        s.readString("gearId", strVal);
        this.gearId = strVal.get();

        s.readString("gearName", strVal);
        this.gearName = strVal.get();

        s.readString("gearManufacturer", strVal);
        this.gearManufacturer = strVal.get();

        s.readString("gearIcon", strVal);
        this.gearIcon = strVal.get();
        s.readFloat("price", f4);
        this.price = f4.get().floatValue();
        s.readString("folder", strVal);
        this.folder = strVal.get();

        // Reset first so that only an exact "Y" marks the item owned; a missing key or any other
        // text leaves it unowned.
        owned  = false;
        s.readString("owned", strVal);
        if (strVal.get() != null && strVal.get().equals("Y")) {
            owned = true;
        }
        if (owned && s.readString("expires", strVal)) {
           // If it doesn't expire, remove the end date
            if (strVal.get() != null && strVal.get().equals("N")) {
                this.endUse = null;
            } else {
                // When expires is not N but endUse cannot be read, endUse keeps whatever value
                // this object held before.
                if (s.readString("endUse", strVal)) {
                   SimpleDateFormat gmtFormat = new SimpleDateFormat("MM/dd/yy");
                    try {
                        this.endUse = gmtFormat.parse(strVal.get());
                    } catch (ParseException e) {
                        this.endUse = null;
                    }
                }
            }
        } else {
            this.endUse = null;
        }

        // Returns true on every path, whatever keys were missing.
        result = true;
        return result;
    }
}
