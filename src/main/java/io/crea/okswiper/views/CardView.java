package io.crea.okswiper.views;

/**
 * One card of the deck: the user it shows, the text under the photo, and the location when known.
 */
public class CardView {
    public int user_id;
    public String name;
    public String photo_url;
    /**
     * Boxed so that null can stand for a location that is not known.
     */
    public Double latitude;
    public Double longitude;
}
