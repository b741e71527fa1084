package jp.co.drasato.mbcappli.bean;

/**
 * One telop (ticker) message of the home screen: id, text, link URL and thumbnail file name.
 */
public class TelopData {
    private String id;                                       // お知らせID
    private String message;                                  // メッセージ
    private String linkUrl;                                  // リンクURL
    private String thumbFile;                                // サムネイルファイル名

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getThumbFile() {
        return thumbFile;
    }

    public void setThumbFile(String thumbFile) {
        this.thumbFile = thumbFile;
    }

}
