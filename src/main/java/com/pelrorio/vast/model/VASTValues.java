/*
 * Holds the values attached to a dialog step: an action, a type, a priority and an array of typed
 * Value entries. Each Value carries a type string that decides its subclass: media,
 * tracking_events and calendar map to MediaValue, TrackingValue and CalendarValue, and every other
 * type maps to TextValue. parseValue applies this mapping when building entries from XML nodes.
 * writeValues and readValues apply it again when parcelling, writing the type string as a tag
 * before each entry so the reader picks the matching class.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorio.vast.VASTParser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class VASTValues implements Parcelable {
    /**
     * Pairs a type string with a payload; the type string, not the Java class, is what the
     * switches in this class dispatch on.
     */
    public static class Value<T> {
        public final String type;
        public final T value;

        public Value(String type, T value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString() {
            // Returns only the type, so VASTValues.toString lists value types but no payloads.
            return this.type;
        }
    }

    public static class TextValue extends Value<String> implements Parcelable {
        public TextValue(String type, String value) {
            super(type, value);
        }

        //Parcelable
        //------------------------------------------------------------------------------------------
        public TextValue(Parcel source) {
            // Java evaluates arguments left to right, so type is read before value, matching
            // writeToParcel.
            this(source.readString(), source.readString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(type);
            parcel.writeString(value);
        }

        public static Parcelable.Creator<TextValue> CREATOR = new Parcelable.Creator<TextValue>() {
            @Override
            public TextValue createFromParcel(Parcel source) {
                return new TextValue(source);
            }

            @Override
            public TextValue[] newArray(int size) {
                return new TextValue[size];
            }
        };
    }

    public static class MediaValue extends Value<List<VASTMedia>> implements Parcelable {
        public final int duration;

        /**
         * Maps a duration of 0 to -1 and leaves other values unchanged, e.g. 0 becomes -1 and 15
         * stays 15; -1 is also what getDurationFromMediaValue returns when no media value exists.
         */
        private static int intOrMinus(int value) {
            return value == 0 ? -1 : value;
        }

        public MediaValue(List<VASTMedia> value, int duration) {
            super(MEDIA, value);
            this.duration = duration;
        }

        //Parcelable
        //------------------------------------------------------------------------------------------
        public MediaValue(Parcel source) {
            // Reads the media list and then the duration, in the order writeToParcel writes them;
            // a duration written as 0 comes back as -1.
            this(source.readArrayList(VASTMedia.class.getClassLoader()), intOrMinus(source.readInt()));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeList(value);
            parcel.writeInt(duration);
        }

        public static Parcelable.Creator<MediaValue> CREATOR = new Parcelable.Creator<MediaValue>() {
            @Override
            public MediaValue createFromParcel(Parcel source) {
                return new MediaValue(source);
            }

            @Override
            public MediaValue[] newArray(int size) {
                return new MediaValue[size];
            }
        };
    }

    public static class TrackingValue extends Value<List<VASTTrackingEvent>> implements Parcelable {
        public TrackingValue(List<VASTTrackingEvent> value) {
            super(TRACKING, value);
        }

        //Parcelable
        //------------------------------------------------------------------------------------------
        public TrackingValue(Parcel source) {
            // Reads back the list written by writeList, using the VASTTrackingEvent class loader
            // for its elements.
            this(source.readArrayList(VASTTrackingEvent.class.getClassLoader()));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeList(value);
        }

        public static Parcelable.Creator<TrackingValue> CREATOR = new Parcelable.Creator<TrackingValue>() {
            @Override
            public TrackingValue createFromParcel(Parcel source) {
                return new TrackingValue(source);
            }

            @Override
            public TrackingValue[] newArray(int size) {
                return new TrackingValue[size];
            }
        };
    }

    public static class CalendarValue extends Value<VASTCalendar> implements Parcelable {
        public CalendarValue(VASTCalendar value) {
            super(CALENDAR, value);
        }

        //Parcelable
        //------------------------------------------------------------------------------------------
        public CalendarValue(Parcel source) {
            // Reads the single calendar parcelable written by writeToParcel.
            this((VASTCalendar) source.readParcelable(VASTCalendar.class.getClassLoader()));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeParcelable(value, 0);
        }

        public static Parcelable.Creator<CalendarValue> CREATOR = new Parcelable.Creator<CalendarValue>() {
            @Override
            public CalendarValue createFromParcel(Parcel source) {
                return new CalendarValue(source);
            }

            @Override
            public CalendarValue[] newArray(int size) {
                return new CalendarValue[size];
            }
        };
    }

    public final String action;			// positive, negative, egg, skip, swearing, error, unknown, silence
    public final String type;
    public final Value[] values;
    public final int priority;

    public static final String ACTION_POSITIVE = "positive";
    public static final String ACTION_NEGATIVE = "negative";
    public static final String ACTION_UNKNOWN = "unknown";
    public static final String ACTION_SILENCE = "silence";
    public static final String ACTION_SWEARING = "swearing";
    public static final String ACTION_EGG = "egg";
    public static final String ACTION_SKIP = "skip";
    public static final String ACTION_ERROR = "error";

    public static final String LINK = "link";
    public static final String PHONE = "phone";
    /**
     * Evaluates to "phone+text".
     */
    public static final String SMS = PHONE + "+text";
    public static final String AUDIO = "audio";
    public static final String REPEAT = "repeat";
    public static final String MEDIA = "media";
    public static final String TRACKING = "tracking_events";
    public static final String CALENDAR = "calendar";
    public static final String SENDER_BUTTON = "button";
    public static final String SENDER_BANNER = "banner";

    public static final String TYPE_DIALOG_VIDEO = "dialog_video";
    public static final String TYPE_VOICE_MOBILE = "voice_mobile";

    public VASTValues(String action, String type, Value[] values, int priority) {
        this.action = action;
        this.type = type;
        this.values = values;
        this.priority = priority;
    }

    /**
     * Returns true as soon as any value has type phone, phone+text or link; other types, including
     * audio and repeat, do not count.
     */
    public boolean isIntent() {
        for(Value value : values) {
            switch (value.type) {
                case PHONE:
                case SMS:
                case LINK:
                    return true;
            }
        }

        return false;
    }

    /**
     * Runs the same scan as isIntent but for the single type repeat; an empty array gives false.
     */
    public boolean isRepeat() {
        for(Value value : values) {
            switch (value.type) {
                case REPEAT:
                    return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // Produces e.g. "positive; dialog_video; link media " for values of types link and media,
        // with a trailing space after the last type.
        String valuesText = "";
        for(Value value : values)
            valuesText += value.toString() + " ";

        return String.format("%s; %s; %s", action, type, valuesText);
    }

    /**
     * Returns the duration of the first MediaValue in array order, ignoring any later ones, or -1
     * when there is none.
     */
    public static int getDurationFromMediaValue(Value[] values) {
        for(Value value : values) {
            if(value instanceof MediaValue) {
                return ((MediaValue) value).duration;
            }
        }

        return -1;
    }

    /**
     * Concatenates the media lists of every MediaValue, in array order, into a new list, so the
     * result is empty, never null, when no MediaValue exists.
     */
    public static List<VASTMedia> getMediaValue(Value[] values) {
        List<VASTMedia> medias = new ArrayList<VASTMedia>();
        for(Value value : values) {
            if(value instanceof MediaValue) {
                medias.addAll(((MediaValue) value).value);
            }
        }

        return medias;
    }

    // XML Parser
    //---------------------------------------------------------------------------------------------
    public static Value parseValue(Node valueNode) throws XPathExpressionException {
        // Every value node must carry a type attribute; its text selects the subclass below.
        String type = valueNode.getAttributes().getNamedItem("type").getNodeValue();

        switch(type) {
            case MEDIA:
                // Each extraction gets its own XPath object from a new XPathFactory instance.
                int duration = VASTParser.extractDuration(XPathFactory.newInstance().newXPath(), valueNode);
                return new MediaValue(VASTParser.extractMedias(XPathFactory.newInstance().newXPath(), valueNode), duration);
            case TRACKING:
                return new TrackingValue(VASTParser.extractEvents(XPathFactory.newInstance().newXPath(), valueNode));
            case CALENDAR:
                return new CalendarValue(VASTParser.extractCalendar(XPathFactory.newInstance().newXPath(), valueNode));
            // Any other type, such as link, phone or repeat, becomes a TextValue holding the
            // node's text content.
            default:
                return new TextValue(type, VASTParser.getTextContent(valueNode));
        }
    }

    // Parcelable
    //---------------------------------------------------------------------
    public VASTValues(Parcel source) {
        // Reads action, type and priority in the order writeToParcel writes them, then the tagged
        // value list.
        this.action = source.readString();
        this.type = source.readString();
        this.priority = source.readInt();

        List<Value> listValue = readValues(source);
        // readValues never returns null, so after a round trip values is at least an empty array,
        // even if it was null when written, because writeValues writes a null array as count 0.
        this.values = listValue.toArray(new Value[0]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(action);
        parcel.writeString(type);
        parcel.writeInt(priority);

        writeValues(parcel, values);
    }

    public static List<Value> readValues(Parcel source) {
        List<Value> listValue = new ArrayList<>();
        // The layout is a count followed by that many pairs of a type tag and a parcelable.
        int nValues = source.readInt();

        if(nValues == 0)
            return listValue;

        for(int i = 0; i < nValues; i++) {
            String typeValue = source.readString();
            Value iValue = null;

            // The tag chooses the class loader; any tag other than media, tracking_events or
            // calendar is read as a TextValue, matching the default in writeValues.
            switch (typeValue) {
                case MEDIA:
                    iValue = source.readParcelable(MediaValue.class.getClassLoader());
                    break;
                case TRACKING:
                    iValue = source.readParcelable(TrackingValue.class.getClassLoader());
                    break;
                case CALENDAR:
                    iValue = source.readParcelable(CalendarValue.class.getClassLoader());
                    break;
                default:
                    iValue = source.readParcelable(TextValue.class.getClassLoader());
                    break;
            }

            // A null parcelable is dropped, so the list can be shorter than the count.
            if (iValue != null)
                listValue.add(iValue);
        }

        return listValue;
    }

    public static void writeValues(Parcel parcel, Value[] itemValues) {
        // A null array is written as count 0, the same as an empty one.
        int nValues = (itemValues != null) ? itemValues.length : 0;
        parcel.writeInt(nValues);

        if(nValues == 0)
            return;

        for (Value iValue : itemValues) {
            // The type tag goes first so readValues can choose the class before reading the
            // parcelable.
            parcel.writeString(iValue.type);

            // The casts require that a value typed media, tracking_events or calendar be the
            // matching subclass, and that every other value be a TextValue, as the constructors
            // and parseValue produce; otherwise writing throws ClassCastException.
            switch (iValue.type) {
                case MEDIA:
                    parcel.writeParcelable((MediaValue) iValue, 0);
                    break;
                case TRACKING:
                    parcel.writeParcelable((TrackingValue) iValue, 0);
                    break;
                case CALENDAR:
                    parcel.writeParcelable((CalendarValue) iValue, 0);
                    break;
                default:
                    parcel.writeParcelable((TextValue) iValue, 0);
                    break;
            }
        }
    }

    public static final Parcelable.Creator<VASTValues> CREATOR = new Parcelable.Creator<VASTValues>() {
        @Override
        public VASTValues createFromParcel(Parcel source) {
            return new VASTValues(source);
        }

        @Override
        public VASTValues[] newArray(int size) {
            return new VASTValues[size];
        }
    };

    public static final boolean isVideo(String type) {
        // Lower-cases only the argument before comparing it with dialog_video, so "Dialog_Video"
        // counts as video and "voice_mobile" does not.
        String vastType = type.toLowerCase();
        return vastType.compareTo(TYPE_DIALOG_VIDEO) == 0;
    }
}
