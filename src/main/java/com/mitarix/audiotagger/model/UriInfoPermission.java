/*
 * Pairs a content Uri with a list position and a nullable permitted flag, and stays Serializable
 * even though a Uri is not. The Uri travels as its string form and is parsed back into a Uri on
 * reading.
 */
package com.mitarix.audiotagger.model;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UriInfoPermission implements Serializable {
    // written as its text by writeObject, as a Uri is not Serializable
    protected transient Uri uri;
    protected int position;
    protected Boolean isPermitted;

    public UriInfoPermission(Uri uri, int position, Boolean isPermitted){
        this.uri = uri;
        this.position = position;
        this.isPermitted = isPermitted;
    }

    public Uri getUri(){
        if(uri == null)
        {
            return null;
        }
        return uri;
    }
    public int getPosition(){
        return position;
    }
    public Boolean getIsPermitted(){
        return isPermitted;
    }

    public void setUriPermission(Uri uri){
        this.uri = uri;
    }
    public void setPosition(int position){
        this.position = position;
    }
    public void setIsPermitted(Boolean isPermitted){
        this.isPermitted = isPermitted;
    }

    /**
     * The default fields must be written before the Uri text, because readObject reads them back
     * in that same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(uri == null ? null : uri.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String text = (String) in.readObject();
        // A null text, from a null Uri, restores a null Uri instead of being parsed.
        uri = text == null ? null : Uri.parse(text);
    }

}
