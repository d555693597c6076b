/*
 * Asks a remote tagging service about one song and merges its answer into a copy of that song.
 * getWebLyricsAndCover builds an XML query with buildXmlQuery and posts it form-encoded under the
 * p_xml key through readURL. It parses the reply with getDocument and reads fields from the first
 * MitarixWebTag element with getNodeText. The caller's song object is not modified; the copy is
 * filled from the reply, and any exception yields null instead. readURL does blocking network I/O,
 * so callers should run this off the UI thread.
 */
package com.mitarix.audiotagger.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.mitarix.audiotagger.model.Mp3InfoAdvanced;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import timber.log.Timber;

public class Engine {

    /**
     * Never returns null: a missing tag, an element with no child or a decode error all give an
     * empty string. Text is URL-decoded, so "Hello+World%21" becomes "Hello World!", and a
     * malformed escape such as "%G1" throws inside the try and yields "".
     */
    public static String getNodeText(Element element, String type)
    {
        try
        {
            if ( element.getElementsByTagName(type)!=null && element.getElementsByTagName(type).getLength()>0)
            {
                Node nValue = element.getElementsByTagName(type).item(0).getFirstChild();
                return nValue != null ?     URLDecoder.decode(nValue.getNodeValue(), "UTF-8") :     "";
            }
        }
        catch(Exception ex){
            Timber.d("ztagger5 - EXCEPTION %s ",  ex.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Unlike the overload above, this returns null for a missing tag. It also returns null for an
     * index past the last match, because item(index) is null and the NullPointerException from
     * getFirstChild is caught.
     */
    public static String getNodeText(Element element, String type, int index)
    {
        try
        {
            if (element.getElementsByTagName(type) != null && element.getElementsByTagName(type).getLength() > 0)
            {
                Node nValue = element.getElementsByTagName(type).item(index).getFirstChild();
                return nValue != null ?     URLDecoder.decode(nValue.getNodeValue(), "UTF-8") :     null;
            }
        }
        catch(Exception ex){
            Timber.d("ztagger5 - EXCEPTION %s ",  ex.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Each value is URL-encoded before it is embedded, so markup characters cannot break the XML;
     * for example "AC/DC & Co" becomes "AC%2FDC+%26+Co". A null field or searchType throws
     * NullPointerException, which is caught, and an empty string is returned and posted.
     */
    private String buildXmlQuery(Mp3InfoAdvanced song, Integer searchType) throws Exception
    {
        String xmlQueryString ="";
        try
        {
            xmlQueryString =
                    "<AutotagSongs>\n" +
                            "<Song>\n"+
                            "<Artist>"+    URLEncoder.encode(song.getArtist(), "UTF-8") +     "</Artist>\n";
            xmlQueryString +=
                    "<Title>"+    URLEncoder.encode(song.getTitle(), "UTF-8") +     "</Title>\n";
            xmlQueryString +=
                    "<Album>"+    URLEncoder.encode(song.getAlbum(), "UTF-8") +     "</Album>\n";

            xmlQueryString +=
                    "<Track>"+    URLEncoder.encode(song.getTrack(), "UTF-8") +     "</Track>\n";


            xmlQueryString +=
                    "<Year>"+    URLEncoder.encode(song.getYear(), "UTF-8") +     "</Year>\n";
            xmlQueryString +=
                    "<Genre>"+    URLEncoder.encode(song.getGenre(), "UTF-8") +     "</Genre>\n";

            xmlQueryString +=
                    "<PictureURL>"+    URLEncoder.encode(song.getAlbum(), "UTF-8") +     "</PictureURL>\n";

            xmlQueryString +=
                    "<SearchType>"+    searchType.toString() +     "</SearchType>\n";
            xmlQueryString += "</Song>\n";

            xmlQueryString += "</AutotagSongs>";

            return xmlQueryString;
        }
        catch(Exception ex){
            Timber.d("ztagger5 - EXCEPTION %s ",  ex.getLocalizedMessage());
        }
        return "";
    }


    /**
     * Setting doOutput makes an HTTP connection send a POST with the given body; only the connect
     * timeout is set, at 2000 ms. The response is read inside the writer's try block, so it is
     * fully consumed before the writer closes.
     */
    public String readURL(String url,String xmlQueryString) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(2000);
        conn.setDoOutput(true);

        try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream()))
        {
            wr.write(xmlQueryString);
            wr.flush();

            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream())))
            {
                String line;
                while((line = rd.readLine()) != null)
                {
                    System.err.println(line);
                    sb.append(line);
                    sb.append("\n");
                }
            }
        }
        // Lines are rejoined with "\n" and the result is trimmed, which drops the final newline
        // and any surrounding blank lines.
        return sb.toString().trim();
    }
    public Document getDocument(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Reject DOCTYPE declarations where the parser supports it, and never expand entities.
        try {
            // Parsers that do not know this feature throw ParserConfigurationException, which is
            // ignored; entity expansion is still turned off below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource xmlSource = new InputSource();
        xmlSource.setCharacterStream(new StringReader(xml));

        Document doc = builder.parse(xmlSource);
        // normalize merges adjacent text nodes, so getNodeText's getFirstChild sees an element's
        // whole text in one node.
        doc.getDocumentElement().normalize();
        return doc;
    }

    /**
     * The copy keeps the same cover Bitmap reference until the reply replaces it. If any step
     * throws, null is returned rather than the copy, so callers must handle null.
     */
    public Mp3InfoAdvanced getWebLyricsAndCover(Mp3InfoAdvanced originalSong, Integer searchType ) throws Exception
    {
        Mp3InfoAdvanced song =  new Mp3InfoAdvanced(
                originalSong.getId(),
                originalSong.getPath(),
                originalSong.getArtist(),
                originalSong.getTitle(),
                originalSong.getAlbum(),
                originalSong.getGenre(),
                originalSong.getYear(),
                originalSong.getTrack(),
                originalSong.getComment(),
                originalSong.getAlbumArtist(),
                originalSong.getComposer(),
                originalSong.getDiscnumber(),
                originalSong.getLyrics(),
                originalSong.getSyncedLyrics(),
                originalSong.getCoverURL(),
                originalSong.getFileSize(),
                originalSong.getDuration(),
                originalSong.getSongId(),
                originalSong.getCover()
        );
        try
        {
            String xmlQueryString = buildXmlQuery(originalSong, searchType);

            // The key and the XML are each URL-encoded, giving a p_xml=... form body that readURL
            // writes unchanged.
            String xmlResultString = readURL("http://music.autotag.example/z_scripts/z_autotag.php",
                    URLEncoder.encode("p_xml", "UTF-8") + "=" + URLEncoder.encode(xmlQueryString, "UTF-8")).trim();

            Document doc = getDocument(xmlResultString);

            // Only the first matching element is read; if there is none, the unchanged copy is
            // returned.
            NodeList nList = doc.getElementsByTagName("MitarixWebTag");

            if (nList.getLength() > 0)
            {
                    Element eElement = (Element) nList.item(0);
                                                                // A searchType of 3 skips the cover; any other value
                                                                // stores the PictureURL and the bitmap
                                                                // UtilBasic.getBitmapFromURL returns for it.
                                                                if (searchType != 3)
                                                                {
                                                                    String coverURL = getNodeText(eElement, "PictureURL");
                                                                    if (coverURL != null)
                                                                    {
                                                                        Log.d("ztagger: WebTag", "Cover URL found."+ song.getArtist()+" - "+song.getTitle()+ " - "+ coverURL);
                                                                        song.setCoverURL(coverURL);

                                                                        Bitmap bitmap = UtilBasic.getBitmapFromURL(coverURL);
                                                                        song.setCover(bitmap);

                                                                    }
                                                                }
                    String lyrics = getNodeText(eElement, "Lyrics");
                    if (lyrics != null)
                    {
                        // Lyrics, synced lyrics, album and genre go through
                        // UtilBasic.xmlCleanString; track and year are stored as decoded.
                        lyrics = UtilBasic.xmlCleanString(lyrics);
                        song.setLyrics(lyrics);
                    }
                    String syncedLyrics = getNodeText(eElement, "SyncedLyrics");
                    if (syncedLyrics != null)
                    {
                        syncedLyrics = UtilBasic.xmlCleanString(syncedLyrics);
                        song.setSyncedLyrics(syncedLyrics);
                    }
                    String album = getNodeText(eElement, "Album");
                    if (album != null) {
                        String cleanAlbum = UtilBasic.xmlCleanString(album);
                        Log.d("ztagger: WebTag", "Album found. "+ song.getArtist()+" - "+song.getTitle()+ " - "+ cleanAlbum);
                        song.setAlbum(cleanAlbum);
                    }
                    String genre = getNodeText(eElement, "Genre");
                    if (genre != null) {
                        String cleanGenre = UtilBasic.xmlCleanString(genre);
                        Log.d("ztagger: WebTag", "Genre found. "+ song.getArtist()+" - "+song.getTitle()+ " - "+ cleanGenre);
                        song.setGenre(cleanGenre);
                    }
                    String track = getNodeText(eElement, "Track");
                    if (track != null) {
                        song.setTrack(track);
                    }
                                                                String year = getNodeText(eElement, "Year");
                                                                if (year != null) {
                                                                    Log.d("ztagger: WebTag", "Year found. "+ song.getArtist()+" - "+song.getTitle()+ " - "+ year);
                                                                    song.setYear(year);
                                                                }
                                // DiscId is only logged and is not stored on the song.
                                String discId = getNodeText(eElement, "DiscId");
                                if (discId != null) {
                                        Log.d("ztagger: WebTag", "DiscId found. "+ song.getArtist()+" - "+song.getTitle()+ " - "+ discId);

                                }
                                        }

                return song;
        }
        catch(Exception ex){
            Timber.d("ztagger5 - EXCEPTION %s ",  ex.getLocalizedMessage());
        }
        return null;
    }

}
