// Stand-in for Umeng share's media base: what a shared link, applet or image carries.
package com.umeng.socialize.media;

public abstract class BaseMediaObject {
    protected String url, title, description;
    protected UMImage thumb;

    BaseMediaObject(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    /** The text a share hands to the platform's client: title, description and link, those that are set. */
    public String toText() {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{title, description, url}) {
            if (s != null && !s.isEmpty()) sb.append(sb.length() > 0 ? "\n" : "").append(s);
        }
        return sb.toString();
    }
}
