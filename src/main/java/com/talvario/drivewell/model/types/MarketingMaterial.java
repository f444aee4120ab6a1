/*
 * Holds one piece of marketing content in up to four forms (plain text, a URL, HTML and a list of
 * text lines) as public mutable fields; the constructor keeps the list reference it is given.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class MarketingMaterial {

    public String text;
    public String url;
    public String html;
    public List<String> text_array;

    public MarketingMaterial(String text, String url, String html,
            List<String> text_array) {
        super();
        this.text = text;
        this.url = url;
        this.html = html;
        this.text_array = text_array;
    }

    @Override
    public String toString() {
        return "MarketingMaterial [text=" + text + ", url=" + url + ", " + "text_array=" + text_array + ", "
                              + "html=" + html + "]";
    }
}
