/*
 * Holds one parts row in the column order GetParts reads it: id, display name, token and its
 * chapter's token. The values are set only by the constructor.
 */
package pellerix.commoncore8th.models;

public class Part {
    private int id;
    private String name;
    private String token;
    private String chapter_token;

    public Part(int id, String name, String token, String chapter_token) {
        this.id = id;
        this.name = name;
        this.token = token;
        this.chapter_token = chapter_token;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getToken() { return token; }
    public String getChapter_token() { return chapter_token; }
}
