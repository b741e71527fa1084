package jp.co.drasato.mbcappli.bean;

/**
 * One news item of the top page: title, link and publication date ("yyyy.MM.dd HH:mm").
 */
public class NewsData {
    private String title;                                    // タイトル
    private String link;                                     // リンクURL
    private String pubDate;                                  // 配信日時

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

}
