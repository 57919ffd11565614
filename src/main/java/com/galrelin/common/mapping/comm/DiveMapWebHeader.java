/*
 * Describes one map as the web service reports it, and converts between the service's serialized
 * form and this object. writeFields and readFields map each field to a named key, write each site
 * id as its own map_site element, and carry the geo reference only when there is one.
 * loadThumbnail fetches the thumbnail through the shared web service. It caches the bitmap in the
 * header and passes the result to whichever callback was given last. A busy service is asked again
 * every 100 ms on the main looper until it accepts, and parcel construction goes through the
 * Serializable base class.
 */
package com.galrelin.common.mapping.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.galrelin.common.mapping.DiveMapServiceHolder;
import com.galrelin.common.mapping.GeoReference;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.ValueHolder;
import com.galrelin.common.util.CalendarDate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Header describing a map (web-service version)
 */
public class DiveMapWebHeader extends Serializable {
    /**
     * Ordinals are the wire values. writeFields sends type.ordinal(), and readFields maps 0 to
     * Normal, 1 to GeoRef and anything else, such as 2 or 7, to Unknown. Reordering the constants
     * therefore changes what the service sees.
     */
    public enum MapType {
        Normal,
        GeoRef,
        Unknown
    }

    /**
     * Callback of the most recent loadThumbnail call. thumbnailListener forwards to it, so an
     * earlier caller stops hearing once a newer one replaces it.
     */
    private ResultCallback<Bitmap> thumbnailCallback;
    /**
     * Downloaded thumbnail, kept so that later loadThumbnail calls can answer at once.
     */
    private Bitmap thumbnail;

    public String id;
    public String name;
    public String thumbnailLink;
    public CalendarDate revisionDate;
    public MapType type;
    public boolean purchased;
    public float charge;
    public float cost;
    public String locState;
    public String locCountry;
    public String locSite;
    public List<String> mapSites;
    public GeoReference geoReference;

    public DiveMapWebHeader() {
    }

    /**
     * One listener is handed to the service for every thumbnail request, so the result is cached
     * here before it reaches the caller's callback.
     */
    private ResultCallback<Bitmap> thumbnailListener = new ResultCallback<Bitmap>() {
        @Override
        public void onResult(Bitmap bitmap) {
            thumbnail = bitmap;
            if (thumbnailCallback != null) {
                thumbnailCallback.onResult(bitmap);
            }
        }

        @Override
        public void onError(String message) {
            // notify error downloading thumbnail
            if (thumbnailCallback != null) {
                thumbnailCallback.onError(message);
            }
        }
    };

    /**
     * Returns null; the bitmap arrives through the callback. A cached thumbnail is passed on at
     * once and the download below still runs, so the callback can be called twice.
     */
    public Bitmap loadThumbnail(final Context context, final ResultCallback<Bitmap> callback) {
        if (thumbnail != null) {
            callback.onResult(thumbnail);
        }
        thumbnailCallback = callback;
        // The service takes one image request at a time; a busy one is asked again shortly.
        if (!DiveMapServiceHolder.webService.downloadThumbnail(id, thumbnailListener)) {
            // The retry repeats the whole call with the same context and callback, so it keeps
            // reposting every 100 ms until the service accepts.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadThumbnail(context, callback);
                }
            }, 100);
        }
        return null;
    }

    @Override
    public void writeFields(SerializeWriter writer) throws SerializeException {
        writer.write("id", id);
        writer.write("name", name);
        writer.write("thumbnail_link", thumbnailLink);
        // Dates travel as text in a year-month-day, 24-hour-clock pattern, and readFields parses
        // the same pattern back.
        writer.write("revision_date", CalendarDate.createFormat("yyyy-MM-dd HH:mm:ss").format(revisionDate.getDate()));
        writer.write("type", type.ordinal());
        // Booleans travel as 1 or 0, and readFields treats any non-zero value as true.
        writer.write("purchased", purchased ? 1 : 0);
        writer.write("charge", charge);
        writer.write("cost", cost);
        writer.write("loc_state", locState);
        writer.write("loc_country", locCountry);
        writer.write("loc_site", locSite);
        // Each site id gets its own map_site element holding an id field, which is the shape
        // readFields walks with reader.next.
        for (String siteId : mapSites) {
            writer.beginElement("map_site");
            writer.write("id", siteId);
            writer.endElement();
        }
        // The geo key is left out entirely for maps without a reference, and readFields turns its
        // absence back into null.
        if (geoReference != null) {
            writer.writeObject("geo", geoReference);
        }
    }

    @Override
    public boolean readFields(SerializeReader reader) {
        ValueHolder<String> strVal = new ValueHolder<String>();
        ValueHolder<Integer> intVal = new ValueHolder<Integer>();
        ValueHolder<Float> floatVal = new ValueHolder<Float>();

        reader.readString("id", strVal);
        id = strVal.get();
        reader.readString("name", strVal);
        name = strVal.get();
        reader.readString("thumbnail_link", strVal);
        thumbnailLink = strVal.get();
        reader.readString("revision_date", strVal);
        // A date that cannot be parsed leaves revisionDate null instead of failing the read.
        try {
            Date date = CalendarDate.createFormat("yyyy-MM-dd HH:mm:ss").parse(strVal.get());
            this.revisionDate = new CalendarDate(date);
        } catch (ParseException e) {
            this.revisionDate = null;
        }
        reader.readInt("type", intVal);
        if (intVal.get() == 0) {
            this.type = MapType.Normal;
        } else if (intVal.get() == 1) {
            this.type = MapType.GeoRef;
        } else {
            this.type = MapType.Unknown;
        }
        reader.readInt("purchased", intVal);
        this.purchased = intVal.get() != 0;
        reader.readFloat("charge", floatVal);
        this.charge = floatVal.get();
        reader.readFloat("cost", floatVal);
        this.cost = floatVal.get();
        // Location fields are assigned only when their key was read, so a missing key keeps the
        // field's current value.
        if (reader.readString("loc_state", strVal)) {
            this.locState = strVal.get();
        }
        if (reader.readString("loc_country", strVal)) {
            this.locCountry = strVal.get();
        }
        if (reader.readString("loc_site", strVal)) {
            this.locSite = strVal.get();
        }

        // The list is rebuilt on every read. reader.next(null, ...) yields the first map_site
        // element and each later call yields the next, ending with null; for ids a then b,
        // mapSites becomes [a, b].
        mapSites = new ArrayList<String>();
        Object nextNode = reader.next(null, "map_site");
        while (nextNode != null) {
            reader.readString("id", strVal);
            mapSites.add(strVal.get());
            nextNode = reader.next(nextNode, "map_site");
        }

        // A fresh GeoReference is filled by readObject and replaced by null when readObject
        // reports false.
        geoReference = new GeoReference();
        if (!reader.readObject("geo", geoReference))
            geoReference = null;

        // The read reports success even when the date failed to parse.
        return true;
    }

    public DiveMapWebHeader(Parcel source) {
        super(source);
    }

    public static final Parcelable.Creator<DiveMapWebHeader> CREATOR = new Parcelable.Creator<DiveMapWebHeader>() {
        @Override
        public DiveMapWebHeader[] newArray(int size) {
            return new DiveMapWebHeader[size];
        }

        @Override
        public DiveMapWebHeader createFromParcel(Parcel source) {
            // A header that cannot be rebuilt from the parcel is replaced by an empty one with
            // default fields, so creation does not fail.
            try {
                return new DiveMapWebHeader(source);
            } catch (SerializeException e) {
                e.printStackTrace();
                return new DiveMapWebHeader();
            }
        }
    };
}
