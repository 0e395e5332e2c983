/*
 * Holds one extension element from a parsed VAST document: its optional type attribute, its text
 * content and the DOM node itself. It is Parcelable, but only the type and the text cross a
 * parcel, so an instance rebuilt from a parcel has a null node.
 */
package com.pelrorio.vast;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VASTExtension implements Parcelable {
    protected int version = 0;
    public final String type;
    public final String value;
    public final Node node;

    public VASTExtension(Node node) {
        NamedNodeMap attrs = node.getAttributes();
        // The type attribute is optional; without it the type is null.
        Node type = attrs.getNamedItem("type");
        this.type = type == null ? null : type.getNodeValue();
        this.value = VASTParser.getTextContent(node);
        this.node = node;
    }

    public VASTExtension(Parcel in) {
        // Reads in the order writeToParcel writes: version int, type, value.
        this.version = in.readInt();
        this.type = in.readString();
        this.value = in.readString();
        this.node = null;
    }

    public int describeContents() {
        return this.version;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Always writes version 0, whatever the version field holds.
        dest.writeInt(0);
        dest.writeString(this.type);
        dest.writeString(this.value);
    }

    public static Creator<VASTExtension> CREATOR = new Creator<VASTExtension>() {
        public VASTExtension createFromParcel(Parcel in) {
            return new VASTExtension(in);
        }

        public VASTExtension[] newArray(int size) {
            return new VASTExtension[size];
        }
    };
}
